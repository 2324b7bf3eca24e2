package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the file AudioCacheService has open. A map registered under that name is updated too, so a
 * later switch back to it or a save of it keeps the record. Broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String BROADCAST_ACTION_SAVED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.priratra.animemusic.djremixtiktokterbaru.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.priratra.animemusic.djremixtiktokterbaru.extra.KEY";
    public static final String EXTRA_PATH = "com.priratra.animemusic.djremixtiktokterbaru.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String action = BROADCAST_ACTION_SAVED;
        try {
            // A registered map is changed in place so that it agrees with the file. Otherwise the
            // file's map, or a new empty one when there is no file, is used only for this write.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (null == map) {
                // exists() is checked first, so the first record creates the file instead of
                // failing with FileNotFoundException.
                map = file.exists()
                        ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setPath and setFlag add the entry when missing. Adding it can evict the oldest entry
            // and delete that entry's file.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            // Only a registered map can have a statusListener; a map read here has none.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, not just this entry.
            map.writeTo(file);
        } catch (IOException | JSONException e) {
            action = BROADCAST_ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
