package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Load callback for one audio item; hands the loaded info back to the outer player for that item.
 */
final class Audioplayer_1595514218_4205fe72ad$16
    implements MediaLoader.LoadCallback
{

    final AudioItem val$a;
    final Audioplayer_1595514218_4205fe72ad this$0;

    Audioplayer_1595514218_4205fe72ad$16(Audioplayer_1595514218_4205fe72ad audioplayer_1595514218_4205fe72ad, AudioItem audioitem)
    {
        this$0 = audioplayer_1595514218_4205fe72ad;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(AudioInfo audioinfo)
    {
        Audioplayer_1595514218_4205fe72ad.onAudioInfoLoaded(this$0, val$a, audioinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; other error codes are dropped silently.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }
}
