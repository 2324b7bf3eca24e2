/*
 * Audio screen 1 passes each playlist hook of Audioplayer straight to its playlist manager's
 * static methods. It overrides no track-info callback, so createErrorRunnable stays null and
 * Audioplayer registers no long press on its list.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 1, with its own playlist service.
 */
public class Audioplayer_1595351734_8974822ce6 extends Audioplayer {

    @Override
    String actionPrefix() {
        return Audioplayer_1595351734_8974822ce6_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595351734_8974822ce6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595351734_8974822ce6_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595351734_8974822ce6_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
