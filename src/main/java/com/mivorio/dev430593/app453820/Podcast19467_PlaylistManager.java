/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. Callers send intents carrying one of the private actions, and onHandleIntent handles them
 * one at a time. A cancel intent is caught earlier, in onStartCommand, where it flags the live
 * loader or expander. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can ask about progress through the static helpers. Results and
 * failures go out as local broadcasts carrying the filename, the playlist id or the status name,
 * and the last loaded or expanded playlist is kept in a static field.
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

public class Podcast19467_PlaylistManager extends IntentService {
	private static final String APP_PACKAGE = "com.mivorio.dev430593.app453820";
	/**
	 * Action and broadcast names use this longer prefix, but the extras use APP_PACKAGE alone, so
	 * receivers should match against these constants rather than build the strings themselves.
	 */
	private static final String PACKAGE = APP_PACKAGE + ".Podcast19467";	
	
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";	
	private static final String PREFS = PACKAGE + ".PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent is working on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents, and the
	 * static accessors can reach it without a running service.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
		
	public Podcast19467_PlaylistManager() {
		super("Podcast19467_PlaylistManager");
	}	
	
	/**
	 * Returns UNKNOWN until some status has been written; the stored string is the enum name from
	 * writeStatusPref, turned back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {			
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this); 		
	}
	
	@Override
	/**
	 * Handles cancellation as soon as the intent arrives, because onHandleIntent
	 * processes intents one after another and would only see it after the current work.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service; onDestroy then cancels whatever loader or expander is still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	public void onDestroy() {
		 // A loader used for saving is not cancelled, so a save in progress can finish after the
		 // service is told to stop.
		 if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }				 
		 if (expander != null && (expander.isPending() || expander.isRunning())) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist newPlaylist = null;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}

				// if we were cancelled, report that instead of the result
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}
				// A null playlist covers stale, not-found and failed loads; the NOT_LOADED
				// broadcast carries the status name so the receiver can tell these cases apart.
				if (newPlaylist != null) {
					Intent newIntent = loadCompletedIntent(filename, newPlaylist);
					if (newIntent != null) {
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
				}
				
				return;
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a successful load or a call
				// to setCurrentPlaylist must come first.
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;					
				}
								
				final String plId = playlist.id;
				// A missing extra defaults to 0, so callers must supply all four array ids for
				// expandPlaylist to read.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveFlag = false;
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					newPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				
				// Set when onStartCommand calls expander.cancel() while expand is running.
				if (expander != null && expander.isCancelled()) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;					
				}
								
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears about the new playlist before any broadcast receiver does.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later ACTION_SAVE
					// writes the expanded version.
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);					
					broadcastManager.sendBroadcast(newIntent);
				}

				// Saving runs on the same worker thread after the EXPANDED broadcast, so the
				// stored status moves on to SAVING and then SAVED or ERROR_SAVING.
				if (saveFlag) {
					savePlaylist(newPlaylist, filename);					
				}
				
				return;
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
				return;
			}			

			 			
			else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
				return;
			}
		}
	}
	
	/**
	 * Loads the playlist from the given file; a positive maxAge makes an older
	 * playlist count as stale, in which case nothing is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();		
		if (loader == null) {
			return null;
		}
		
		Playlist newPlaylist = null;
		try {
			// The time is taken before the file is read, so age is measured from the start of the
			// load.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// When cancelled during open, this returns null and leaves the status at LOADING; a
			// failed open sets ERROR_LOADING.
			if (!(loader.isCancelled() || loader.isFailed())) {
				final long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAge of one day (86,400,000 ms), a file stamped two days ago has age
				// 172,800,000, which is more than maxAge, so the status becomes STALE and null is
				// returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return newPlaylist;
	}

	/**
	 * Writes the playlist by wrapping it in a loader. Replacing the loader field lets onDestroy
	 * see it, but because the status is SAVING that loader is not cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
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
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Builds a new playlist with the same id and title, copies author, image, description and
	 * category, and adds tracks from the four string arrays. Here the parameter hides the static
	 * field of the same name.
	 */
	private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expanded = null;
		if (currentPlaylist == null) {
			return null;
		}
		Resources res = getResources();
		if (res == null) {
			return null;
		}
		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		if (expander != null) {
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);
			
			expander.author = currentPlaylist.author;			
			expander.imageUrl = currentPlaylist.imageUrl;
			expander.description = currentPlaylist.description;
			expander.category = currentPlaylist.category;

			expanded = expander.expand(files, titles, descriptions, trackTypes).build();		
		}
		return expanded;
	}
	
	/**
	 * Besides building the LOADED broadcast, this sets the static current playlist, so the loaded
	 * playlist becomes the one later expand and save intents use.
	 */
	private Intent loadCompletedIntent(String filename, Playlist newPlaylist) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		return newIntent;
	}	

	/**
	 * The broadcast carries whatever status was set last, so callers set the failure status first.
	 * Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {		
			newIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(newIntent);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);		
	}
	
	/**
	 * commit() writes synchronously, so a readStatus from another component right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_PREF, status);
	}
	
	private void writeStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();		
			}
		}		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
	 * accepted however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * This prefix matches the action and broadcast names, not the extras, which use APP_PACKAGE
	 * alone.
	 */
	public static String getPackagePrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	/**
	 * These checks read the stored preference instead of the instance field, so they work without
	 * a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
