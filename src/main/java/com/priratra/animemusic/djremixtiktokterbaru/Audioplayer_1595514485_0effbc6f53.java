package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 5, with its own playlist service.
 */
public class Audioplayer_1595514485_0effbc6f53 extends Audioplayer {
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595514485_0effbc6f53_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new Audioplayer_1595514485_0effbc6f53$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1595514485_0effbc6f53$17(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new Audioplayer_1595514485_0effbc6f53$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1595514485_0effbc6f53$19(this);
    }

    @Override
    String getFailedLocation() {
        return statusMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource};
    }

    @Override
    void setTrackInfo(String... fields) {
        trackTitle = fields[0];
        trackArtist = fields[1];
        trackAlbum = fields[2];
        trackGenre = fields[3];
        trackComment = fields[4];
        trackSource = fields[5];
        trackInfoReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
