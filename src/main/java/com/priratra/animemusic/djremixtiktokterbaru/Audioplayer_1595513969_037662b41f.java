/*
 * Connects screen 3 to the shared Audioplayer hooks through its own playlist manager. The action
 * prefix, the load intent and the current playlist all come from static calls on that manager, so
 * every instance of this screen reads and writes one playlist. The six track-info fields are
 * filled by setTrackInfo and read back by getTrackInfo, and trackInfoReady records that a fill has
 * happened.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 3, with its own playlist service.
 */
public class Audioplayer_1595513969_037662b41f extends Audioplayer {
    String errorFilename;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackYear;
    String trackPath;
    /**
     * Set true by setTrackInfo; nothing in this file sets it back to false.
     */
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595513969_037662b41f_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595513969_037662b41f_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595513969_037662b41f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595513969_037662b41f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new AudioLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getFailedLocation() {
        return errorFilename;
    }

    @Override
    String[] getTrackInfo() {
        // Returns a new array on each call, in the same index order that setTrackInfo reads, so
        // passing it back to setTrackInfo restores the same fields.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackPath};
    }

    /**
     * Needs at least six fields. With fewer, assignment stops at the first missing index with
     * ArrayIndexOutOfBoundsException and trackInfoReady keeps its old value. Any extra fields are
     * ignored.
     */
    @Override
    void setTrackInfo(String... fields) {
        trackTitle = fields[0];
        trackArtist = fields[1];
        trackAlbum = fields[2];
        trackGenre = fields[3];
        trackYear = fields[4];
        trackPath = fields[5];
        trackInfoReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
