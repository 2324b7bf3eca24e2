package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Fills the track details dialog once track info arrives, using blank fields when none was found.
 */
final class Audioplayer_1595514218_4205fe72ad$17
    implements TrackInfoCallback
{

    final AudioItem val$a;
    final Audioplayer_1595514218_4205fe72ad this$0;

    Audioplayer_1595514218_4205fe72ad$17(Audioplayer_1595514218_4205fe72ad audioplayer_1595514218_4205fe72ad, AudioItem audioitem)
    {
        this$0 = audioplayer_1595514218_4205fe72ad;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1595514218_4205fe72ad.access$5300(this$0);
        this$0.dialogItemName = val$a.name;
        if (trackinfo != null)
        {
            this$0.dialogTitle = trackinfo.title;
            this$0.dialogArtist = trackinfo.artist;
            this$0.dialogAlbum = trackinfo.album;
        } else
        {
            // Blank strings rather than null, so the dialog code can use the fields without null
            // checks.
            this$0.dialogTitle = "";
            this$0.dialogArtist = "";
            this$0.dialogAlbum = "";
        }
        this$0.dialogComment = "";
        this$0.dialogItemSource = val$a.source;
        Audioplayer_1595514218_4205fe72ad.access$5100(this$0);
        // Set only after every dialog field is filled, so anything checking the flag sees complete
        // data.
        this$0.dialogReady = true;
        Audioplayer_1595514218_4205fe72ad.access$5500(this$0);
        this$0.showDialog(2);
    }
}
