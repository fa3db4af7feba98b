/*
 * An IntentService that, on its worker thread, loads a playlist file with an optional age check,
 * expands the last loaded playlist with track data from string-array resources, and saves
 * playlists. Each step writes a PlaylistStatus to shared preferences and reports its outcome
 * through LocalBroadcastManager. The static lastPlaylist is the shared state: a successful load or
 * expand stores its result there, and EXPAND and SAVE read it, so EXPAND needs an earlier load or
 * setLastPlaylist. CANCEL is handled on the main thread by flagging the volatile loader and
 * expander, and onHandleIntent checks those flags after the work returns.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager:
//
// Runs the loading, expanding and saving of playlists in a background service thread.
// Gets sent intents to do its work, and broadcasts news on what it has done.

public class Podcast26373_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the persisted status in memory; onDestroy and the STATUS extra of the broadcasts
	 * read this copy, not preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander are kept in fields so onStartCommand and onDestroy, on the main thread,
	 * can flag the job running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance, which IntentService may destroy between
	 * intents.
	 */
	private static Playlist lastPlaylist;
    	
	public Podcast26373_PlaylistManager() {
		super("Podcast26373_PlaylistManager");
	}
	
	public static String getPrefix() { return "com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager." ; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	   		if ("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.CANCEL".equals(action)) {
	   			cancelled = true;
	   			if (loader != null) {
	   				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   			}
	   			if (expander != null) {
	   				expander.cancel();
	   			}
	   			this.stopSelf();
	   		}
		}
    	return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public void onDestroy() {
   		// While SAVING, the loader holds the playlist being written and is left alone; otherwise a
   		// pending or running load is marked cancelled.
   		if (status != PlaylistStatus.SAVING) {
   			if (loader != null && (loader.isPending() || loader.isRunning())) {
   				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   			}
   		}
   		if (expander != null && (expander.isPending() || expander.isRunning())) {
   			expander.cancel();
   		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	   		if ("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.LOAD".equals(action)) {
	   			setStatus(PlaylistStatus.LOADING);
	   			final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
	   			// Defaults to one day. Zero or a negative value
	   			// turns off the age check.
	   			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	   			// A missing or empty filename sets ERROR_LOADING and sends an error broadcast
	   			// carrying whatever filename was given.
	   			if (filename == null || "".equals(filename)) {
	   				setStatus(PlaylistStatus.ERROR_LOADING);
	   				broadcastError(filename, null);
	   			} else {
		   			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		   			// Cancellation is checked after the load returns, so a playlist read just
		   			// before CANCEL is reported as cancelled rather than loaded.
		   			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		   				setStatus(PlaylistStatus.CANCELLED_LOADING);
		   				broadcastError(filename, null);
		   			} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// A null result with no cancellation means loadPlaylist set STALE,
						// NOT_FOUND or ERROR_LOADING, and that status goes out in the broadcast.
						broadcastNotLoaded(filename);
					}
	   			}
	   		} else if ("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.EXPAND".equals(action)) {
	   			setStatus(PlaylistStatus.EXPANDING);
			   	Playlist playlist = null;
			   	// The static is read once, so later changes to lastPlaylist don't affect this
			   	// expansion.
			   	final Playlist original = lastPlaylist;
			   	String playlistId = null;
			   	if (original != null) {
			   		playlistId = original.id;
			   		final int filesResourceId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", 0);
			   		final int titlesResourceId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", 0);
			   		final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				   	final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			   		final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
			   		// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename isn't
			   		// empty; a null filename passes this test and savePlaylist then reports
			   		// ERROR_SAVING.
			   		final boolean save = ! "".equals(filename) &&
			   			intent.getBooleanExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				   	// A CANCEL that arrived before expansion began ends the intent here,
				   	// broadcasting the original playlist id.
				   	if (cancelled) {
				   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   		broadcastError(null, original.id);
				   		return;
				   	} else if (original != null) {
				   		final Resources resources = getResources();
				   		if (resources != null) {
				   			// The constructor takes the original's id and title, and the next
				   			// lines copy author, link, description and image URL onto the
				   			// expander.
				   			expander = new Playlist.PlaylistExpander(original.id, original.title);
				   			if (expander != null) {
				   				final String[] files = resources.getStringArray(filesResourceId);
					   			final String[] titles = resources.getStringArray(titlesResourceId);
					   			final String[] descriptions = resources.getStringArray(descriptionsResourceId);
					   			final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					   			expander.author = original.author;
					   			expander.link = original.link;
					   			expander.description = original.description;
					   			expander.imageUrl = original.imageUrl;
					   			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				   			}
				   		}
				   	}
		   			// The expander's cancelled flag decides between a cancel report and success or
		   			// failure; a null playlist without cancellation means ERROR_EXPANDING.
		   			if (expander == null || (! expander.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, not the original one.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED followed by SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
			   				setStatus(PlaylistStatus.ERROR_EXPANDING);
			   				broadcastError(null, playlistId);
						}
		   			} else {
				   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   		broadcastError(null, playlistId);
			   		}
			   	} else {
			   		setStatus(PlaylistStatus.ERROR_EXPANDING);
			   		broadcastError(null, playlistId);
			   	}
	   		} else if ("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.SAVE".equals(action)) {
	   			setStatus(PlaylistStatus.SAVING);
	   			final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
		   		// Writes whatever the last load or expand produced; with no lastPlaylist,
		   		// savePlaylist reports ERROR_SAVING.
		   		savePlaylist(lastPlaylist, filename);
	   		} else if ("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.CANCEL".equals(action)) ;
		}
	}
	
    // put the status in persistent storage

	private void setStatus(final PlaylistStatus value) {
		// The field is set before the write to preferences, so a broadcast that follows carries
		// the same status.
		status = value;
		saveStatus("STATUS", value);
	}

    // write a status value to persistent storage
	
	private void saveStatus(final String name, final PlaylistStatus value) {
		// Editor.commit writes synchronously, so readStatus in other components sees the new value
		// before any broadcast that follows.
		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
    
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored as the enum's name and turned back with valueOf; without the key the result
			// stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    // load a playlist file and return it
	
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age. With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, fileAge exceeds the limit and the file is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (! (loader.isCancelled() || loader.isFailed())) {
					long fileAge = now - loader.timestamp;
					// a positive max age rejects files that are too old or dated in the future
					if ((maxAgeMillis > 0) && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built and handed to AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	   		} catch (FileNotFoundException e1) {
   				// FileNotFoundException is a subclass of IOException and must be caught first,
   				// which keeps NOT_FOUND distinct from ERROR_LOADING.
   				setStatus(PlaylistStatus.NOT_FOUND);
	   		} catch (IOException e1) {
	   			e1.printStackTrace();
   				setStatus(PlaylistStatus.ERROR_LOADING);
	   		}
	   	}
		return playlist;
   	}

    // save a playlist file
   	
   	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, which is the loader
			// onDestroy spares while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		   		try {
					loader.save(this, filename);
					saved = true;
		   		} catch (IOException e1) {
		   			e1.printStackTrace();
		   		}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
   	
    // broadcast intents 
   	
   	private void broadcastLoaded(final Playlist playlist, final String fileName) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set here rather than in loadPlaylist, so only a playlist that was
		// reported as loaded becomes the current one.
		lastPlaylist = playlist;
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
   	}
   	
   	private void broadcastExpanded(final Playlist playlist) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		lastPlaylist = playlist;
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
   	}
   	
   	private void broadcastSaved(final String fileName) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
   	}
   	
   	private void broadcastNotLoaded(final String fileName) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
   		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
   	}
   	
   	private void broadcastError(final String fileName, final String playlistId) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Load and save errors pass a filename and expand errors pass a playlist id; each extra is
   		// added only when it is non-null.
   		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
   		if (fileName != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", fileName);
   		}
   		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlistId);
   		}
		broadcastManager.sendBroadcast(intent);
   	}
   	
   	/**
   	 * Lets other components supply the playlist that EXPAND and SAVE work on.
   	 */
   	static void setLastPlaylist(final Playlist playlist) {
   		lastPlaylist = playlist;
   	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Reads the persisted status, so callers need no reference to a running service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	// intent builders
	
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.LOAD",
			null, context, 
			Podcast26373_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check, so any readable file is accepted as FRESH.
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
