/*
 * Loads, expands and saves a playlist as an IntentService, handling one intent at a time on a
 * worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can report progress to other components.
 * Results go out as local broadcasts carrying the filename, playlist id or status. The shared
 * static currentPlaylist is replaced on a successful load or expand and is the input to EXPAND and
 * SAVE. A CANCEL intent is acted on in onStartCommand on the main thread: it flags the instance
 * and cancels any active loader or expander.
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

public class Podcast13659_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, so one of them needs
	 * a prior successful load or a setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager";
	private static final String STATUS_PREFERENCE_NAME = "STATUS";
	/**
	 * Mirrors the last value stored by setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent; LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Podcast13659_PlaylistManager() {
		super("Podcast13659_PlaylistManager");
	}

	/**
	 * Every ACTION_ and BROADCAST_ name starts with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; stored text always comes from value.name()
	 * in storeStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE_NAME)) {
				String statusText = preferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}

	/**
	 * A null or empty filename makes the LOAD handler report ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than a live instance, so it reflects the last setStatus of
	 * any service run.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus mgrStatus = readStatus(cw);
		return mgrStatus == PlaylistStatus.LOADING || mgrStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus mgrStatus = readStatus(cw);
		return mgrStatus == PlaylistStatus.SAVING || mgrStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, the loader holds the playlist being written and is left alone; an expander is
	 * cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked after loading and wins over a loaded playlist, which
					// is then discarded; a cancelled expander from an earlier EXPAND on this
					// instance also counts.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlistFilename, playlist);
					} else {
						broadcastPlaylistNotLoaded(playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistIdentity = null;
				// A local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist in the middle of expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistIdentity = playlist.id;
					Playlist expandedPlaylist = null;
					// The four array ids default to 0, so the caller must supply all of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandWithName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// An empty name disables saving; a null name passes here, but savePlaylist
					// then rejects it and reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandWithName)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources;
						if (playlist != null && (resources = getResources()) != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; the header fields are copied from the source
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentity);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastPlaylistExpanded then makes the
						// expanded playlist current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// Saving runs in the same intent after the EXPANDED broadcast, moving
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, saveAfterExpandWithName);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}
				// Reached when there was no current playlist or expansion yielded null; the error
				// carries ERROR_EXPANDING and the id when one is known.
				broadcastError(null, playlistIdentity);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, playlistFilename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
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
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds this instance's broadcasts; the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus(STATUS_PREFERENCE_NAME, value);
	}

	private void storeStatus(String preferenceName, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String statusText = value.name();
				editor.putString(preferenceName, statusText);
				// commit writes synchronously, so a receiver that calls readStatus after the
				// following broadcast sees this value.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of loading. Example: maxAge
				// 86,400,000 ms (one day) and a timestamp two days old give an age of about
				// 172,800,000, which is over maxAge, so the status is STALE and null is returned;
				// a timestamp in the future (negative age) is also STALE, and maxAge 0 skips the
				// check.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load notifies AudioService; currentPlaylist itself is set
						// later in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the field, so a CANCEL during the save marks
	 * this loader; every path except a successful save falls through to ERROR_SAVING and an error
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Takes the status from the field, so callers set it first; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistIdentity) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistIdentity != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentity);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String playlistFilename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist get the loaded one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, as in broadcastPlaylistLoaded.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
