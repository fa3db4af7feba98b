/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Each request moves a PlaylistStatus
 * that is kept both in a field and in private SharedPreferences, so static helpers can query
 * progress from any ContextWrapper without a service instance. The playlist last loaded or
 * expanded sits in a static field that the expand and save actions read as their input, so a load
 * or expand must come before them. Cancel requests act at once in onStartCommand, outside the
 * worker queue, by flagging and stopping the active loader or expander.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30879_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.ERROR";

	/**
	 * Every action and broadcast name above starts with this string; the extra keys below use a
	 * different prefix and do not.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; it is set only by the loaded and expanded
	 * broadcasts, just before they are sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is already running instead of waiting behind it. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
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

	@Override
	public void onDestroy() {
		// A save also runs through the loader field, so while the status is SAVING the loader is
		// left alone and the write is not cut off.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads the persisted status, defaulting to UNKNOWN when nothing was stored yet; the stored
	 * text is parsed with valueOf, so it must be a PlaylistStatus constant name as written by
	 * storeStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			String statusString = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusString);
		}
		return s;
	}

	/**
	 * Updates the field used by later broadcasts and persists the same value so getStatus in other
	 * components sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save of the result.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Podcast30879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
		// intent accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MS, (long)0);
		return intent;
	}

	public Podcast30879_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast30879_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a cancelled load reports CANCELLED_LOADING
			// even if loadPlaylist returned a playlist.
			if (cancelled
				|| (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// loadPlaylist has already set the reason (STALE, NOT_FOUND, ERROR_LOADING), and
				// the not-loaded broadcast carries it as the status extra.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expand source is whatever playlist the last load or expand left in the static
			// field.
			final Playlist fromPlaylist = currentPlaylist;
			String playlistId = "";
			if (fromPlaylist != null) {
				playlistId = fromPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist toPlaylist = null;
			// The four array resource ids default to 0 when the extra is missing, so callers must
			// supply all of them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename gives null, which is not "", so save can still be true;
			// savePlaylist then rejects the null name and reports ERROR_SAVING.
			boolean save = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// a cancelled request ends here
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fromPlaylist.id);
				return;
			} else if (fromPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so a cancel arriving on the main thread
					// can reach it; the source playlist's metadata is copied across before expand
					// runs.
					expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.author = fromPlaylist.author;
						expander.description = fromPlaylist.description;
						expander.imageUrl = fromPlaylist.imageUrl;
						expander.category = fromPlaylist.category;
						toPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (toPlaylist != null) {
				// Order matters: the expanded broadcast sets currentPlaylist to the result before
				// the optional save, so later save requests act on the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(toPlaylist);
				broadcastPlaylistExpanded(toPlaylist);
				if (save) {
					savePlaylist(toPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Loads the saved playlist and judges its age against the time captured before reading. A
	 * cancelled load returns null without changing the status, while a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before then, age
				// is 90,000,000, which exceeds the limit, so the playlist is reported STALE. A
				// timestamp later than then gives a negative age and is treated as stale too.
				long age = then - loader.timestamp;
				// a max age of zero or less means the saved playlist never goes stale
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Null or empty inputs fail before the status becomes SAVING; otherwise the playlist is
	 * wrapped in a new loader that writes it, and the loader field is replaced so onDestroy leaves
	 * the save running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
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
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Local broadcasts stay inside the app process. Every intent here adds the default category,
	 * and filter matching requires each intent category to be in the filter, so receivers must
	 * register with that category.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra tells receivers which step failed or was cancelled; the filename and
	 * playlist id are added only when known, so a receiver must allow for either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
