package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;

/**
 * Audio screen 2, with its own playlist service.
 */
public class Audioplayer_1595352015_7a1200caba extends Audioplayer {
    String errorMessage;
    String itemName;
    String infoName;
    String infoSubtitle;
    String infoExtra;
    String infoNote;
    String itemDetail;
    boolean ready;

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

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new Audioplayer_1595352015_7a1200caba$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1595352015_7a1200caba$17(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new Audioplayer_1595352015_7a1200caba$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1595352015_7a1200caba$19(this);
    }

    @Override
    String getFailedLocation() {
        return errorMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {itemName, infoName, infoSubtitle, infoExtra, infoNote, itemDetail};
    }

    @Override
    void setTrackInfo(String... fields) {
        itemName = fields[0];
        infoName = fields[1];
        infoSubtitle = fields[2];
        infoExtra = fields[3];
        infoNote = fields[4];
        itemDetail = fields[5];
        ready = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return ready;
    }
}
