/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its status both in a volatile
 * field and in private SharedPreferences, so other components can poll it through getStatus,
 * isLoading, isSaving and isExpanding. A successfully loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read as their input. Cancel
 * requests are acted on as they arrive: they set the cancelled flag and mark the active loader or
 * expander cancelled, and the worker checks these once its step returns.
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

public class Podcast18230_PlaylistManager extends IntentService {

	/**
	 * Serves as the SharedPreferences file name and, with a dot appended by getActionPrefix, as
	 * the prefix of every action and broadcast name.
	 */
	private static final String PREFS_NAME_PREFIX = "com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager";
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.";

	public static String getActionPrefix() {
		return PREFS_NAME_PREFIX + ".";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() 	+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * saved copy is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	private static final String EXTRA_FILES_RES_ID = 						EXTRA_PREFIX 	+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 						EXTRA_PREFIX 	+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 				EXTRA_PREFIX 	+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 					EXTRA_PREFIX 	+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = 							EXTRA_PREFIX 	+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 					EXTRA_PREFIX 	+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =				EXTRA_PREFIX	+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =								EXTRA_PREFIX	+ "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =							EXTRA_PREFIX	+ "extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = 				getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 				getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =					getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 							getActionPrefix() + "broadcast.ERROR";
	private static final String STATUS = 									"STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the status last stored by setStatus, so it works from any component with a context,
	 * even while no service instance exists; it returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}				
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		// LOADING or EXPANDING
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		// SAVING or EXPANDING
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Podcast18230_PlaylistManager() {
		super("Podcast18230_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Shared between the worker and other components through the static accessors; LOAD and EXPAND
	 * replace it on success, while EXPAND and SAVE read it as their input.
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
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * CANCEL is handled here, on arrival, because onHandleIntent runs queued intents one by one
	 * and would only reach it after the current step ended; the intent is still passed to super
	 * and queued, but it matches no branch in onHandleIntent.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancellation signals (the service flag, the loader or the
					// expander) turns the result into CANCELLED_LOADING with an error broadcast
					// instead of a result broadcast.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								// A null playlist here means loadPlaylist recorded STALE,
								// NOT_FOUND or ERROR_LOADING, and that status name goes out with
								// the broadcast so receivers can tell these cases apart.
								if (playlist == null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(broadcastIntent);
								} else {
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The loaded playlist becomes the source for later EXPAND
										// and SAVE requests.
										Podcast18230_PlaylistManager.currentPlaylist = playlist;
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										broadcastManager.sendBroadcast(broadcastIntent);
									}
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								sendErrorBroadcast(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendErrorBroadcast(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					final String playlistId = sourcePlaylist.id;
					// These extras name the four string-array resources handed to the expander,
					// which takes its id, title and other metadata from the current playlist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);				
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// missing filename with the flag set still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					final boolean alsoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion starts ends the request here, and
					// currentPlaylist keeps its old value.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else {					
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.baseUrl = sourcePlaylist.baseUrl;
								expander.description = sourcePlaylist.description;
								expander.title = sourcePlaylist.title;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a cancel from onStartCommand or
					// onDestroy can mark the expander while it is running.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast18230_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (alsoSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							// A null result, including the case where getResources returned null,
							// is reported as ERROR_EXPANDING together with the source playlist id.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// Without a prior load or setCurrentPlaylist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Each error broadcast carries the status name set just before it, such as CANCELLED_LOADING
	 * or ERROR_SAVING, which is how receivers learn the cause; filename and playlist id are added
	 * only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so getStatus
	 * called elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is left running to let the
		// write finish; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when loading succeeded and the saved copy is new enough; otherwise
	 * it returns null and leaves the reason in status. Age is measured from the loader's
	 * timestamp. With the one-day default, a copy written 30 hours ago gives an age of 108,000,000
	 * ms, which exceeds 86,400,000, so it is STALE. A maxAgeMillis of 0 accepts any age, and a
	 * negative age counts as STALE whenever a positive limit is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { 
						playlist = loader.getPlaylist(this);							
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Reuses the loader field for the save by wrapping the given playlist, and onDestroy relies on
	 * the SAVING status to leave it uncancelled. Success leads to SAVED and a saved broadcast; an
	 * I/O failure leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// Save the playlist
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}				
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
}
