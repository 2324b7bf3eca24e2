/*
 * Each test calls start(), drives the service through action intents or direct calls, and then
 * checks three things: the broadcasts the receiver collected, the cache items the service reports
 * and the files on disk. The local HTTP server answers every path with 20000 zero bytes in two
 * writes. It picks status, type and pacing from the path prefix and counts requests in hits.
 * Per-test state is the two result lists, the hits counter and the release latch that holds back
 * slow responses. tearDown destroys the controller, so start() must have run.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system: intents go to AudioCacheService, the services it starts are run in turn, and
 * the main looper is idled to deliver local broadcasts. Downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package name that begins the service's action and extra strings.
     */
    private static final String PREFIX = "com.priratra.animemusic.djremixtiktokterbaru.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast other than progress, in arrival order; events() turns it into short names.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One entry per progress broadcast: the notification's text and progress value, such as
     * "song.mp3 20000".
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * Counted down only by the cancel test; otherwise a /slow response waits its full 5 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FileDownloader.BROADCAST_ACTION_PROGRESS.equals(intent.getAction())) {
                // The notification is read when the broadcast arrives, so each entry shows its
                // state at that moment.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS));
            } else {
                received.add(intent);
            }
        }
    };
    /**
     * Starts with the progress action; setUp adds the eight cache broadcasts.
     */
    private final IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ACTION_PROGRESS);
    private HttpServer server;
    /**
     * Incremented on the server's thread for every request, including failed ones.
     */
    private int hits;
    private String tmpdir;
    /**
     * Set by start(); tearDown destroys it, so every test must call start().
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // Android hands every app process its cache directory as java.io.tmpdir.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            String path = exchange.getRequestURI().getPath();
            // All zero bytes. The declared length is 20000 whatever the path.
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /fail still sends the full length and body, only with status 500.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before a /slow wait, so the downloader has data
                // and reports progress while the rest is held back.
                out.write(body, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The false return on timeout is ignored, so after 5 s the response carries on
                    // instead of hanging the test.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        for (String action : asList("LOADED", "SAVED", "ERROR", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // Lets intents that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
        // The cache map registry is static, so each name the tests use is set to null to keep one
        // test's map out of the next.
        for (String name : asList("songs", "first", "second")) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /**
     * The test's receiver comes after the service's, so it sees what the service made of a broadcast.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        // Only created, not started: each test sends its own intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Unregistering first stops a second start() in one test from registering the receiver
        // twice and doubling every event.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onBind returns the ServiceBinder, whose getService gives the running instance for direct
        // calls.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, 1);
    }

    private void download(String uri) throws Exception {
        send("DOWNLOAD", AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI, uri);
        runStarted();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service the app started, in order, delivering the broadcasts after each.
     */
    private void runStarted() throws Exception {
        idle();
        // Each handled intent may start more services, so the queue is read again after each idle
        // until it is empty.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); idle()) {
            // The class is looked up from the intent's component; any started service that is not
            // an IntentService fails here.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs the work on the test thread, so it is finished before the next
            // idle delivers its broadcasts.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, idling the main looper each time: about 5 s before
        // the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The broadcasts received, by the last part of their action; a status change as "status:" and
     * the new status.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps what follows the last dot, so "...AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(action.equals("STATUS_CHANGE") ? "status:" + intent.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_STATUS) : action);
        }
        return events;
    }

    @Test
    public void downloadStoresTheFileShowsProgressAutoplaysAndLeavesTheForeground() throws Exception {
        AudioCacheService service = start();
        String uri = url("/song.mp3");
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI, uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        runStarted();
        // Each status change comes before the matching action broadcast, from queueing through to
        // the finished download.
        assertEquals(asList("status:QUEUED", "status:DOWNLOADING", "DOWNLOADING", "status:DOWNLOADED", "DOWNLOADED"), events());
        File file = new File(service.getItemPath(uri));
        // 20000 bytes is the server's full body, so the file is complete.
        assertEquals(20000, file.length());
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertEquals("song.mp3", service.getItemFileName(uri));
        assertTrue(service.containsItem(uri) && service.getCacheItem(uri).flag);
        assertEquals("song.mp3 20000", progress.get(progress.size() - 1));
        // The autoplay PendingIntent was sent, as the "play" broadcast.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadedFileStillThereIsNotFetchedAgain() throws Exception {
        AudioCacheService service = start();
        download(url("/song.mp3"));
        received.clear();
        download(url("/song.mp3"));
        // The second request finds the item READY with its file and broadcasts ALREADY_IN_CACHE
        // without contacting the server, as hits shows.
        assertEquals(asList("status:READY", "ALREADY_IN_CACHE"), events());
        assertEquals(1, hits);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url("/song.mp3")).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedTypeOrServerErrorReportsTheMessageAndLeavesNoFile() throws Exception {
        AudioCacheService service = start();
        // Each entry is a path and the text the error must contain, split at the space: "/page.mp3
        // text/html" requests /page.mp3 and expects "text/html".
        for (String path : asList("/page.mp3 text/html", "/fail.mp3 HTTP 500")) {
            String uri = url(path.substring(0, path.indexOf(' ')));
            download(uri);
            Intent error = received.get(received.size() - 1);
            assertEquals(AudioCacheService.BROADCAST_ACTION_ERROR, error.getAction());
            assertTrue(error.getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FILE).contains(path.substring(path.indexOf(' ') + 1)));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFile() throws Exception {
        AudioCacheService service = start();
        String uri = url("/slow.mp3");
        send("DOWNLOAD", AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI, uri);
        // Idling delivers broadcasts but leaves the downloader's intent queued for the line below.
        idle();
        // The downloader runs on its own worker thread, as on a device, so the cancel can reach it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first progress entry means the first 1000 bytes are written and the server is
        // waiting on release.
        waitFor(() -> !progress.isEmpty());
        // The partial file already exists while the download is held.
        assertTrue(new File(service.getItemPath(uri)).exists());
        service.cancelDownload(uri);
        // cancelDownload queued an intent for the downloader, which goes to the same running
        // instance with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Frees the server so the blocked transfer can end.
        release.countDown();
        waitFor(() -> service.getCacheItem(uri).status == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        AudioCacheService service = start();
        String uri = url("/song.mp3");
        download(uri);
        File file = new File(service.getItemPath(uri));
        // No runStarted here; the result is awaited by polling for DELETED.
        send("DELETE", AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI, uri);
        waitFor(() -> events().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).status);
        assertFalse(service.getCacheItem(uri).flag);
    }

    @Test
    public void savedCacheFileIsReadBackByAFreshStart() throws Exception {
        AudioCacheService service = start();
        service.switchCacheFile("songs");
        runStarted();
        // "song" is a plain key here, not a URL, with progress 42.
        service.setItemProgressState("song", 42, CacheItem.CacheState.DOWNLOADED);
        send("SAVE_CACHE", AudioCacheService.BROADCAST_INTENT_EXTRA_FILENAME, "songs");
        runStarted();
        assertTrue(events().contains("SAVED"));
        // Destroying the first instance and running whatever it started ends it. Clearing the
        // registered "songs" map then makes the next switch read the file from disk.
        controller.destroy();
        runStarted();
        AudioCacheService.registerCacheMap("songs", null);
        service = start();
        // Set before switching, so finding it afterwards shows that loading merges into the
        // current items.
        service.setItemStatus("mine", CacheItem.CacheState.READY);
        service.switchCacheFile("songs");
        runStarted();
        assertTrue(events().contains("LOADED"));
        assertTrue(service.containsItem("mine"));
        assertEquals(42, service.getCacheItem("song").progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("song").status);
    }

    @Test
    public void requestLoadMergesAndDeletesTheFileAndForgetsMissingOnes() throws Exception {
        AudioCacheService service = start();
        service.setItemStatus("mine", CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("song", CacheItem.CacheState.DOWNLOADED);
        other.writeTo(app.getFileStreamPath("other"));
        // "other" exists and "missing" does not; one runStarted handles both.
        service.requestLoad("other");
        service.requestLoad("missing");
        runStarted();
        assertTrue(service.containsItem("song") && service.containsItem("mine"));
        // Only the existing file produces LOADED; the missing one adds no broadcast.
        assertEquals(asList("status:READY", "LOADED"), events());
        // The merged file is deleted after the merge; the test polls until it is gone.
        waitFor(() -> !app.getFileStreamPath("other").exists());
        service.requestLoad("other");
        service.requestLoad("missing");
        // With the file gone, neither request starts a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = start();
        String uri = url("/song.mp3");
        service.switchCacheFile("first");
        send("DOWNLOAD", AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI, uri);
        // Switched before the download runs, yet the result is recorded in "first", the file that
        // was current when it was requested.
        service.switchCacheFile("second");
        runStarted();
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first"), 10);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
        assertEquals(20000, new File(first.getPath(uri)).length());
        assertEquals(uri, received.get(events().indexOf("DOWNLOADED")).getStringExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FROM_URI));
    }

    @Test
    public void pastCapacityTheOldestItemAndItsFileGo() throws Exception {
        // DEFAULT_CACHE_SIZE is set to 1 only around start() and restored straight away, so only
        // this service instance gets a one-item cache.
        Field size = AudioCacheService.class.getDeclaredField("DEFAULT_CACHE_SIZE");
        size.setAccessible(true);
        int capacity = size.getInt(null);
        size.setInt(null, 1);
        AudioCacheService service = start();
        size.setInt(null, capacity);
        download(url("/song.mp3"));
        File file = new File(service.getItemPath(url("/song.mp3")));
        // The second item goes past capacity 1, so the first item is evicted and its file deleted,
        // and DELETED announces it.
        download(url("/other.mp3"));
        waitFor(() -> events().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(url("/song.mp3")));
        assertTrue(service.containsItem(url("/other.mp3")));
    }
}
