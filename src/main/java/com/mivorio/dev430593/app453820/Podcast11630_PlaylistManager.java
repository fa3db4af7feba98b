/*
 * Runs playlist loading, expansion and saving one request at a time on a worker thread, recording
 * each stage as a PlaylistStatus in shared preferences and reporting each result through local
 * broadcasts. A request is an intent whose action is the action prefix followed by LOAD, EXPAND,
 * SAVE or CANCEL, and onHandleIntent dispatches on it. A successful load or expansion is stored in
 * a static field shared with callers through getCurrentPlaylist and setCurrentPlaylist. EXPAND and
 * SAVE both work on that field, so a playlist must be loaded or set before them. CANCEL is caught
 * in onStartCommand, which flags the running loader or expander, and the static helpers read the
 * saved status so other components can check progress.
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

import com.mivorio.dev430593.app453820.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app453820.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11630_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and callers: LOAD success, EXPAND success and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the operation in progress on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent; read after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Podcast11630_PlaylistManager() {
		super("Podcast11630_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a copy of any age, whereas an intent without
	 * this extra gets a one-day limit. The action string equals getActionPrefix() + "action.LOAD".
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.action.LOAD", null, context, Podcast11630_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Method used by onHandleIntent to load a copy of the playlist from the
	 * given file.
	 * 
	 * If maxAgeMillisecs is positive and the age of the loaded copy is greater
	 * than maxAgeMillisecs (or its timestamp lies in the future), the status is
	 * set to STALE and no playlist is returned.
	 * 
	 * @param playlistUrl
	 *            The file the playlist is loaded from.
	 * @param maxAgeMillisecs
	 *            The maximum age in milliseconds of the loaded copy. Specify
	 *            <= 0 to accept a copy of any age.
	 * @return The populated Playlist, or null if it cannot be loaded.
	 */
	private Playlist loadPlaylist(final String playlistUrl, final long maxAgeMillisecs) {
		Playlist ret = null;
		// Replacing the field on each call lets a cancel request reach the loader that is
		// currently running.
		loader = new PlaylistLoader();
		if (loader == null) {
			return ret;
		}

		try {
			// The time is taken before loading starts. For example, with loader.timestamp 1000,
			// now 5000 and a maximum of 3000, the age is 4000, so the status becomes STALE and
			// null is returned.
			final long timestamp = System.currentTimeMillis();
			loader.load(this, playlistUrl);
			// On cancellation, null is returned and the status set by the caller is left
			// unchanged. A reported error sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.isFailed()) {
				final long age = timestamp - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = loader.getPlaylist(this);
					// FRESH is stored before AudioService is told about the new playlist.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * Reads the same preferences file and "STATUS" key that saveStatusToPrefs writes, so the
	 * status can be read without a running service. It returns UNKNOWN when the key is absent, and
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Every action and broadcast name is built on this prefix; for example, the load action is the
	 * prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast that
	 * carries the filename, which may be null. Otherwise the loader field is replaced by one that
	 * wraps the playlist, and onDestroy leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Attempt to save the playlist.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change is also written with commit(), which writes synchronously, so the static
	 * readers see it immediately.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered in this process.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Callers set the error status first, so the STATUS extra tells receivers which failure
	 * occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers check the saved status rather than the instance field, so any context can call
	 * them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// All broadcast methods use this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure that long-running loading and expanding operations are stopped
		// before we die.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Cancellation is done by setting the loader's state field directly.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Processing playlist load request?

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is saved before the extras are read, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
				// When the intent has no max-age extra, a one-day limit applies.
				final long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Was the operation cancelled (cancel request or
					// onDestroy())? Then save current cancelled status and
					// abort.

					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// The playlist loaded successfully.
					} else if (playlist != null) {
						if ((playlist != null)) {
							currentPlaylist = playlist;
							// Broadcast loaded playlist.
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra(
									"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Could not load playlist.
					} else {
						// Broadcast app-specific that playlist was not loaded.
						final Intent broadcast = new Intent();
						// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING; for a stale copy, receivers get STALE with the
						// filename.
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				// Process playlist expansion request.
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPANDING is saved first, so isExpanding reports true while the arrays are read
				// and expanded.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				// Nothing to expand without a current playlist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = (playlist != null) ? playlist.id : null;
				// Each resource id falls back to 0 when its extra is absent, and 0 is not a valid
				// resource id, so callers must supply all four ids or getStringArray throws
				// Resources.NotFoundException.
				final int filesId = intent
						.getIntExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesId = intent
						.getIntExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsId = intent
						.getIntExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesId = intent
						.getIntExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
				// A save needs a non-empty filename and the flag set to true; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				Playlist ret = null;

				// Was the operation cancelled? Then save current cancelled
				// status.

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null) ? playlist.id : null);
					return;
					// Start the expanding process.
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before expand runs so that a cancel
						// can reach it mid-run; the author, category, description and image come
						// from the current playlist.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileRes = res.getStringArray(filesId);
							String[] titleRes = res.getStringArray(titlesId);
							String[] descriptionRes = res
									.getStringArray(descriptionsId);
							String[] trackTypeRes = res
									.getStringArray(trackTypesId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four resource arrays are passed in as parallel inputs, and
							// build() returns the new Playlist.
							ret = expander.expand(fileRes, titleRes, descriptionRes,
									trackTypeRes).build();
						}
					}
				}

				// Was the expansion cancelled (cancel request or
				// onDestroy())? Then save current cancelled status and abort.

				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (ret != null) {
					// Save the newly-expanded playlist as the current playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(ret);
					if (ret != null) {
						currentPlaylist = ret;
						// Broadcast expanded playlist.
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID",
								ret.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Save a copy of the expanded playlist if requested.
					if (saveAfterExpanding) {
						// The save runs on the same worker thread, and its SAVING and then SAVED
						// or ERROR_SAVING overwrite EXPANDED in the preferences.
						savePlaylist(ret, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
				// This saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
