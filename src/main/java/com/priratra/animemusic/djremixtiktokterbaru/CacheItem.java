package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * One entry of an AudioCacheMap: where the download of a URI goes, whether it is downloaded
 * (flag), how far it got and its status.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Defaults are an empty path, flag false, progress 0 and status READY. empty() returns exactly
     * these.
     */
    public String path = "";
    public boolean flag;
    public int progress;
    public CacheState status = CacheState.READY;

    /**
     * A new item that belongs to no map, for a URI the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
