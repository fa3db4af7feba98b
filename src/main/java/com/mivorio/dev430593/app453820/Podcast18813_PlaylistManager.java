/*
 * A background service that loads, expands and saves a playlist on a worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a status
 * in a volatile field and also writes it to shared preferences under "STATUS", so other components
 * can read it through the static readStatus and isLoading/isSaving/isExpanding helpers. The
 * working playlist lives in a static field. The load and expand broadcasts overwrite it, and
 * expand and save read it as their input, so a load or expand must succeed before an expand or
 * save has anything to work on. Cancel requests are handled in onStartCommand, ahead of the queue,
 * and flag the loader and expander that the worker checks after each step.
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

public class Podcast18813_PlaylistManager
	extends IntentService
{
	/**
	 * Name of the shared preferences file that holds the status; getKeyPrefix returns it with a
	 * trailing dot.
	 */
	private static final String SHARED_PREFS_KEY_PREFIX = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load and is replaced by a new one for each save. The main
	 * thread reaches it from onStartCommand and onDestroy while the worker uses it, which is why
	 * it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this, and nothing clears it, so it stays set for every intent
	 * this instance handles afterwards.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist sharedPlaylist;
	
	public Podcast18813_PlaylistManager() 
	{
		super("Podcast18813_PlaylistManager");
	}
	
	/**
	 * Passes 0 for the age limit, which turns the freshness check off; an intent without that
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no age limit
		return intent;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() 
	{
		// While saving, the loader is left running so the file write is not cut off; an expansion
		// is cancelled in every status.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_KEY_PREFIX, MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			if(sharedPrefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Updates the field that the broadcasts put in EXTRA_STATUS and also persists the value for
	 * the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving, so during an expansion all three helpers return
		// true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY_PREFIX, MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the worker moves to
				// its next step.
				editor.commit();
			}
		}	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. A value of 0 or less
				// disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
					// if a playlist was loaded.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist, or still LOADING if the loader stopped as cancelled.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Copies the static reference so that the rest of this expansion keeps working on
				// the same source playlist.
				Playlist sourcePlaylist = sharedPlaylist;
				if(sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					// A missing extra defaults to 0, and getStringArray on an id of 0 throws
					// Resources.NotFoundException, so all four array ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the save flag set, savePlaylist then
					// gets null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(!cancelled)
					{
						if(sourcePlaylist != null)
						{
							Resources resources = getResources();
                                                        
							if(resources != null)
                                                        {
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                                                                if(playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
					
									// The expanded playlist inherits author, description, URL and image
									// from the source.
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.baseUrl = sourcePlaylist.baseUrl;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						// Cancelled before the expansion started, so nothing is built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					
					// The expander was cancelled while it was running.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							// Order matters here. AudioService gets the expanded playlist, then the
							// broadcast replaces sharedPlaylist with it, and only then is it saved.
							setStatus(PlaylistStatus.EXPANDED);
                                                        
                                                        AudioService.onPlaylistExpanded(playlist);
                                                        broadcastPlaylistExpanded(playlist);

                                                        if(saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// The playlist is null here if getResources returned null or if the
							// build produced nothing.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// There is no source playlist, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently shared; if nothing has been loaded yet, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh. The status is left at FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and leaves the status at
	 * LOADING so that the caller can report the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null)
		{
			try
			{
 				// The time is taken before reading the file, so the time spent loading never adds
 				// to the computed age.
 				long currentTimeMillisec = System.currentTimeMillis();

				playlistStore.load(this, filename);
				
				if(!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					long playlistAge = currentTimeMillisec - playlistStore.timestamp;

					// A negative age (timestamp in the future) counts as stale unless the limit
					// is off. With a one-day limit, a file modified 25 hours ago is stale.
					if(maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the fresh playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces playlistStore with a loader that wraps the playlist. Together with the SAVING
	 * status, this lets onDestroy leave the write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);	
						
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, and LocalBroadcastManager.sendBroadcast
			// delivers later on the main thread, so receivers calling getSharedPlaylist see this
			// playlist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist replaces the shared one before receivers are
			// notified.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Each extra is added only when it is non-null, so receivers must allow for a missing filename
	 * or playlist id; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expansion that is already running instead of waiting behind it. The cancel
		// intent is still queued by super, and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getKeyPrefix()
	{
		return SHARED_PREFS_KEY_PREFIX + ".";
	}
}
