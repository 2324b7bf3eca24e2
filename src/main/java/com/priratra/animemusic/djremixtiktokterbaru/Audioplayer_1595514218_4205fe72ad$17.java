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
        Audioplayer_1595514218_4205fe72ad.prepareTrackInfo(this$0);
        this$0.dialogItemName = val$a.title;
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
        this$0.dialogItemSource = val$a.location;
        Audioplayer_1595514218_4205fe72ad.applyTrackInfo(this$0);
        // Set only after every dialog field is filled, so anything checking the flag sees complete
        // data.
        this$0.dialogReady = true;
        Audioplayer_1595514218_4205fe72ad.refreshTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
