package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files. Broadcasts SAVED, or ERROR when there is no such map or the write fails, with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_ACTION_SAVED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For a service started with startForegroundService (this one and AudioCacheUpdater): goes to
     * the foreground at once, on the channel AudioCacheService made.
     */
    static void enterForeground(Service service, int notificationId) {
        // After startForegroundService, the service must call startForeground promptly or the
        // system stops the app. The channel id must match the channel AudioCacheService created.
        // The id must be non-zero.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 1 here and id 2 in AudioCacheUpdater keep the two notifications apart.
        enterForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the starting value, so both a missing map and a failed write report it.
        String action = BROADCAST_ACTION_ERROR;
        if (null != map) {
            try {
                // writeTo holds the map's lock, so setters on other threads wait until the write
                // ends.
                map.writeTo(getFileStreamPath(filename));
                action = BROADCAST_ACTION_SAVED;
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
