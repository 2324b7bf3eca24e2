/*
 * Makes one HTTP request on an AsyncTask worker thread and turns the stream's Content-Type,
 * icy-name, icy-genre and icy-br headers into an AudioInfo. On failure, doInBackground records a
 * code in error and returns null. onPostExecute then reports onError with that code followed by
 * onLoaded(null) on the main thread, while a cancelled task reports only ERROR_CANCELLED.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's location for what it tells about itself: its name, genre, bitrate and content
 * type, from the response headers.
 */
final class MediaLoader extends AsyncTask<Void, Void, AudioInfo> {
    static final int ERROR_NO_CONNECTION = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_AUDIO = -3;

    /**
     * onError comes before onLoaded(null) when the stream can't be read, and alone when the load
     * is cancelled.
     */
    interface LoadCallback {
        void onLoaded(AudioInfo audioInfo);

        void onError(String location, int code);
    }

    private final LoadCallback callback;
    private final String location;
    /**
     * Stays 0 on success and is read only when the result is null.
     */
    private int error;

    MediaLoader(LoadCallback callback, String location) {
        this.callback = callback;
        this.location = location;
    }

    @Override
    protected AudioInfo doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try {
                String contentType = header(connection, "Content-Type");
                // A case-sensitive prefix test. A missing Content-Type becomes "" and fails it, so
                // that case also ends as ERROR_NOT_AUDIO.
                if (!contentType.startsWith("audio/")) {
                    error = ERROR_NOT_AUDIO;
                    return null;
                }
                return new AudioInfo(header(connection, "icy-name"), header(connection, "icy-genre"),
                        header(connection, "icy-br"), contentType);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Reached through a malformed URL or a failed openConnection.
            error = ERROR_NO_CONNECTION;
            return null;
        }
    }

    private static String header(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        // Never returns null, so AudioInfo gets "" for any absent header.
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo) {
        if (audioInfo == null) {
            // There is no return after onError, so a null result gets both calls, with onError
            // first.
            callback.onError(location, error);
        }
        callback.onLoaded(audioInfo);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so onLoaded never fires for
        // a cancelled load.
        callback.onError(location, ERROR_CANCELLED);
    }
}
