/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so the static helpers such as isLoading can
 * report progress to other components. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests work from. A cancel intent is acted on in
 * onStartCommand, which sets the cancelled flag and cancels the active loader and expander before
 * passing the intent on.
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

public class Podcast15895_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getPackagePrefix exposes it to other classes;
	 * extras use EXTRA_PREFIX instead.
	 */
	private static final String ITEM_PREFIX = "com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.";
	// Extras use a prefix without the item name.
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.";
	private static final String ACTION_LOAD = ITEM_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ITEM_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ITEM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ITEM_PREFIX + "broadcast.ERROR";
	private static final String ACTION_EXPAND = ITEM_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ITEM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = ITEM_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ITEM_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ITEM_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
	 * intent without this extra gets one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast15895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null with status set to ERROR_LOADING, STALE or NOT_FOUND, or
	 * left at LOADING on cancel. The loader is kept in playlistStorage so onStartCommand and
	 * onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before load runs, so the age is measured from when the request started
				// rather than after the file was read.
				final long TIME_NOW = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					// A cancelled load is reported by the caller as CANCELLED_LOADING.
					if (playlistStorage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// With the default one-day limit of 86,400,000 ms, a file stamped two days
					// earlier has an age of 172,800,000 and is STALE. A negative age, from a
					// timestamp later than now, is also treated as stale.
					long ageMillisecs = TIME_NOW - playlistStorage.timestamp;
					if (maxAgeMillisecs > 0L
							&& (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREF_KEY_STATUS = "STATUS";
	/**
	 * Yields UNKNOWN when nothing has been stored yet. setStatus stores the enum's name(), which
	 * valueOf maps back; any other stored string would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
	 * followed by a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	public static String getPackagePrefix() {
		return ITEM_PREFIX;
	}
	/**
	 * Static, so it outlives each service instance. Successful loads and expands replace it;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private LocalBroadcastManager broadcastManager;

	public Podcast15895_PlaylistManager() {
		super("Podcast15895_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted: the loader is only marked cancelled while it is not
		// saving. The expander is cancelled whenever it is pending or running.
		if (PlaylistStatus.SAVING != status && null != playlistStorage
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A failed save
	 * also lands there after its stack trace is printed. Only success returns early with SAVED and
	 * a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStorage) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		writeStatusPref(PLAYLIST_MANAGER_PREF_KEY_STATUS, value);
	}
	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * The current status name travels with every error, letting receivers tell load, expand, save
	 * and cancel failures apart. Filename and playlist id are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent; 0 or less disables
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// Without a filename nothing is loaded; the error broadcast carries ERROR_LOADING
				// and no filename extra.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result. A cancel arriving after a successful
				// load still reports CANCELLED_LOADING, and currentPlaylist is left unchanged.
				if (cancelled
						|| (playlistStorage != null && playlistStorage.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever load or expand last succeeded; with no current
				// playlist it fails at once with ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// the null name and reports ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if (basePlaylist != null) {
					// The four string arrays supply the per-track file names, titles, descriptions
					// and types, and the playlist-level fields are copied from the base playlist.
					Resources resources = getResources();
					if (null != resources) {
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.title);
						if (playlistExpander != null) {
							String[] filenameList = resources.getStringArray(filesResId);
							String[] trackTitleList = resources.getStringArray(titlesResId);
							String[] trackDetailsList = resources.getStringArray(descriptionsResId);
							String[] trackTypeList = resources.getStringArray(trackTypesResId);
							playlistExpander.baseUrl = basePlaylist.baseUrl;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							expandedPlaylist = playlistExpander.expand(filenameList, trackTitleList,
									trackDetailsList, trackTypeList).build();
						}
					}
				}
				// The status comparison keeps the error from being broadcast twice when the
				// earlier cancelled branch has already sent it.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
					if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					return;
				}
				// Order on success is: status EXPANDED, AudioService notified, currentPlaylist
				// replaced and broadcast sent, then the optional save.
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					Playlist playlist = expandedPlaylist;
					AudioService.onPlaylistExpanded(playlist);
					if (null != expandedPlaylist) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// currentPlaylist stays null until a load or expand succeeds, so saving before
				// then ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a worker that is
	 * still busy. The intent is still handed to super and later reaches onHandleIntent, where the
	 * cancel branch does nothing. stopSelf leads on to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(null != playlistStorage) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
