package com.priratra.animemusic.djremixtiktokterbaru;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source URI to CacheItem, at most capacity entries. An entry added past the capacity pushes out
 * the oldest one, and that one's file is deleted; the outcome goes to deleteListener. Every method
 * locks the map, because the saver and updater read it on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Placeholder for "no map"; nothing is meant to be written into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheStatusSource.StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion order, so the first entry is the oldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // put calls this after every insertion. With capacity 3, the fourth put evicts the
            // first-inserted entry; with capacity 0, every entry is evicted as soon as it is
            // added.
            if (size() <= capacity) {
                return false;
            }
            // The file is deleted on FileDeleteTask, so deleteListener hears of it later, after
            // the entry has already left the map.
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        // An empty path or a file already gone needs no delete, and in that case the listener is
        // not told.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask((result) -> {
                // The field is read once, so a listener cleared meanwhile is not called through a
                // null reference.
                DeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onDeleteResult(key, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * Returns CacheItem.empty() for a URI the map does not hold.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return null != item ? item : CacheItem.empty();
    }

    /**
     * The entry for the URI, added when there is none.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = new CacheItem();
            // This put can evict the oldest entry, which also deletes that entry's file.
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The listener is told outside the lock, so it may call back into the map.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            item(uri).status = status;
        }
        CacheStatusSource.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgressState(String uri, int progress, CacheItem.CacheState status) {
        // These are two separate locks, so another thread may see the new progress with the old
        // status in between.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes in the other map's items; for a URI both hold, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock, which is released before this
        // lock is taken. The two locks are never held together, so two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing first makes put append the key at the end, so a merged item counts as
                // newest; a plain put would keep the key's old position. The CacheItem objects are
                // shared with the other map, not copied.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Where downloads go: a folder in the app's cache directory, which Android hands every app
     * process as java.io.tmpdir, so no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The last segment of the URI's path, or a name made from the URI when it has none.
     */
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a hashCode of 255 gives "ff", and a hashCode of -1 gives "ffffffff",
        // because toHexString treats the value as unsigned.
        return null != name && name.length() > 0 ? name : Integer.toHexString(uri.hashCode());
    }

    /**
     * The file a download of the URI is written to, and where it stays once downloaded.
     */
    public String getTempPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getAbsolutePath();
    }

    /**
     * Writes the items, oldest first, as a JSON array.
     */
    public synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Insertion order is kept, so readFrom rebuilds the same eviction order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("flag", item.flag)
                    .put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by writeTo, without listeners. A missing file is a
     * FileNotFoundException.
     */
    public static AudioCacheMap readFrom(File file, int capacity) throws IOException, JSONException {
        // A missing file has length 0, so the buffer is empty; the FileInputStream constructor
        // then throws FileNotFoundException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.flag = object.getBoolean("flag");
            item.progress = object.getInt("progress");
            // An unknown status name throws IllegalArgumentException rather than JSONException.
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            // Entries go through the evicting map in file order. A file holding more entries than
            // the capacity keeps only the last ones, and the files of the dropped entries are
            // deleted with no listener told.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
