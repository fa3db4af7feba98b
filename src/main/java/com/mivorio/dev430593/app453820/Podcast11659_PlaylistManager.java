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

public class Podcast11659_PlaylistManager extends IntentService {

	/**
	 * The max-refresh extra is always 0 here, which turns off the age check in loadPlaylist, so a
	 * saved playlist of any age is used.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent i = new Intent(Podcast11659_PlaylistManager.ACTION_LOAD, null, ctx,
				Podcast11659_PlaylistManager.class);
		i.putExtra(Podcast11659_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Podcast11659_PlaylistManager.EXTRA_MAX_REFRESH, 0L);
		return i;
	}

	/**
	 * Shared by every service instance and every caller, with no locking. LOAD and EXPAND replace
	 * it before their broadcasts go out.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast11659_PlaylistManager() {
		super("Podcast11659_PlaylistManager");
	}

	/**
	 * Action type indicating that the playlist manager should load the
	 * playlist.
	 */
	private static final String ACTION_LOAD = Podcast11659_PlaylistManager.getActionPrefix()
			+ "action.LOAD";
	
	private static final String EXTRA_MAX_REFRESH =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Mirrors the value stored in SharedPreferences. The static readers below have no service
	 * instance, so they read the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus localStatus = readStatus(cw);
		return localStatus == PlaylistStatus.LOADING
				|| localStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus localStatus = readStatus(cw);
		return localStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus localStatus = readStatus(cw);
		return localStatus == PlaylistStatus.SAVING
				|| localStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * The stored string must match a PlaylistStatus constant name, because valueOf throws on any
	 * other name. Renaming a constant breaks reading a value stored under the old name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =  cw.getSharedPreferences(
				"com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * Sets the in-memory field first, then the stored copy. broadcastError sends status.name(), so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	private void storeStatus(final String name,
			final PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(
				"com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	/**
	 * Action type indicating that the playlist manager should expand the
	 * playlist.
	 */
	private static final String ACTION_EXPAND = Podcast11659_PlaylistManager.getActionPrefix()
			+ "action.EXPAND";
	/**
	 * Action type indicating that the playlist manager should save the playlist.
	 */
	private static final String ACTION_SAVE = Podcast11659_PlaylistManager.getActionPrefix()
			+ "action.SAVE";
	/**
	 * Action type indicating that the playlist manager should cancel what it
	 * was doing and stop.
	 */
	private static final String ACTION_CANCEL = Podcast11659_PlaylistManager.getActionPrefix()
			+ "action.CANCEL";
	/**
	 * Broadcast action sent when the playlist is loaded successfully.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = Podcast11659_PlaylistManager.getActionPrefix()
		+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action sent when the playlist is expanded successfully.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Podcast11659_PlaylistManager.getActionPrefix()
		+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action sent when the playlist is saved successfully.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = Podcast11659_PlaylistManager.getActionPrefix()
		+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action sent when the playlist is not loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Podcast11659_PlaylistManager.getActionPrefix()
		+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action sent when an error is encountered.
	 */
	public static final String BROADCAST_ACTION_ERROR =
			Podcast11659_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Intent key for the playlist filename.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	/**
	 * Intent key for the playlist identifier.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Intent key for the ID of the resource array containing audio filenames.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent key for the ID of the resource array containing the titles of audio
	 * items.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent key for the ID of the resource array containing the descriptions of
	 * audio items.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent key for the ID of the resource array containing the track types of
	 * audio items.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent key for an indication that the playlist should be saved after
	 * expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent key for the current playlist status.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

	/**
	 * Every action and broadcast name starts with this prefix. Changing it renames all of them,
	 * and every sender and receiver must use the same strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled or reports an error, and when the file is stale,
	 * missing or unreadable. Each outcome leaves a matching status behind.
	 */
	private Playlist loadPlaylist(final String filename, final long maxRefresh) {
		myLoader = new Playlist.PlaylistLoader();
		if (myLoader != null) {
			PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before opening, so the time spent opening the file does not
				// add to the playlist's age.
				long currentTime = System.currentTimeMillis();
				myLoader.load(this, filename);
				if (myLoader.isCancelled() || myLoader.isFailed()) {
					// nothing to load
					localStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					// With maxRefresh 86400000 (24 h), a timestamp 25 h old gives an age of
					// 90000000, which is stale. A timestamp in the future gives a negative age,
					// which is also stale. A maxRefresh of 0 or less skips the check entirely.
					long age = currentTime - myLoader.timestamp;
					if (maxRefresh > 0 && (age < 0 || age > maxRefresh)) {
						// it is too old or the ages are out of whack, don't
						// use it.
						localStatus = PlaylistStatus.STALE;
					} else {
						Playlist newPlaylist = myLoader.getPlaylist(this);
						// FRESH is stored before AudioService is told, so status readers already
						// see FRESH when it reacts.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				localStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				localStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(localStatus);
		}
		return null;
	}
	private volatile Playlist.PlaylistLoader myLoader;
	private volatile Playlist.PlaylistExpander myExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService runs onHandleIntent on one worker thread, one intent at a time. Handling
	 * CANCEL here, on the main thread, lets it reach work that is already running instead of
	 * waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown resets this flag. Once set, it stays true for the life of this
				// service instance.
				cancelled = true;
				if (myLoader != null) {
					myLoader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (myExpander != null) {
					myExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, which is why onHandleIntent has a no-op
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels any loader or expander that is still running when the service
	 * is destroyed. A loader is left alone while saving.
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save already in progress can
		// finish.
		if (status != PlaylistStatus.SAVING
				&& myLoader != null && (myLoader.isRunning() || myLoader.isPending())) {
			myLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (myExpander != null && (myExpander.isPending() || myExpander.isRunning())) {
			myExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a 24 h limit applies. A value of 0 disables the age
				// limit.
				final long maxRefresh = intent.getLongExtra(EXTRA_MAX_REFRESH,
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxRefresh);
				} else {
					// no filename was specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A result is broadcast only if neither the service, the loader nor the expander
				// was cancelled. Otherwise the status becomes CANCELLED_LOADING and an error is
				// broadcast.
				if (!cancelled
						&& (myLoader == null || !myLoader.isCancelled())
						&& (myExpander == null || !myExpander.isCancelled())) {
					// broadcast one of two results
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the loaded playlist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier LOAD or EXPAND. If there is
				// none, the status becomes ERROR_EXPANDING.
				final Playlist currentPlaylist = Podcast11659_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				// All four resource IDs default to 0, and getStringArray throws for ID 0. Callers
				// must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean needToSave = false;
				// An empty filename disables saving. A null filename still passes this check, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					needToSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (currentPlaylist != null && resources != null) {
						myExpander =
								new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.title);
						if (myExpander != null) {
							final String[] filesArray =
									resources.getStringArray(filesResId);
							final String[] titlesArray =
									resources.getStringArray(titlesResId);
							final String[] descriptionsArray =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray =
									resources.getStringArray(trackTypesResId);
							myExpander.description =
									currentPlaylist.description;
							myExpander.author =
									currentPlaylist.author;
							myExpander.description =
									currentPlaylist.description;
							myExpander.imageUrl =
									currentPlaylist.imageUrl;
							newPlaylist = myExpander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// This is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING and never saves.
				if (myExpander != null && myExpander.isCancelled()) {
					// we were cancelled while expanding,
					// don't save what we load!
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// tell the audio service about the expanded playlist
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast11659_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// save it if that was asked for
					if (needToSave) {
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If none is loaded, the result is
				// ERROR_SAVING.
				final Playlist currentPlaylist = Podcast11659_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces myLoader so that CANCEL and onDestroy act on the loader doing the save.
		myLoader = new Playlist.PlaylistLoader(playlist);
		try {
			if (myLoader == null) {
				return;
			}
			myLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
