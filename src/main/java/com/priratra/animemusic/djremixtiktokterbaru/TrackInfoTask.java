/*
 * doInBackground reads the metadata on a worker thread. onPostExecute then hands the TrackInfo, or
 * null on failure, to the callback on the main thread.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track file's title, artist, album and genre; a cancelled task tells its callback
 * nothing.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first location is used. An unreadable source makes setDataSource throw an
            // unchecked exception, which becomes a null result.
            retriever.setDataSource(locations[0]);
            return new TrackInfo(
                    extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike; its IOException is only printed, so the
                // result is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A key absent from the file yields null, which becomes "" here.
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
