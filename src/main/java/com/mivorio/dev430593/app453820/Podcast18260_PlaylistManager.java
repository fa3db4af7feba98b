/*
 * Runs load, expand and save requests for one shared playlist on the service's worker thread, one
 * intent at a time. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the is… helpers without
 * holding the service. Loading reads a file through PlaylistLoader, rejects it when its timestamp
 * is out of range, and stores the result in the static currentPlaylist. Expanding rebuilds that
 * playlist from four resource string arrays and can save it afterwards. Results go out as local
 * broadcasts, and a cancel intent is caught in onStartCommand so it can stop work already running.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast18260_PlaylistManager extends IntentService {
	// Actions
	static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.SAVE";

	// Filename extra
	static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra: zero or negative turns the age check off, and when absent the load handler uses
	 * one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";

	// Resource extras
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the shared preferences file; the status is kept in it under the key "STATUS".
	 */
	static final String STATUS_FILE = "com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy and
	 * onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and save; onStartCommand and onDestroy set its state to CANCELLED to
	 * stop it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent and never cleared here, so while it is true every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance; set by a successful load or expand or by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	public Podcast18260_PlaylistManager() {
		super("Podcast18260_PlaylistManager");
	}

	/**
	 * Max age 0 disables the age check, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast18260_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// force reload
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; STALE, NOT_FOUND, ERROR_LOADING and
	 * cancellation all return null. On cancellation the status is left as it was, and the caller
	 * sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		PlaylistStatus newStatus = null;
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Start by checking age
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// The time is read before load, so the time spent loading does not count
					// toward the age. Example: with a one-day maximum of 86,400,000 ms and a file
					// stamped 90,000,000 ms before that time, age exceeds the maximum and the file
					// is STALE.
					long age = now - loader.timestamp;

					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// Timestamp lies in the future or the file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before the caller sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != null) {
				// Status has changed
				setStatus(newStatus);
			}

		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Podcast18260_PlaylistManager.STATUS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Read status
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return Podcast18260_PlaylistManager.STATUS_FILE + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING plus an
	 * error broadcast. A failed write ends the same way, and success sends SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(
					playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			if (error) {
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * The field is written first, then the preference is committed synchronously, so another
	 * component reading the status after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * The current status name is carried so receivers can tell which stage failed or was
	 * cancelled.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, not the field, so a status from an earlier run stays
	 * visible until it is overwritten.
	 */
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
		// Every broadcast goes through this manager, so it has to exist before the first intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled.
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

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously and blocks until the value is stored.
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (!ACTION_LOAD.equals(action)) {
				if (!ACTION_EXPAND.equals(action)) {
					if (!ACTION_SAVE.equals(action)) {
						// Cancel intents also reach here because onStartCommand passes them on to
						// the superclass; the work is already done there.
						if (ACTION_CANCEL.equals(action)) {
							// Handled in onStartCommand
						} else {
							// Unknown action: ignored
						}
					} else {
						// SAVE
						String filename;
						// SAVING is also set inside savePlaylist; setting it here first covers the
						// moment spent reading the extra.
						setStatus(PlaylistStatus.SAVING);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(currentPlaylist, filename);
					}
				} else {
					// ACTION_EXPAND action
					boolean saveAfterExpanding = false;
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					Playlist newPlaylist = null;
					if (playlist != null) {
						String playlistId = playlist.id;
						// Missing extras give 0, which names no resource, so getStringArray below
						// throws Resources.NotFoundException.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename also passes this check, so saving can be requested
						// without a name; savePlaylist then reports ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						// A cancel that arrived before expansion starts ends the request at once
						// with CANCELLED_EXPANDING.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlist.id);
							return;
						} else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descrsResId);
										String[] types = resources.getStringArray(typesResId);
										// The expander is built from id and title alone, so the
										// remaining metadata is copied over before the tracks are
										// expanded.
										expander.author = playlist.author;
										expander.description = playlist.description;
										expander.link = playlist.link;
										expander.imageUrl = playlist.imageUrl;
										newPlaylist = expander
												.expand(files, titles,
														descriptions, types).build();
									}
								}
							}
						}

						// Cancellation during expansion takes precedence over any playlist that
						// was built.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						} else {
							if (newPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// notify the audio service
								AudioService.onPlaylistExpanded(newPlaylist);
								if (newPlaylist != null) {
									Intent loadedIntent = new Intent();
									loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced before the broadcast, so
									// receivers that call getCurrentPlaylist get the expanded one.
									currentPlaylist = newPlaylist;
									loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
											newPlaylist.id);
									broadcastManager.sendBroadcast(loadedIntent);
								}

								// Saving comes after the broadcast, so the status moves EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(newPlaylist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								sendErrorBroadcast(null, playlistId);
							}
						}
					} else {
						// With no current playlist there is nothing to expand.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, null);
					}
				}
			} else {
				// ACTION_LOAD action
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A one-day maximum applies when the intent sets no age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				// A null or empty filename fails the request before any file access.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Any cancellation signal wins, even when the playlist loaded fine.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can
							// fetch it.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status sent is the one loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file loaded but gave no playlist.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent is busy on the worker, so
		// this is where cancellation can reach running work. stopSelf then leads to onDestroy,
		// which cancels the loader and expander again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
