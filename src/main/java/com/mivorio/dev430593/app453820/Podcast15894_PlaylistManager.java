/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. onStartCommand handles a cancel request at once on the
 * main thread, while onHandleIntent does the queued work. Each status change is written both to a
 * volatile field and to SharedPreferences, so other components can poll it through readStatus and
 * the isLoadingOrExpanding-style helpers. A static currentPlaylist links the actions: a load
 * stores it, an expand reads and replaces it, and a save writes it to a file.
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

public class Podcast15894_PlaylistManager extends IntentService {

	/**
	 * Namespace for the action and broadcast names and the preferences file; getPrefix exposes it.
	 * The extra keys use the separate EXTRA_PREFIX below.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.";

	// Intent extra keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used when a load intent carries no max-age extra;
	 * newLoadIntent always sends 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24
																				// hours

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	// Data actions
	static private final String ACTION_LOAD = PREFIX + "action.LOAD";
	static private final String ACTION_SAVE = PREFIX + "action.SAVE";
	static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Local broadcast actions and categories
	static private final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue drains.
	 * The next LOAD, EXPAND or SAVE request still finds it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	volatile private Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request in onStartCommand and never cleared, so every later request
	 * handled by this instance counts as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String SHARED_PREFS_KEY = "com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager";

	public Podcast15894_PlaylistManager() {
		super("Podcast15894_PlaylistManager");
	}

	/**
	 * Make an Intent to load a playlist of any age
	 * 
	 * @return Intent containing details necessary to load a playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast15894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from local storage
	 * 
	 * @param maxAgeMillisecs
	 *            Maximum allowable age (in milliseconds); zero or less
	 *            accepts a playlist of any age.
	 * @return Playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// request began.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A cancelled or failed open returns null. A failed one stores ERROR_LOADING; a
				// cancelled one leaves the status the caller set (LOADING).
				if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
					long lastModifiedMillisecs = playlistIo.timestamp;
					long ageMillisecs = now - lastModifiedMillisecs;
					// Example: with the 24 h default and a file written 25 h ago, the age is
					// 90,000,000 > 86,400,000, so the result is STALE. A negative age means the
					// timestamp lies in the future; that is also treated as stale. In both cases
					// the method returns null.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, before the caller
						// sends its LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistIo.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which the NOT_LOADED broadcast
				// carries, so receivers can tell it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. A stored value is passed to valueOf, so it
		// must be the name of a PlaylistStatus constant.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(sharedPreferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	/**
	 * @return static prefix (namespace)
	 */
	static public String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast naming the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so one ERROR action covers loading, saving,
		// expanding and cancel failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off mid-write. Only a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistIo != null
				&& (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see work in
				// progress at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel request may arrive on the main thread while loadPlaylist runs. That
					// is why the flags are checked after it returns, and why a cancelled load
					// reports CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled
							|| (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
					} else {
						// loadPlaylist returns null on STALE, NOT_FOUND or ERROR_LOADING. The
						// stored status in the broadcast tells which.
						if (playlist == null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(
									EXTRA_STATUS, status.name());
							loadedIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								loadedIntent.putExtra(
										EXTRA_FILENAME,
										filename);
								loadedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				Playlist origPlaylist = currentPlaylist;
				// Expanding works on the playlist from an earlier load or expand; without one it
				// fails at once.
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = origPlaylist.id;
				// A missing resource id stays 0 and is passed as is to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is false for an empty filename. A missing filename still passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, origPlaylist.id);
				} else {
					// Build the expanded playlist from the string array
					// resources named in the intent
					if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								String[] filesArray = res
										.getStringArray(filesResId);
								String[] titlesArray = res
										.getStringArray(titlesResId);
								String[] descriptionsArray = res
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = res
										.getStringArray(trackTypesResId);

								// Only these header fields are copied from the original playlist;
								// the tracks come from the four string arrays.
								expander.author = origPlaylist.author;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.description = origPlaylist.description;
								expander.link = origPlaylist.link;
								playlist = expander.expand(filesArray,
										titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}
				}
				// The cancel flag may be set during expand. The status check stops a second cancel
				// broadcast when the branch above has already sent one.
				if (cancelled || (expander != null && expander.isCancelled())) {
					if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original as current, so a
							// following SAVE request writes the expanded version.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// Saving happens after the EXPANDED broadcast. Its status changes and its
						// SAVED or error broadcast follow that broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, so pollers see it even before
				// the arguments are checked.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel must act at once, but onHandleIntent runs requests one at a time and the
			// current one would block it. So it is handled here on the main thread: flags are set
			// for the worker to see, then the service is stopped.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The super call queues every intent, including a cancel, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
