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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread.
 * <p>
 * Progress is reported through local broadcasts, and the current status is
 * kept in shared preferences so that other components can query it.
 */
public class Podcast11663_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.ERROR";

	public static final String PREFS_FILE_NAME = "com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Prefix for keys belonging to this service
	public static String getKeyPrefix() {
		return PREFS_FILE_NAME + ".";
	}

	// The current playlist, shared with the rest of the app
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onDestroy and onStartCommand read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The status object
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Create an intent to load a playlist.
	 * @param context The calling context
	 * @param filename The filename
	 * @return The intent that will be used to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends this to the service, and the action picks the branch in
		// onHandleIntent. Without the zero max age added below, onHandleIntent would default to 24
		// hours.
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast11663_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 Means will never be considered stale
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when it loaded and is within maxAge. A failed load returns null
	 * with ERROR_LOADING; a cancelled one returns null and onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load the playlist from the given file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Read before loading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Nothing to return if the loader was cancelled or failed
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: now 1,000,000 and timestamp 400,000 give 600,000 ms, which is fresh under
			// the 86,400,000 default. A negative age, with the timestamp ahead of the clock,
			// counts as stale unless maxAge <= 0.
			long stale = now - loader.timestamp;
			if (maxAge <= 0 || (stale >= 0 && stale <= maxAge)) {
				// Not stale; return it
				Playlist existingPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(existingPlaylist);
				return existingPlaylist;
			} else {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the status that setStatus stores, so any component can query it without the service
	 * running. Returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
				context.getSharedPreferences(Podcast11663_PlaylistManager.PREFS_FILE_NAME,
						Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing. The loader
	 * field is replaced so that a cancel intent reaches this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Saving failed: set the error status and broadcast an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Keep the status in memory and in the preferences, where other components can read it
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send the filename
		intent.putExtra(EXTRA_FILENAME, filename);

		// Local broadcast, only received within this app
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				prefEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status field, so callers set the status first.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send the status
		intent.putExtra(EXTRA_STATUS, status.name());

		// Send the filename, if available
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		// Send the playlist id, if available
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Local broadcast, only received within this app
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Podcast11663_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Podcast11663_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast in onHandleIntent depends on it, and onCreate runs
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING, so a save runs to the end. The expander is cancelled
	 * in every state.
	 */
	@Override
	public void onDestroy() {
		// Do not cancel a save in progress

		if (status != PlaylistStatus.SAVING) {
			// Cancel the Loader in progress
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the Expander task
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time, in order, on the worker thread. LOAD, EXPAND and SAVE
		// sent together therefore run in that order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to 24 hours
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel can arrive on the main thread during the load. It overrides any result,
				// loaded or not.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent notOk = new Intent();
					notOk.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notOk.addCategory(Intent.CATEGORY_DEFAULT);
					// Send the status and the filename
					notOk.putExtra(EXTRA_STATUS, status.name());
					notOk.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notOk);
					return;
				}

				Intent ok = new Intent();
				ok.setAction(BROADCAST_PLAYLIST_LOADED);
				ok.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers calling getCurrentPlaylist get this
				// playlist.
				currentPlaylist = playlist;
				// Send the filename and playlist id
				ok.putExtra(EXTRA_FILENAME, filename);
				ok.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(ok);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Execute the expansion only if there's a Playlist to expand
				Playlist playlist = null;
				Playlist expandedPlaylist = currentPlaylist; // This Playlist is captured locally prior to being set below
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				// Missing extras become 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save after expanding only if asked to and a filename is given
				boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, expandedPlaylist.id);
					return;
				} else if (expandedPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesArrayId);
							String[] titles = r.getStringArray(titlesArrayId);
							String[] descriptions = r.getStringArray(descriptionsArrayId);
							String[] types = r.getStringArray(typesArrayId);
							expander.description = expandedPlaylist.description;
							expander.author = expandedPlaylist.author;
							expander.link = expandedPlaylist.link;
							expander.imageUrl = expandedPlaylist.imageUrl;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// A cancel during expansion overrides whatever expand returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, expandedPlaylist.id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Let the audio service know about the playlist
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, expandedPlaylist.id);
					return;
				}

				if (playlist != null) {
					Intent ok = new Intent();
					ok.setAction(BROADCAST_PLAYLIST_EXPANDED);
					ok.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers are told.
					currentPlaylist = playlist;
					// Send the playlist id
					ok.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(ok);
				}

				if (saveAfter) {
					// Runs in the same intent, so the status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, so queue this after a LOAD or EXPAND.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
