package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Shows the details dialog with only the item name and source filled in, for when track info is
 * not fetched.
 */
final class Audioplayer_1595514218_4205fe72ad$18
    implements Runnable
{

    final AudioItem val$a;
    final Audioplayer_1595514218_4205fe72ad this$0;

    Audioplayer_1595514218_4205fe72ad$18(Audioplayer_1595514218_4205fe72ad audioplayer_1595514218_4205fe72ad, AudioItem audioitem)
    {
        this$0 = audioplayer_1595514218_4205fe72ad;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first so it never stays open under dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1595514218_4205fe72ad.prepareTrackInfo(this$0);
        Audioplayer_1595514218_4205fe72ad.refreshTrackInfo(this$0);
        this$0.dialogItemName = val$a.title;
        this$0.dialogTitle = "";
        this$0.dialogArtist = "";
        this$0.dialogAlbum = "";
        this$0.dialogComment = "";
        this$0.dialogItemSource = val$a.location;
        Audioplayer_1595514218_4205fe72ad.applyTrackInfo(this$0);
        this$0.dialogReady = true;
        this$0.showDialog(2);
    }
}
