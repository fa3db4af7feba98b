/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a PlaylistStatus is kept both in a volatile
 * field and in SharedPreferences under the key "STATUS". Cancel requests are caught in
 * onStartCommand, which runs on the main thread before the intent is queued, so they can mark the
 * active loader or expander while another request is still running. The most recent loaded or
 * expanded playlist sits in a static field that expand and save read, so those two actions depend
 * on an earlier successful load or a call to setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling playlist actions on different threads
 *
 */
public class Podcast18261_PlaylistManager extends IntentService {
	/**
	 * Shared root of the action names and broadcast names, and also the name of the
	 * SharedPreferences file that getStatus and saveStatus use.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * Extras use a separate root without the Podcast18261 segment, so senders and receivers must
	 * use these constants rather than build the keys themselves.
	 */
	private static final String EXTRA_PARAM_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.extra";

	public static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PREFIX + ".FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_PREFIX + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + ".PLAYLIST_ID";

	/**
	 * Resource ids of four string arrays that the expand action reads; a missing extra comes
	 * through as 0.
	 */
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent carries no max-age extra. createLoadIntent passes 0 instead,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancelled flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is reachable from the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast18261_PlaylistManager() {
		super("Podcast18261_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18261_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure. Status becomes STALE, NOT_FOUND or ERROR_LOADING, except when
	 * the loader reports cancelled, where status is left as is.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader is stored in the field before loading starts, so a cancel arriving mid-load
		// can reach it.
		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage == null) {
			return null;
		} else {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);

				if (playlistStorage.isCancelled()) {
					return null;
				} else if (!playlistStorage.isFailed()) {
					// With the default max age of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives age > max and STALE. A timestamp in the future gives a negative age,
					// which is also STALE.
					long age = now - playlistStorage.timestamp;

					// a non-positive max age means the stored playlist never expires
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist loadedPlaylist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent sets currentPlaylist
					// and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				// Other I/O errors fall through to ERROR_LOADING, as does a loader that reports
				// failure without throwing.
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, or UNKNOWN if
	 * none was stored. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * The trailing dot lets callers match action and broadcast strings by prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
	 * broadcast. Success goes SAVING, then SAVED, then the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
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

	/**
	 * Updates both copies so the broadcasts, which read the field, and the static helpers, which
	 * read preferences, agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast18261_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so the new status is on disk before the next step or broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast18261_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled unless the status is SAVING, so a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
				(playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// An intent without this extra gets the one-day default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence, so a playlist
					// that loaded before the cancel is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// This broadcast carries the status that loadPlaylist left, such as STALE
						// or NOT_FOUND.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast18261_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_STATUS, status.name());
							broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast18261_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
							broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expansion works on one
				// playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					Playlist expanded = null;
					final int filesResId = intent.getIntExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME);
					// Saving needs both the flag and a filename other than "". A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					// The cancelled flag stays true for the rest of this instance's life, so
					// expand or load requests queued after a cancel are reported as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before the lengthy expand, so
							// onStartCommand or onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Four parallel string arrays taken from the resource ids in the
								// intent; Playlist.PlaylistExpander combines them into tracks.
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the source playlist, so the expanded
								// playlist keeps its author, description and URLs.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.baseUrl = playlist.baseUrl;
								expander.imageUrl = playlist.imageUrl;

								expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}

					}

					// A cancel during expansion wins over a result that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast18261_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(Podcast18261_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Podcast18261_PlaylistManager.EXTRA_PARAM_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
