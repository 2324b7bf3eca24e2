package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 4, with its own playlist service.
 */
public class Audioplayer_1595514218_4205fe72ad extends Audioplayer {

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
}
