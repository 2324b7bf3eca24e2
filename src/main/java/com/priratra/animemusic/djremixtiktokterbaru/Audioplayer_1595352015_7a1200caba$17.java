package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595352015_7a1200caba$17
    implements TrackInfoCallback
{

    Audioplayer_1595352015_7a1200caba$17(Audioplayer_1595352015_7a1200caba activity,
            AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info dialog (2) is shown, and showDialog comes last,
        // after every field and ready are set.
        this$0.removeDialog(3);
        Audioplayer_1595352015_7a1200caba.prepareTrackInfo(this$0);
        this$0.itemName = item.title;
        if (trackinfo != null)
        {
            this$0.infoName = trackinfo.artist;
            this$0.infoSubtitle = trackinfo.album;
            this$0.infoExtra = trackinfo.genre;
        } else
        {
            // With no track info, the fields are set to empty strings rather than null, so text
            // from an earlier item does not remain.
            this$0.infoName = "";
            this$0.infoSubtitle = "";
            this$0.infoExtra = "";
        }
        this$0.infoNote = "";
        this$0.itemDetail = item.location;
        Audioplayer_1595352015_7a1200caba.applyTrackInfo(this$0);
        this$0.ready = true;
        Audioplayer_1595352015_7a1200caba.refreshTrackInfo(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1595352015_7a1200caba this$0;
    final AudioItem item;
}
