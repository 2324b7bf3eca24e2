package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 5, with its own playlist service.
 */
public class Audioplayer_1595514485_0effbc6f53 extends Audioplayer {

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
}
