package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595514485_0effbc6f53$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1595514485_0effbc6f53 outer;

    Audioplayer_1595514485_0effbc6f53$18(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: shows dialog 2 using only the item's title and source.
        this.outer.removeDialog(3);
        Audioplayer_1595514485_0effbc6f53.prepareTrackInfo(this.outer);
        Audioplayer_1595514485_0effbc6f53.refreshTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackSource = this.item.location;
        Audioplayer_1595514485_0effbc6f53.applyTrackInfo(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
