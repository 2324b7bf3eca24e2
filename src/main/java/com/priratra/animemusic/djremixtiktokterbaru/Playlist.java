/*
 * Both nested helpers share one cancellation rule. Their mode or state field is volatile, and
 * another thread may set it to CANCELLED. setModeUnlessCancelled and setStateUnlessCancelled never
 * overwrite CANCELLED, so the cancel is still visible once the work ends. A store gets its
 * playlist from its constructor or from a load, and save writes whatever it holds.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps one in a file of the app's private files, and
 * PlaylistExpander builds a new one from string arrays.
 */
final class Playlist {
    final String id;
    final String title;
    String description;
    String details;
    String metadata;
    String options;
    /**
     * The reference is final but the list is mutable: load and addTracks append to it, and save
     * writes its items in list order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes one playlist as JSON, with the time it was written. Setting mode to
     * CANCELLED from another thread stops a read or write in progress.
     */
    static final class PlaylistStore {
        enum LoadMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the checks inside the
         * read and write loops.
         */
        volatile LoadMode mode = LoadMode.IDLE;
        /**
         * Set only by load, from the file's timestamp. save writes the current time into the file
         * but leaves this field as it was.
         */
        long timestamp;
        /**
         * Null after the no-argument constructor until a load reaches the end of parsing. save
         * reads its fields, so it must be set first.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return mode == LoadMode.READING;
        }

        boolean isWriting() {
            return mode == LoadMode.WRITING;
        }

        boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * store failed and throws an IOException, so the managers report ERROR_LOADING.
         */
        void load(Context context, String filename) throws IOException {
            // Written without the cancel guard, so starting a load clears a CANCELLED left over
            // from earlier work.
            mode = LoadMode.READING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                // Cancellation is checked after each read of up to 4096 chars. A cancelled read
                // returns without an exception, leaving mode CANCELLED and leaving playlist and
                // timestamp untouched.
                while ((count = reader.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing id, title, tracks array or timestamp, or text that is not a JSON
                // object, throws JSONException and ends in the catch below.
                Playlist p = new Playlist(json.getString("id"), json.getString("title"));
                // save leaves null fields out of the JSON, because put with a null value drops the
                // key. The null fallback here turns an absent key back into null.
                p.description = json.optString("description", null);
                p.details = json.optString("details", null);
                p.metadata = json.optString("metadata", null);
                p.options = json.optString("options", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops this loop early, but the steps below still run.
                // setModeUnlessCancelled then keeps CANCELLED instead of DONE, so callers can
                // tell.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.getString("title"), t.getString("location"),
                            t.optString("description", null), t.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after everything has parsed, so a damaged file keeps the playlist
                // held before.
                playlist = p;
                setModeUnlessCancelled(LoadMode.DONE);
            } catch (JSONException e) {
                setModeUnlessCancelled(LoadMode.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes to a temporary file that replaces the old one only when the whole playlist is in
         * it; a cancelled write leaves the old file and throws.
         */
        void save(Context context, String filename) throws IOException {
            mode = LoadMode.WRITING;
            String text;
            try {
                // The timestamp is the write time in milliseconds since the epoch; load reads it
                // back into the timestamp field.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("details", playlist.details)
                        .put("metadata", playlist.metadata)
                        .put("options", playlist.options)
                        .put("timestamp", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("location", item.location)
                            .put("description", item.description)
                            .put("type", item.trackType));
                }
                text = json.put("tracks", tracks).toString();
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
                throw new IOException(e);
            }
            // The temporary file is named filename plus ".tmp" and sits in the same private files
            // directory, so the rename below stays within one directory.
            File temp = context.getFileStreamPath(filename + ".tmp");
            // openFileOutput takes a bare name, hence getName(). MODE_PRIVATE truncates any
            // temporary file left over from earlier. The writer is closed before the checks below.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // Writes in chunks of 4096 chars and checks for a cancel before each one; a
                // 10000-char text goes out as 4096, 4096 and 1808.
                for (int start = 0; start < text.length(); start += 4096) {
                    if (isCancelled()) {
                        break;
                    }
                    writer.write(text, start, Math.min(4096, text.length() - start));
                }
            }
            // Checked after the writer is closed, so the partly written temporary file can be
            // deleted while the old file stays.
            if (isCancelled()) {
                temp.delete();
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            // The old file is untouched until this rename; a false result gives FAILED and an
            // IOException.
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                mode = LoadMode.FAILED;
                throw new IOException("Unable to write " + filename);
            }
            setModeUnlessCancelled(LoadMode.DONE);
        }

        /**
         * Used for DONE, and for FAILED in load, so a cancel that arrives during the work stays
         * visible after it.
         */
        private void setModeUnlessCancelled(LoadMode newMode) {
            if (mode != LoadMode.CANCELLED) {
                mode = newMode;
            }
        }
    }

    /**
     * Builds a playlist with the given id, title and four fields, and one track for each entry of
     * the arrays. cancel() from another thread stops it.
     */
    static final class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final Playlist playlist;
        /**
         * Volatile for the loop check in addTracks. cancel and setStateUnlessCancelled are
         * synchronized, so a cancel cannot land between the check and the write and then be
         * overwritten.
         */
        private volatile State state = State.PENDING;
        String description;
        String details;
        String metadata;
        String options;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The arrays are read in parallel up to files.length, so each other array needs at least
         * that many entries. For files {a, b} and titles {x, y}, the first track has title x and
         * location a. Repeated calls append.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setStateUnlessCancelled(State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            playlist.description = description;
            playlist.details = details;
            playlist.metadata = metadata;
            playlist.options = options;
            setStateUnlessCancelled(State.DONE);
            // Null when cancel came at any time before this check, even after the fields were
            // copied; otherwise the same Playlist instance on every call.
            return isCancelled() ? null : playlist;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        private synchronized void setStateUnlessCancelled(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
