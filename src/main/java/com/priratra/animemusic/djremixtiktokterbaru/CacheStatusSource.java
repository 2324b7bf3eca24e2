package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Something whose cache items change status and tell it to a StatusListener.
 */
public interface CacheStatusSource {
    interface StatusListener {
        /**
         * Receives the URI whose item changed and that item's new status.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
