package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Fills the owner's info fields from the loaded track info, falling back to empty strings when
 * trackInfo is null. It then marks the info ready and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Audioplayer_1595515500_d890a4adfb owner;
    private final AudioItem audioItem;

    TrackInfoLoadCallback(Audioplayer_1595515500_d890a4adfb owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left on screen under dialog 2.
        owner.removeDialog(3);
        Audioplayer_1595515500_d890a4adfb.prepareTrackInfo(owner);
        owner.infoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        owner.infoComment = "";
        owner.infoLocation = audioItem.location;
        Audioplayer_1595515500_d890a4adfb.applyTrackInfo(owner);
        owner.trackInfoReady = true;
        Audioplayer_1595515500_d890a4adfb.refreshTrackInfo(owner);
        owner.showDialog(2);
    }
}
