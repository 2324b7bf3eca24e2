package com.priratra.animemusic.djremixtiktokterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1595514218_4205fe72ad$19
    implements Runnable
{

    final Audioplayer_1595514218_4205fe72ad this$0;

    Audioplayer_1595514218_4205fe72ad$19(Audioplayer_1595514218_4205fe72ad audioplayer_1595514218_4205fe72ad)
    {
        this$0 = audioplayer_1595514218_4205fe72ad;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
