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
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Each status change is also written to shared preferences so that other components can
 * query it through the static helpers.
 */
public class Podcast11628_PlaylistManager extends IntentService {

	private volatile Playlist.PlaylistLoader playlistFile; // created on worker thread, cancelled from main thread
	private volatile Playlist.PlaylistExpander expander;  // created on worker thread, cancelled from main thread
	/**
	 * Set only on the main thread, by a cancel intent, and never cleared afterwards. Any later
	 * load or expand on this instance is then reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every service instance and by callers. It is replaced after each
	 * successful load or expand, and it is the playlist that ACTION_SAVE writes.
	 */
	private static Playlist loadedPlaylist;

	/** package prefix for actions, broadcasts, etc. */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.";

	/** name of the shared preferences holding the status */
	private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager";

	/** prefix for extras */
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.";
	
	/** action for loading playlist */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

	/** action for saving playlist */
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	/** action for expanding playlist */
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	/** action for cancelling playlist operations */
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	/** extra for playlist filename */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** extra for playlist id in broadcasts */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** extra for resource id of string-array of file urls when expanding playlist */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** extra for resource id of string-array of file titles when expanding playlist */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** extra for resource id of string-array of file descriptions when expanding playlist */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** extra for resource id of string-array of file types when expanding playlist */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/** flag to save the playlist after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** extra for status of operation */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** extra for maximum age of playlist file (if older it is considered stale) */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** default maximum age of stale playlist files (24 hrs) */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // milliseconds

	/** action for broadcast sent when load fails */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	public Podcast11628_PlaylistManager() {
		super("Podcast11628_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the stale check, so a playlist file of any age is used. Intents
	 * without this extra get the 24 hour default.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11628_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or aborted, or when the file is stale, missing or
	 * unreadable. The status shows which one happened (ERROR_LOADING for an abort), except that a
	 * cancel leaves it as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) { // not cancelled or aborted
					long ageMSecs = now - playlistFile.timestamp;

					// Check age of playlist and set to stale if age in millisecs is greater than the maximum specified.
					// Specifying 0 as the maxAgeMSecs parameter disables the age check, allowing any age playlist to be used.
					if (maxAgeMSecs <= 0 || (ageMSecs >= 0 && ageMSecs <= maxAgeMSecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been written. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
	 * without touching any file. The status is set to SAVED before the broadcast, so receivers
	 * that read the preference see the final state.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				ok = true;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts. The preference serves readStatus, so both
	 * must change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Carries the current status, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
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

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loading is. An ACTION_CANCEL
		// through onStartCommand cancels saves as well.
		if (status != PlaylistStatus.SAVING) { // don't kill save
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading or saving
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel(); // cancel expanding
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist;
				if (filename == null || "".equals(filename))
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancel can arrive from the main thread while the load runs. Any cancel flag
					// outranks a loaded result.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				Playlist loadedPlaylist = getLoadedPlaylist();
				// Expanding needs an earlier load or expand to have set loadedPlaylist.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistID = loadedPlaylist.id;
				// All four array ids must be given, because 0 is not a valid resource id and
				// getStringArray throws NotFoundException for it.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesResID);
							String[] titles = r.getStringArray(titlesResID);
							String[] descriptions = r.getStringArray(descriptionsResID);
							String[] trackTypes = r.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.baseUrl = loadedPlaylist.baseUrl;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
						else
							playlist = null;
					}										
					else
						playlist = null;
				}
				else
					playlist = null;

				// Checked after expand returns, since cancel can stop the expander from the main
				// thread mid-run.
				if (expander != null && expander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. The broadcast then replaces
					// loadedPlaylist with the expanded one before the save starts, so listeners do
					// not wait for the file write.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist); // broadcast before saving
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static loadedPlaylist holds at this moment, possibly null.
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLoadedPlaylist get this playlist.
			setLoadedPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLoadedPlaylist get this playlist.
			setLoadedPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs on the worker thread, which may still be
			// busy with the operation being cancelled. The cancel intent is still queued
			// afterwards and ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading or saving
				if (expander != null)
					expander.cancel(); // cancel expanding
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
