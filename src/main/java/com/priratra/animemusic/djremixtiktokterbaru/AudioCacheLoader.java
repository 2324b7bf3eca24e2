package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map it holds with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras, so FILENAME and MERGE_AND_DELETE come back as they were sent.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_ACTION_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FILENAME);
        // The action stays LOADED unless reading fails. FileNotFoundException is caught before its
        // parent IOException, so a missing file is told apart from a broken one.
        String action = BROADCAST_ACTION_LOADED;
        try {
            // The loaded map is registered under the same name it was read from, so a later save
            // by AudioCacheSaver writes back to this file.
            AudioCacheService.registerCacheMap(filename,
                    AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize()));
        } catch (FileNotFoundException e) {
            action = BROADCAST_ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            action = BROADCAST_ACTION_ERROR;
        }
        // putExtras copies every extra of the request into the reply, so a listener can match it
        // by FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
