package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 3, with its own playlist service.
 */
public class Audioplayer_1595513969_037662b41f extends Audioplayer {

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
}
