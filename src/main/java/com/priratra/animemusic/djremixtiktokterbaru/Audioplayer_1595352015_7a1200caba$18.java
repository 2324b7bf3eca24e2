package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595352015_7a1200caba$18
    implements Runnable
{

    Audioplayer_1595352015_7a1200caba$18(Audioplayer_1595352015_7a1200caba activity,
            AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback path: the same steps as the track info callback but with all info fields empty,
        // and refreshTrackInfo runs before the fields are set rather than after ready.
        this$0.removeDialog(3);
        Audioplayer_1595352015_7a1200caba.prepareTrackInfo(this$0);
        Audioplayer_1595352015_7a1200caba.refreshTrackInfo(this$0);
        this$0.itemName = item.title;
        this$0.infoName = "";
        this$0.infoSubtitle = "";
        this$0.infoExtra = "";
        this$0.infoNote = "";
        this$0.itemDetail = item.location;
        Audioplayer_1595352015_7a1200caba.applyTrackInfo(this$0);
        this$0.ready = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1595352015_7a1200caba this$0;
    final AudioItem item;
}
