package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 6, with its own playlist service.
 */
public class Audioplayer_1595515500_d890a4adfb extends Audioplayer {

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
}
