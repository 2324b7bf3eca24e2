/*
 * Connects screen 6 to the shared Audioplayer hooks through its own playlist manager. The prefix,
 * load intent and current playlist come from static calls on that manager, so instances of this
 * screen share one playlist. Track info is held in six fields, which TrackInfoLoadCallback fills
 * from looked-up metadata before opening managed dialog 2, and TrackInfoErrorRunnable closes
 * dialog 3 with a toast when the lookup fails.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio screen 6, with its own playlist service.
 */
public class Audioplayer_1595515500_d890a4adfb extends Audioplayer {
    /**
     * Returned as-is by getFailedLocation; it stays null until something assigns it.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set by setTrackInfo and TrackInfoLoadCallback; nothing in this file sets it back to false.
     */
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595515500_d890a4adfb_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595515500_d890a4adfb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595515500_d890a4adfb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595515500_d890a4adfb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new MediaLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getFailedLocation() {
        return lastErrorMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }

    /**
     * Reads six fields in the order getTrackInfo returns them. Fewer throws
     * ArrayIndexOutOfBoundsException partway through, with trackInfoReady left unchanged.
     */
    @Override
    void setTrackInfo(String... fields) {
        infoTitle = fields[0];
        infoArtist = fields[1];
        infoAlbum = fields[2];
        infoGenre = fields[3];
        infoComment = fields[4];
        infoLocation = fields[5];
        trackInfoReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        private final Audioplayer_1595515500_d890a4adfb owner;
        private final AudioItem audioItem;

        TrackInfoLoadCallback(Audioplayer_1595515500_d890a4adfb owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        /**
         * Closes dialog 3 first; removeDialog discards its saved state, so it is rebuilt if shown
         * again.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            Audioplayer_1595515500_d890a4adfb.prepareTrackInfo(owner);
            owner.infoTitle = audioItem.title;
            // infoTitle always comes from the item, not from trackInfo.title. Artist, album and
            // genre come from trackInfo, or are blank when it is null, so dialog 2 opens either
            // way.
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
            owner.infoComment = "";
            owner.infoLocation = audioItem.location;
            Audioplayer_1595515500_d890a4adfb.applyTrackInfo(owner);
            // The fields are written directly rather than through setTrackInfo, so the flag is set
            // here before dialog 2 is shown.
            owner.trackInfoReady = true;
            Audioplayer_1595515500_d890a4adfb.refreshTrackInfo(owner);
            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audioplayer_1595515500_d890a4adfb owner;

        TrackInfoErrorRunnable(Audioplayer_1595515500_d890a4adfb owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Changes no field, so trackInfoReady and any earlier info stay as they were; the user
            // sees only the long toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
