/*
 * Loads a stored playlist file, expands the loaded playlist from string-array resources and saves
 * it to a file, one queued intent at a time, chosen by the intent's action. Each step records a
 * status in a field and in private shared preferences, which the static readers query without
 * needing a service instance. Results go out as local broadcasts, and loads and expansions also
 * reach AudioService. Expand and save read the newest playlist from a static field, so a load or
 * setLoadedPlaylist must come first. A cancel intent is handled on arrival, flagging the running
 * loader and expander.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread while onStartCommand and onDestroy
 * run on the main thread, which is why the loader, expander, cancel flag and status fields are
 * volatile.
 */
public class Podcast11658_PlaylistManager extends IntentService {
	
	/**
	 * Preference key under which setStatus stores the status enum's name; readStatus maps that
	 * name back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = 
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager";
	/**
	 * Extras for the expand action naming string-array resource ids handed to the expander; each
	 * reads as 0 when the intent lacks it.
	 */
	private static final String EXTRA_KEY_FILES_RES_ID = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used by load, expand and save to name the playlist file, and echoed back in the saved,
	 * loaded, not-loaded and some error broadcasts.
	 */
	private static final String EXTRA_KEY_FILENAME = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less accepts a file of any age; when the extra is missing the load uses
	 * MAX_PLAYLIST_AGE.
	 */
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_PLAYLIST_ID = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status enum name on error and not-loaded broadcasts so receivers can tell which
	 * step ended and how.
	 */
	private static final String EXTRA_KEY_STATUS = 
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST =
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST =
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST =
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.ERROR";

	/**
	 * One day, used as the age limit only when a load intent has no max-age extra; newLoadIntent
	 * always sets 0, so its loads skip the age check.
	 */
	private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Action and broadcast strings all begin with the text getPrefix returns; the extra keys use a
	 * different prefix.
	 */
	private static final String ACTION_LOAD = 
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.CANCEL";
	
	/**
	 * Replaced by each load and save and kept after they finish, so onDestroy and a cancel act on
	 * the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
	 * helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// newest playlist.
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its current
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast11658_PlaylistManager() {
		// The name passed to super labels the IntentService worker thread.
		super("Podcast11658_PlaylistManager");
	}

	// LOAD ------------------------------------------------------------------
    
	static Intent newLoadIntent(final Context packageContext, 
			final String filename) {
		// Max age 0 means the loader's timestamp is never compared, so any saved copy loads as
		// FRESH.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Podcast11658_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		PlaylistStatus loadingStatus;
		Playlist playlist = null;
		// A new loader per call replaces the field, so a cancel arriving mid-load reaches this
		// instance.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Read before loading, so time spent on file I/O does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A failure records ERROR_LOADING here. A cancel leaves the status as LOADING, set
				// by the caller, which then decides between CANCELLED_LOADING and a not-loaded broadcast.
				if (playlistIo.isCancelled() || playlistIo.isFailed()) {
					if (!playlistIo.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With maxAge one day (86,400,000 ms) and a timestamp two hours old, age is
				// 7,200,000 and the playlist is FRESH; a timestamp later than now gives a negative
				// age, which is STALE unless maxAge is 0 or less.
				long age = now - playlistIo.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistIo.getPlaylist(this);
					loadingStatus = PlaylistStatus.FRESH;
					setStatus(loadingStatus);
					// AudioService gets the playlist here, before onHandleIntent stores it in the
					// static field and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// A stale file yields null, so the caller sends the not-loaded broadcast
					// carrying STALE.
					loadingStatus = PlaylistStatus.STALE;
					setStatus(loadingStatus);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one to keep NOT_FOUND distinct.
				loadingStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadingStatus);
			}
			catch (IOException e) {
				e.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadingStatus);
			}
		}
		return playlist;
	}
	
	// MISC STATIC METHODS --------------------------------------------------------
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
			statusValue = PlaylistStatus.valueOf(
					playlistPrefs.getString(STATUS_KEY, statusValue.name()));
		}
		return statusValue;
	}
	
	/**
	 * Matches the start of the action and broadcast strings, not the extra keys or the preferences
	 * name.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.";
	}
	
	/**
	 * Installs the playlist that later expand and save intents act on, without loading a file.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// SAVE ---------------------------
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Ensure filename not null or empty, playlist not null
		if (playlist == null || filename == null || "".equals(filename)) {
			// The error broadcast includes the filename only when it is not null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING is set before writing so onDestroy leaves the loader alone instead of marking
			// it cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing and replaces the field, as a load
			// does.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {	
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// SETTER METHODS --------------------------------------------------------
	
	private void setStatus(final PlaylistStatus value) {
		status = value;
		// Every change is written with commit, which stores it synchronously, so readStatus in
		// other components sees the new value once this returns.
		persistStatus(STATUS_KEY, status);
	}
	
	// PERSISTENCE METHODS --------------------------------------------------------
	
	private void persistStatus(final String key, final PlaylistStatus value) {
		SharedPreferences playlistPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEdit = playlistPrefs.edit();
			if (playlistPrefsEdit != null) {
				playlistPrefsEdit.putString(key, value.name());
				playlistPrefsEdit.commit();
			}
		}
	}
	
	// BROADCAST METHODS --------------------------------------------------------
	
	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers whether loading, expanding or saving failed or
		// was cancelled.
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// GETTER METHODS --------------------------------------------------------
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return statusValue == PlaylistStatus.LOADING || 
				statusValue == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return statusValue == PlaylistStatus.SAVING || 
				statusValue == PlaylistStatus.EXPANDING;
	}
	
	// OVERRIDDEN LIFECYCLE METHODS --------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Podcast11658_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// If we're saving, it's too late for cancellation. Let save finish.
		if (status != PlaylistStatus.SAVING) {
			// Only a running or pending loader is marked cancelled, by setting its state directly;
			// a finished one keeps its state.
			if (playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expansion.
		if (expander != null && (expander.isRunning() || 
				expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so status readers see it during the load and it remains
				// if the load is cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 
						MAX_PLAYLIST_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals outweighs the result; the expander checked is
					// whichever one an earlier expand left in the field.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
						else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call getLoadedPlaylist
							// get this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING
						// when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first so isExpanding and the combined checks report true
				// throughout.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					final int ftsResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					final int ttlsResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					final int dscsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);			
					final int trTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);			
					final String save_filename = intent.getStringExtra(
							EXTRA_KEY_FILENAME);
					// Only an empty filename turns saving off here; a null filename passes, and
					// with the flag set savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(save_filename) &&
							intent.getBooleanExtra(
							EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the loaded playlist's id and title, then
							// takes its author, image URL, category and link.
							expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.title);
							if (expander != null) {
								String[] ftsRes = resources.getStringArray(ftsResId);
								String[] ttlsRes = resources.getStringArray(ttlsResId);
								String[] dscsRes = resources.getStringArray(dscsResId);
								String[] trTypesRes = resources.getStringArray(trTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(ftsRes, ttlsRes,
										dscsRes, trTypesRes).build();
							}
						}
					}
					// A cancel during expansion outweighs any playlist the expander built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Transfer this to AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save
							// intent writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the stored status
							// moves on from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, save_filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If the static playlist is null or the filename is null or empty, savePlaylist
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
    
   	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// This runs on the main thread as the intent arrives, ahead of the queue, so it can reach
    	// a load or expand already in progress on the worker.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistIo != null) {
    			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
			// The cancel intent is still passed to super, and onHandleIntent takes no action for
			// it.
			stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
