package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 2, with its own playlist service.
 */
public class Audioplayer_1595352015_7a1200caba extends Audioplayer {

    @Override
    String actionPrefix() {
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.getPrefsName();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595352015_7a1200caba_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
