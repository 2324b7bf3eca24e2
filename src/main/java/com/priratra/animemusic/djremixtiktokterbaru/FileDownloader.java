package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports each step as a local
 * broadcast that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_PROGRESS = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.priratra.animemusic.djremixtiktokterbaru.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.priratra.animemusic.djremixtiktokterbaru.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * URIs whose CANCEL has come in but not yet reached its turn in the queue. Every download of
     * such a URI queued before the CANCEL stops or is skipped.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on the main thread, because the download it stops is running on the
     * worker thread that it would otherwise wait for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI));
        }
        // super still queues the CANCEL, so onHandleIntent clears the URI from the set once every
        // download queued before it has run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this CANCEL are done, so it has nothing left to stop.
            cancelled.remove(fromUri);
            return;
        }
        // A request whose URI was cancelled while it waited is skipped without connecting, but
        // still gets a CANCELLED broadcast.
        if (cancelled.contains(fromUri)) {
            send(result(BROADCAST_ACTION_CANCELLED, intent));
            return;
        }
        // Sent before connecting, so a request that later fails still gets DOWNLOADING first.
        send(result(BROADCAST_ACTION_DOWNLOADING, intent));
        File file = new File(intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Any status other than 200 ends as ERROR, with a message such as "HTTP 404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" counts as "text/html".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // String.valueOf above turns a missing content type into "null", which is checked like
            // any other type. With no list, every type is accepted.
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (null != unacceptableMimeTypes && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the size is unknown, and copy treats that as an
            // unknown size.
            if (copy(connection.getInputStream(), file, connection.getContentLength(), intent)) {
                send(result(BROADCAST_ACTION_DOWNLOADED, intent));
            } else {
                file.delete();
                send(result(BROADCAST_ACTION_CANCELLED, intent));
            }
        } catch (IOException e) {
            // Also catches the HTTP and MIME failures thrown above. The message goes out in the
            // ERROR_MESSAGE extra.
            file.delete();
            send(result(BROADCAST_ACTION_ERROR, intent).putExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false, with the copy left unfinished, when a CANCEL for the URI has come in. Sends a
     * PROGRESS for every percent, or every 64 KiB when the size is unknown (total < 0).
     */
    private boolean copy(InputStream input, File file, int total, Intent request) throws IOException {
        String fromUri = request.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI);
        // Closing both streams here also closes the connection's input. The file is created or
        // truncated before the first byte arrives.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastStep = -1;
            for (int count; (count = in.read(buffer)) > 0; ) {
                // Checked before each write, so a cancel stops the copy within one 8 KiB read.
                if (cancelled.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                // Example: with total 200000, a first read of 8192 bytes gives step
                // 8192*100/200000 = 4. That differs from the initial -1, so a PROGRESS goes out. A
                // total of 0 also takes the 64 KiB branch.
                long step = total > 0 ? bytes * 100 / total : bytes / 65536;
                if (step != lastStep) {
                    lastStep = step;
                    send(result(BROADCAST_ACTION_PROGRESS, request)
                            .putExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_PROGRESS_BYTES, bytes)
                            .putExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_TOTAL_BYTES, (long) total));
                }
            }
        }
        return true;
    }

    private Intent result(String action, Intent request) {
        // Every request extra, FROM_URI and TO_PATH included, is copied onto the broadcast.
        // Because of CATEGORY_DEFAULT, a receiver's IntentFilter must list that category to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
