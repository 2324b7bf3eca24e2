/*
 * Loads a playlist from a cache file, expands the loaded playlist with tracks taken from
 * string-array resources, and saves it back to a file, reporting each outcome as a local
 * broadcast. Requests are queued and handled one at a time on the IntentService worker thread in
 * onHandleIntent, while a CANCEL request is caught earlier in onStartCommand on the main thread,
 * which sets a volatile flag and cancels the current loader or expander. The static loadedPlaylist
 * carries the result of a LOAD or EXPAND into later EXPAND and SAVE requests. Every status change
 * is also written to private shared preferences, so the static helpers can report progress to
 * components that hold no reference to the service.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audioplayer_1595514218_4205fe72ad_PlaylistManager extends IntentService {
	
	// Static constants
	private static final String ACTION_PREFIX = "com.example.animemusic.djremixtiktokterbaru.Audioplayer_1595514218_4205fe72ad.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, separate from the action and broadcast names built from
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.example.animemusic.djremixtiktokterbaru.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // includes SAVING & LOADING errors
	
	/**
	 * The regex drops the final dot of ACTION_PREFIX, so the preferences file is named after the
	 * prefix without its trailing separator.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
	private static final String PREF_STATUS = "STATUS";
	
	// Fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives a single service instance: an IntentService stops once its queue is
	 * empty, and a later EXPAND or SAVE handled by a new instance still finds the playlist here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1595514218_4205fe72ad_PlaylistManager() {
		super("Audioplayer_1595514218_4205fe72ad_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize fields
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A read or write in progress is cancelled unless the status is SAVING, so destroying the
		// service never cuts off a save; a pending or running expansion is always cancelled.
		if (this.status != PlaylistStatus.SAVING // Don't cancel while saving
				&& this.loader != null
				&& (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the cache may be at most 86,400,000 ms (24 hours) old;
				// createLoadIntent passes 0, which accepts a cache of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three flags turns the result into CANCELLED_LOADING, even when a playlist
					// was read.
					if (!(cancelled || (loader !=null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())
					)
					) {
						if (playlist != null) {
							
							// Besides broadcasting, this stores the playlist in loadedPlaylist for
							// later EXPAND and SAVE requests.
							sendLoadedBroadcast(filename, playlist);
						} else {
							// missing, stale or invalid cache file
							sendNotLoadedBroadcast(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// The static field is copied once so the whole expansion works on one playlist
				// even if another component replaces loadedPlaylist meanwhile.
				final Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a non-empty filename; a
					// missing filename passes this test but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled is set by an earlier CANCEL intent on this instance; this path
					// sends its own error, and the !cancelled test further down keeps it from
					// sending a second.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// Initialize expander
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (this.expander != null) {
								// Get the arrays
								final String files[] = resources.getStringArray(filesId);
								final String titles[] = resources.getStringArray(titlesId);
								final String descriptions[] = resources.getStringArray(descriptionsId);
								final String types[] = resources.getStringArray(typesId);
								
								// Carry the playlist's properties over to the expander
								this.expander.options = playlist.options;
								this.expander.metadata = playlist.metadata;
								this.expander.description = playlist.description;
								this.expander.details = playlist.details;
								
								// Expand the playlist
								expandedPlaylist = this.expander
												.addTracks(files, titles, descriptions, types)
												.build();
							}
						}
					} else {
						// No loaded playlist
						expandedPlaylist = null;
					}
					// A cancelled expander takes precedence over any built playlist; on success
					// AudioService is told first, then the broadcast replaces loadedPlaylist, and
					// only then is the optional save run.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendExpandedBroadcast(playlistId, expandedPlaylist);
						
						if (saveAfterExpanding) {
							// auto save after expanding
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					
				} else {
					// With no loaded playlist there is neither an id nor a filename to report, so
					// the error carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always writes the static loadedPlaylist, the latest loaded or expanded one;
				// savePlaylist sets SAVING again itself because it is also reached from EXPAND.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so cancellation takes
				// effect while the worker is still busy with an earlier request; the flag stays
				// set for the life of this instance.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Attempt to load a {@link Playlist} from a cached file.
	 * @param filename The name of the file to load from.
	 * @return The Playlist if loaded, null if the cached file is not found, invalid or too old for the maxAgeMilliSecs specified.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			try {
				// The time is taken before the read starts, so age counts from the request.
				// Example: timestamp 1,000, now 90,000,000, limit 86,400,000 gives age 89,999,000,
				// which is over the limit, so the result is STALE.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled read skips both branches and returns null, leaving the status at
				// LOADING; a failed read sets ERROR_LOADING below.
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					final long age = now - this.loader.timestamp;
					if (maxAgeMilliSecs > 0		// if 0, load the cache regardless of how old it is
							&& (age < 0			// future timestamp is bad
								|| age > maxAgeMilliSecs)) {
						// STALE returns null, which the caller reports as a not-loaded broadcast
						// carrying this status.
						setStatus(PlaylistStatus.STALE);
					} else {
						// A cancelled read skips this and returns null without changing status,
						// leaving LOADING; a failed one sets ERROR_LOADING below.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// Cache file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Attempt to save a {@link Playlist} to a file.
	 * @param playlist The {@link Playlist} to save.
	 * @param filename The name of the file to save into.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING
		// with an error broadcast.
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING); // i.e. *requesting* to save (this may fail)
					
			// The loader field is replaced here, and onDestroy checks the SAVING status so it
			// leaves this write running.
			this.loader = new Playlist.PlaylistStore(playlist); // copy playlist into the loader
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				// SAVED is set only after save returns without an IOException; any thrown
				// exception falls through to the failure path.
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Continue to FAILED below
			}
		}
		
		// Fall through to failed save
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	// Broadcasts
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// IntentFilter matching needs every category of the intent to be in the filter, so
		// receivers must list CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void sendLoadedBroadcast(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so a receiver that calls getLoadedPlaylist on
			// this broadcast finds it.
			loadedPlaylist = playlist; // keep the loaded Playlist to allow for expanding
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendNotLoadedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendExpandedBroadcast(final String playlistId, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist; // keep the expanded Playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Error broadcast sent back.
	 * Note: filename and playlistId are optional.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this name identifies which error or cancellation
		// occurred.
		intent.putExtra(EXTRA_STATUS, this.status.name()); // used to get the error status
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static accessors let other components read or replace the shared playlist without a service
	 * instance.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * The status comes from preferences, not from a running instance, so it returns UNKNOWN until
	 * a status has been stored and otherwise the last value written, even by an earlier instance.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			playlistManagerStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistManagerStatus;
	}

	/**
	 * Memory and preferences are updated together so instance checks and the static readers agree.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		storeStatus(PREF_STATUS, playlistStatus);
	}

	private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * These checks read the persisted status, so callers can test progress without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistManagerStatus = readStatus(contextWrapper);
		return (playlistManagerStatus == PlaylistStatus.LOADING
					|| playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistManagerStatus = readStatus(contextWrapper);
		return (playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistManagerStatus = readStatus(contextWrapper);
		return (playlistManagerStatus == PlaylistStatus.SAVING
					|| playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * The intent names this class explicitly, and the maximum age of 0 accepts the cache however
	 * old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
							ACTION_LOAD,
							null,
							context,
							Audioplayer_1595514218_4205fe72ad_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load cache
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


}
