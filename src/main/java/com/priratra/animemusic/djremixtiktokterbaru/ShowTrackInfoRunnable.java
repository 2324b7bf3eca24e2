/*
 * A runnable that fills the owner's track-info fields from an AudioItem alone, setting title and
 * location and blanking artist, album, genre and comment, then shows dialog 2.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

final class ShowTrackInfoRunnable implements Runnable {
    private final Audioplayer_1595515500_d890a4adfb owner;
    private final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1595515500_d890a4adfb owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1595515500_d890a4adfb.prepareTrackInfo(owner);
        Audioplayer_1595515500_d890a4adfb.refreshTrackInfo(owner);
        // The fields are assigned after prepareTrackInfo and refreshTrackInfo, so these values
        // replace anything those calls set, and applyTrackInfo then uses them before
        // trackInfoReady is raised.
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = audioItem.location;
        Audioplayer_1595515500_d890a4adfb.applyTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
