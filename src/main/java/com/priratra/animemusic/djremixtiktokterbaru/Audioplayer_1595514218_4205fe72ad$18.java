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
        Audioplayer_1595514218_4205fe72ad.access$5300(this$0);
        Audioplayer_1595514218_4205fe72ad.access$5500(this$0);
        this$0.dialogItemName = val$a.name;
        this$0.dialogTitle = "";
        this$0.dialogArtist = "";
        this$0.dialogAlbum = "";
        this$0.dialogComment = "";
        this$0.dialogItemSource = val$a.source;
        Audioplayer_1595514218_4205fe72ad.access$5100(this$0);
        this$0.dialogReady = true;
        this$0.showDialog(2);
    }
}
