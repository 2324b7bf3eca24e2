package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Told the result of a TrackInfoTask: null when the file can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
