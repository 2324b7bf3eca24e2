package com.priratra.animemusic.djremixtiktokterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast; no info fields are changed.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1595515500_d890a4adfb owner;

    TrackInfoErrorRunnable(Audioplayer_1595515500_d890a4adfb owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
