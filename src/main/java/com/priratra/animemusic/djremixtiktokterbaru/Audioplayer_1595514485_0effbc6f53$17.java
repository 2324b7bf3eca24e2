package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595514485_0effbc6f53$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1595514485_0effbc6f53 outer;

    Audioplayer_1595514485_0effbc6f53$17(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new track details.
        this.outer.removeDialog(3);
        Audioplayer_1595514485_0effbc6f53.prepareTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackSource = this.item.location;
        Audioplayer_1595514485_0effbc6f53.applyTrackInfo(this.outer);
        // The ready flag is set after the fields are filled so readers never see a half-updated
        // track.
        this.outer.trackInfoReady = true;
        Audioplayer_1595514485_0effbc6f53.refreshTrackInfo(this.outer);
        this.outer.showDialog(2);
    }
}
