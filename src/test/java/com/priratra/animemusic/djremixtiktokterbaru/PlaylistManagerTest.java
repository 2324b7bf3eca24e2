/*
 * Each row runs all tests against one manager, supplying its class, the two name prefixes it uses
 * and method references to its static playlist getter, setter and stored-status reader. Each test
 * builds explicit intents with job or expand and hands each to a newly built service instance
 * through run or cancelled, then checks the outcome with expect. Broadcasts reach the receiver
 * only when delivered idles the main looper. The static current playlist outlives each service
 * instance, which is what lets one instance save and the next load or expand; listen clears it
 * before every test.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static com.priratra.animemusic.djremixtiktokterbaru.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives each of the six playlist managers through its own intents, and reads the results from
 * its local broadcasts, its static current playlist and its stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix for names; the 4205fe72ad manager uses EXAMPLE instead for both its action
     * and its extra names, as its row shows.
     */
    private static final String APP = "com.priratra.animemusic.djremixtiktokterbaru.";
    private static final String EXAMPLE = "com.example.animemusic.djremixtiktokterbaru.";
    /**
     * A bare name, so getFileStreamPath finds it in the app's private files folder, where the
     * assertions look for what a save wrote.
     */
    private static final String FILE = "playlist.json";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The getter, setter and status reader differ in name across managers (getLoadedPlaylist
        // against getCurrentPlaylist, readStatus against getStatus), so they are passed in as
        // method references.
        return Arrays.asList(
                row("8974822ce6", Audioplayer_1595351734_8974822ce6_PlaylistManager.class, APP + "Audioplayer_1595351734_8974822ce6.", APP,
                        Audioplayer_1595351734_8974822ce6_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1595351734_8974822ce6_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1595351734_8974822ce6_PlaylistManager::readStatus),
                row("7a1200caba", Audioplayer_1595352015_7a1200caba_PlaylistManager.class, APP + "Audioplayer_1595352015_7a1200caba.", APP,
                        Audioplayer_1595352015_7a1200caba_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595352015_7a1200caba_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595352015_7a1200caba_PlaylistManager::readStatus),
                row("037662b41f", Audioplayer_1595513969_037662b41f_PlaylistManager.class, APP + "Audioplayer_1595513969_037662b41f.", APP,
                        Audioplayer_1595513969_037662b41f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595513969_037662b41f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595513969_037662b41f_PlaylistManager::getStatus),
                row("4205fe72ad", Audioplayer_1595514218_4205fe72ad_PlaylistManager.class, EXAMPLE + "Audioplayer_1595514218_4205fe72ad.", EXAMPLE,
                        Audioplayer_1595514218_4205fe72ad_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1595514218_4205fe72ad_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1595514218_4205fe72ad_PlaylistManager::readStatus),
                row("0effbc6f53", Audioplayer_1595514485_0effbc6f53_PlaylistManager.class, APP + "Audioplayer_1595514485_0effbc6f53.", APP,
                        Audioplayer_1595514485_0effbc6f53_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595514485_0effbc6f53_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595514485_0effbc6f53_PlaylistManager::readStatus),
                row("d890a4adfb", Audioplayer_1595515500_d890a4adfb_PlaylistManager.class, APP + "Audioplayer_1595515500_d890a4adfb.", APP,
                        Audioplayer_1595515500_d890a4adfb_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595515500_d890a4adfb_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595515500_d890a4adfb_PlaylistManager::getStatus));
    }

    /** Actions are named "{screen}PlaylistManager.action.X", extras "{root}PlaylistManager.extra.X". */
    private static Object[] row(String hash, Class<? extends IntentService> manager, String screen, String root,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        // Element order must match the @Parameter indexes below. For 8974822ce6, prefix becomes
        // APP + "Audioplayer_1595351734_8974822ce6.PlaylistManager.", so a save uses that +
        // "action.SAVE". Extra becomes
        // "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.", so the filename
        // key ends in "extra.FILENAME".
        return new Object[] {hash, manager, screen + "PlaylistManager.", root + "PlaylistManager.extra.",
                current, setCurrent, status};
    }

    @Parameter(0) public String hash;
    @Parameter(1) public Class<? extends IntentService> manager;
    @Parameter(2) public String prefix;
    @Parameter(3) public String extra;
    @Parameter(4) public Supplier<Playlist> current;
    @Parameter(5) public Consumer<Playlist> setCurrent;
    @Parameter(6) public Function<ContextWrapper, PlaylistStatus> status;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // The current playlist is static and outlives tests, so it is reset here to keep one
        // test's playlist out of the next.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // One full action name per broadcast, such as prefix + "broadcast.ERROR"; a broadcast
        // under any other name is not recorded, and expect would then see too few intents.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A filter matches an intent only if it lists all the intent's categories, so this admits
        // broadcasts that carry CATEGORY_DEFAULT; ones without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveWritesWhatLoadReadsBack() {
        Playlist saved = sample("mix");
        setCurrent.accept(saved);
        // The saved broadcast echoes the given name in its FILENAME extra, and the stored status
        // becomes SAVED.
        assertEquals(FILE, expect(run(job("SAVE", FILE)), "PLAYLIST_SAVED", SAVED).getStringExtra(extra + "FILENAME"));
        setCurrent.accept(null);
        // With the current playlist cleared and AudioService given a different Playlist object,
        // the checks below show that the load itself restored the playlist and handed it to
        // AudioService.
        AudioService.play(app, new Playlist("mix", "Before"), 0);

        // 60_000 ms is one minute, far above the age of the file just written, so the load counts
        // as FRESH.
        Intent loaded = expect(run(job("LOAD", FILE).putExtra(extra + "MAX_AGE_MILLISECS", 60_000L)), "PLAYLIST_LOADED", FRESH);
        assertEquals(FILE, loaded.getStringExtra(extra + "FILENAME"));
        assertEquals("mix", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // Compared as text, because the loaded playlist is a new object rebuilt from the file.
        assertEquals(dump(saved), dump(current.get()));
        assertSame(current.get(), AudioService.getPlaylist());
    }

    @Test
    public void saveFailsWithoutPlaylistOrFilenameOrWritableFile() {
        // listen cleared the current playlist, so there is nothing to save.
        expect(run(job("SAVE", FILE)), "ERROR", ERROR_SAVING);
        setCurrent.accept(sample("mix"));
        // A null name leaves the FILENAME extra out altogether.
        expect(run(job("SAVE", null)), "ERROR", ERROR_SAVING);
        assertFalse(app.getFileStreamPath(FILE).exists());
        // A folder in the file's place cannot be replaced by the written file.
        new File(app.getFileStreamPath(FILE), "inside").mkdirs();
        expect(run(job("SAVE", FILE)), "ERROR", ERROR_SAVING);
    }

    @Test
    public void loadRefusesStaleMissingDamagedFilesAndEmptyName() throws Exception {
        setCurrent.accept(sample("mix"));
        run(job("SAVE", FILE));
        setCurrent.accept(null);
        // At least 5 ms pass between writing the file and loading it, more than the 1 ms MAX_AGE
        // on the next line, so the load reports STALE.
        Thread.sleep(5);
        expect(run(job("LOAD", FILE).putExtra(extra + "MAX_AGE_MILLISECS", 1L)), "PLAYLIST_NOT_LOADED", STALE);
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not an ERROR broadcast.
        expect(run(job("LOAD", "missing.json")), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        // An empty name, unlike a missing file, gives an ERROR broadcast with ERROR_LOADING.
        expect(run(job("LOAD", "")), "ERROR", ERROR_LOADING);
        // MODE_PRIVATE replaces the saved file with JSON text that breaks off in the middle of a
        // key.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"mix\", \"tra".getBytes("UTF-8"));
        }
        // A damaged file shares ERROR_LOADING with the empty name but comes as
        // PLAYLIST_NOT_LOADED.
        expect(run(job("LOAD", FILE)), "PLAYLIST_NOT_LOADED", ERROR_LOADING);
        assertNull(current.get());
    }

    @Test
    public void expandReplacesTracksWithTheArraysAndCanSave() throws Exception {
        // With no current playlist, as listen left it, expanding fails.
        expect(run(expand()), "ERROR", ERROR_EXPANDING);

        setCurrent.accept(sample("mix"));
        // AudioService gets a separate object, so the assertSame below shows that expand passed
        // its own result on.
        AudioService.play(app, sample("mix"), 0);
        assertEquals("mix", expect(run(expand()), "PLAYLIST_EXPANDED", EXPANDED).getStringExtra(extra + "PLAYLIST_ID"));
        assertSame(current.get(), AudioService.getPlaylist());
        // The expected playlist keeps every field of the sample except its tracks. Those become
        // one AudioItem per index i, from entry i of each of the four arrays in title, file,
        // description, type order. The loop runs to files.length, so the arrays must be equally
        // long.
        Playlist want = sample("mix");
        want.tracks.clear();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        for (int i = 0; i < files.length; i++) {
            want.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
        }
        assertEquals(dump(want), dump(current.get()));
        // Without SAVE_AFTER_EXPANDING nothing is written.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // With the flag set, two broadcasts arrive, PLAYLIST_EXPANDED first. Removing it leaves
        // the single PLAYLIST_SAVED that expect requires.
        List<Intent> sent = run(expand().putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.remove(0).getAction());
        expect(sent, "PLAYLIST_SAVED", SAVED);
        // Reads the written file through PlaylistStore itself, so the check does not depend on the
        // static current playlist.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        assertEquals(dump(want), dump(store.getPlaylist(app)));
    }

    @Test
    public void cancelStopsALoadOrAnExpand() {
        setCurrent.accept(sample("mix"));
        // A saved file exists, so a failed load below comes from the cancel, not from a missing
        // file.
        run(job("SAVE", FILE));
        Playlist before = sample("other");
        // A load that ran would replace this playlist; the final assertSame shows that neither
        // cancelled job did.
        setCurrent.accept(before);

        expect(cancelled(job("LOAD", FILE)), "ERROR", CANCELLED_LOADING);
        Intent error = expect(cancelled(expand()), "ERROR", CANCELLED_EXPANDING);
        // The cancelled expand names the current playlist, "other", not the "mix" stored in the
        // file.
        assertEquals("other", error.getStringExtra(extra + "PLAYLIST_ID"));
        assertSame(before, current.get());
    }

    private static Playlist sample(String id) {
        // The title holds a double quote and non-ASCII letters, so the save and load round trip
        // also covers escaping and character encoding.
        Playlist p = new Playlist(id, "Mix \"één\"");
        p.description = "description";
        p.details = "details";
        p.metadata = "{\"bpm\": 128}";
        p.options = "options";
        p.tracks.add(new AudioItem("Old", "/music/old.mp3", "old track", "file"));
        return p;
    }

    private static String dump(Playlist p) {
        // Joins the compared fields with "|", one line per track, so two playlists match when
        // these strings are equal; a null field is written as "null".
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.details, p.metadata, p.options));
        for (AudioItem t : p.tracks) {
            s.append('\n').append(String.join("|", t.title, t.location, t.description, t.trackType));
        }
        return s.toString();
    }

    private Intent job(String action, String filename) {
        // An explicit intent: the context and manager class set its component, and the data URI is
        // null.
        Intent i = new Intent(prefix + "action." + action, null, app, manager);
        return filename == null ? i : i.putExtra(extra + "FILENAME", filename);
    }

    private Intent expand() {
        // Resource IDs of the four string arrays that expand reads. FILENAME names the file used
        // when SAVE_AFTER_EXPANDING is set.
        return job("EXPAND", FILE)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Handles the intent in a new manager; returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // create, handleIntent and destroy run on this thread, so every broadcast has been posted
        // by the time delivered idles the looper.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        return delivered();
    }

    /** Handles the intent in a manager that was sent CANCEL first. */
    private List<Intent> cancelled(Intent intent) {
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        // CANCEL reaches the manager through onStartCommand, with start id 1, after create and
        // before handleIntent runs the job.
        service.get().onStartCommand(job("CANCEL", null), 0, 1);
        service.handleIntent().destroy();
        return delivered();
    }

    private List<Intent> delivered() {
        // Runs the deliveries that LocalBroadcastManager posted to the main looper; until then
        // received stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Copy, then clear, so each call returns only the broadcasts sent since the previous one.
        List<Intent> sent = new ArrayList<>(received);
        received.clear();
        return sent;
    }

    /** The one broadcast sent, its status extra where it has one, and the stored status. */
    private Intent expect(List<Intent> sent, String broadcast, PlaylistStatus stored) {
        assertEquals(1, sent.size());
        Intent b = sent.get(0);
        assertEquals(prefix + "broadcast." + broadcast, b.getAction());
        // Only these two broadcasts are checked for a STATUS extra holding the status's name; the
        // others are checked through the stored status alone.
        if (broadcast.equals("ERROR") || broadcast.equals("PLAYLIST_NOT_LOADED")) {
            assertEquals(stored.name(), b.getStringExtra(extra + "STATUS"));
        }
        // Reads the stored status through the manager's own reader, with the application as
        // context.
        assertEquals(stored, status.apply(app));
        return b;
    }
}
