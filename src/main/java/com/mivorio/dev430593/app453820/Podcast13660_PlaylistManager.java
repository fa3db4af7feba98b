/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in the app through local broadcasts. A static shared
 * playlist carries state between requests: a successful load or expand stores it there, and expand
 * and save read it, so they depend on an earlier load or on setSharedPlaylist. Each status change
 * goes to a volatile field and to private shared preferences, where readStatus and its helpers can
 * poll it. A cancel request is handled in onStartCommand on the main thread, which marks the
 * current loader and expander cancelled while the worker is still busy.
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

public class Podcast13660_PlaylistManager extends IntentService {
	
	/**
	 * Extras sent with each broadcast: LOADED carries filename and playlist id, NOT_LOADED carries
	 * status and filename, EXPANDED carries the id, SAVED the filename, and ERROR the status plus
	 * a filename or id when one is known.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager";
	private static final String KEY_PREFERENCE_STATUS = "STATUS";
	public static final String KEY_EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	public static final String KEY_EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	public static final String KEY_EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	
	public static final String KEY_EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	public static final String KEY_EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	public static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * When the extra is absent, onHandleIntent uses one day; a value of zero or less turns the age
	 * check off.
	 */
	public static final String KEY_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it outlives any one service instance; written by a successful load or expand and
	 * by setSharedPlaylist, and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; nothing in this class clears it, so it also applies to any later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	public Podcast13660_PlaylistManager() {
		super("Podcast13660_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so a load started from this intent skips the staleness check and
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13660_PlaylistManager.class);
		intent.putExtra(KEY_EXTRA_FILENAME, filename);
		intent.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IOException, and
	 * sets the matching status in each case except a plain cancel, which leaves LOADING in place
	 * for onHandleIntent to replace. For example, with maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String src, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader == null) {
				return null;
			}
			// Captured before load, so the time spent loading does not count toward the playlist's
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, src);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long ageMillis = now - loader.timestamp;
			// a max age of zero or less disables the staleness check
			if (maxAgeMillis > 0) {
				// A negative age, meaning a timestamp later than now, counts as stale as well.
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Rejects a null or empty filename or playlist with ERROR_SAVING. The loader field is replaced
	 * by one wrapping the playlist, and because status is SAVING, onDestroy will not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		try {
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra is whatever status the caller set just before, so setStatus must run before
	 * this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(KEY_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String localSrc = intent.getStringExtra(KEY_EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (localSrc == null || "".equals(localSrc)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(localSrc, null);
				return;
			}
			Playlist playlist = loadPlaylist(localSrc, maxAgeMillis);
			// Cancellation is checked after the load whatever its result, so a cancel that arrived
			// mid-load reports CANCELLED_LOADING even if a playlist came back, and the shared
			// playlist is not replaced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(localSrc, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can fetch it through
					// getSharedPlaylist.
					Podcast13660_PlaylistManager.sharedPlaylist = playlist;
					broadcastIntent.putExtra(KEY_EXTRA_FILENAME, localSrc);
					broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Reached after STALE, NOT_FOUND or ERROR_LOADING.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers tell the three failure kinds apart by this status name.
			broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(KEY_EXTRA_FILENAME, localSrc);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is stored first, so isExpanding and the other helpers report it during the
			// whole expand.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Podcast13660_PlaylistManager.sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expanded = null;
			// All four array IDs must be supplied: 0 is not a valid resource ID for
			// getStringArray.
			final int files_res_id = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int type_res_id = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
			final String localSrc = intent.getStringExtra(KEY_EXTRA_FILENAME);
			// Saving needs both the flag and a filename that is not the empty string; a null
			// filename passes this test and then savePlaylist reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(localSrc) && intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field before expand runs, so a cancel arriving on the main
					// thread can reach it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descriptions_res_id);
						String[] types = res.getStringArray(type_res_id);
						// Copied so that expanding keeps the shuffle and repeat modes and the
						// playlist's details.
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expanded = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during expand discards the result, and the shared playlist keeps its
			// unexpanded version.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// On success, AudioService is told first, then the shared playlist is replaced and
			// EXPANDED is broadcast.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expanded);
			if (expanded != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Podcast13660_PlaylistManager.sharedPlaylist = expanded;
				broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Saves the expanded playlist directly, so status goes EXPANDED, then SAVING, then
			// SAVED or ERROR_SAVING, and a SAVED broadcast follows the EXPANDED one.
			if (saveAfterExpanding)  {
				savePlaylist(expanded, localSrc);
				return;
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before the null checks in savePlaylist, so isSavingOrExpanding
			// reports true for the whole save.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Podcast13660_PlaylistManager.sharedPlaylist;
			final String localSrc = intent.getStringExtra(KEY_EXTRA_FILENAME);
			savePlaylist(playlist, localSrc);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation is handled here, before the intent reaches the worker queue
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag, the loader state and the expander are all marked before stopSelf, and
				// super.onStartCommand still queues this intent.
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
	 * The field serves this instance, and the preference serves other components; commit writes
	 * synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_PREFERENCE_STATUS, newStatus);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Matches the start of the action and broadcast strings but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.";
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_PREFERENCE_STATUS)) {
			returnVal = PlaylistStatus.valueOf(prefs.getString(KEY_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
