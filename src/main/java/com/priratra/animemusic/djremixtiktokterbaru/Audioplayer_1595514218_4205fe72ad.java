package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 4, with its own playlist service.
 */
public class Audioplayer_1595514218_4205fe72ad extends Audioplayer {
    String lastErrorMessage;
    String dialogItemName;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogComment;
    String dialogItemSource;
    boolean dialogReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.animemusic.djremixtiktokterbaru.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595514218_4205fe72ad_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new Audioplayer_1595514218_4205fe72ad$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1595514218_4205fe72ad$17(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new Audioplayer_1595514218_4205fe72ad$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1595514218_4205fe72ad$19(this);
    }

    @Override
    String getFailedLocation() {
        return lastErrorMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {dialogItemName, dialogTitle, dialogArtist, dialogAlbum, dialogComment, dialogItemSource};
    }

    @Override
    void setTrackInfo(String... fields) {
        dialogItemName = fields[0];
        dialogTitle = fields[1];
        dialogArtist = fields[2];
        dialogAlbum = fields[3];
        dialogComment = fields[4];
        dialogItemSource = fields[5];
        dialogReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return dialogReady;
    }
}
