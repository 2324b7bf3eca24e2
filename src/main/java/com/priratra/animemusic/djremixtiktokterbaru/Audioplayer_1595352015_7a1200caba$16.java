package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595352015_7a1200caba$16 implements MediaLoader.LoadCallback
{
    final Audioplayer_1595352015_7a1200caba this$0;
    final AudioItem item;

    Audioplayer_1595352015_7a1200caba$16(Audioplayer_1595352015_7a1200caba activity,
            AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioInfo audioinfo)
    {
        // The load result is passed back to the activity together with the item this callback was
        // created for.
        Audioplayer_1595352015_7a1200caba.onAudioInfoLoaded(this$0, item, audioinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep their message
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
