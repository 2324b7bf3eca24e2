package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * One track of a playlist: its location is a file path, or a URL for a stream.
 */
final class AudioItem {
    static final String TYPE_STREAM = "stream";

    final String title;
    final String location;
    final String description;
    final String trackType;

    AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Any other trackType, including null, means the location is a file path.
     */
    boolean isStream() {
        return TYPE_STREAM.equals(trackType);
    }
}
