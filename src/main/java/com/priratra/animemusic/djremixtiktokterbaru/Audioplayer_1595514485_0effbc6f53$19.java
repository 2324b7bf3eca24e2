package com.priratra.animemusic.djremixtiktokterbaru;

import android.widget.Toast;

final class Audioplayer_1595514485_0effbc6f53$19 implements Runnable {
    final Audioplayer_1595514485_0effbc6f53 outer;

    Audioplayer_1595514485_0effbc6f53$19(Audioplayer_1595514485_0effbc6f53 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // On failure only the dialog is removed and a long toast is shown; the track fields are
        // left unchanged.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
