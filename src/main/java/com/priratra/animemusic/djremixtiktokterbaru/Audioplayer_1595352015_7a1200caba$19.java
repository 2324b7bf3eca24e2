package com.priratra.animemusic.djremixtiktokterbaru;

import android.widget.Toast;

final class Audioplayer_1595352015_7a1200caba$19
    implements Runnable
{

    Audioplayer_1595352015_7a1200caba$19(Audioplayer_1595352015_7a1200caba activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 is the Toast length value for a long toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1595352015_7a1200caba this$0;
}
