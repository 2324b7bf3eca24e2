package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * What a stream tells about itself in its response headers.
 */
final class AudioInfo {
    final String name;
    final String genre;
    final String bitrate;
    final String contentType;

    /**
     * onAudioInfoLoaded shows name, genre, bitrate and contentType in this order, as dialog 2's
     * second to fifth fields.
     */
    AudioInfo(String name, String genre, String bitrate, String contentType) {
        this.name = name;
        this.genre = genre;
        this.bitrate = bitrate;
        this.contentType = contentType;
    }
}
