/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread, driven by
 * intents whose action is LOAD, EXPAND or SAVE, while CANCEL is acted on in onStartCommand on the
 * main thread. onHandleIntent dispatches each action: a successful load or expand stores the
 * playlist in a static field that EXPAND and SAVE later read, so a LOAD or setPlaylist must come
 * before them. Every status change goes through setStatus, which keeps it in a field and also
 * writes it to private SharedPreferences, so the static getStatus helpers can follow progress from
 * any context. Outcomes are sent as local broadcasts whose actions start with getPackagePrefix.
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

public class Podcast30631_PlaylistManager
extends IntentService
{
	private static final String PREFERENCES_NAME = "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance and any EXPAND still queued ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save, and reached from the main thread so CANCEL and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives the service instance; it is shared with getPlaylist and
	 * setPlaylist and is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the list is not
	 * stale; otherwise returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		try
		{
			if ( playlistLoader != null )
			{
				long started = System.currentTimeMillis();
				playlistLoader.load(this, filename);
	
				// A load that is cancelled returns null and leaves the status as the caller set
				// it.
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
				{
					// Age runs from the loader's timestamp to the start of this load. With
					// maxAgeMillis 86,400,000 (one day) and a timestamp two days before the start,
					// listAge is 172,800,000, so the list is STALE; a timestamp after the start
					// gives a negative age, also STALE.
					long listAge = started - playlistLoader.timestamp;
					if ( maxAgeMillis > 0L && (listAge < 0L || listAge > maxAgeMillis) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{ 
						// The audio service is told here, before onHandleIntent checks for
						// cancellation, so it has already seen the playlist even if the load is
						// then reported as cancelled.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// inform the audio service that a new playlist has arrived
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if ( playlistLoader.isFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			e.printStackTrace();
		}
		
		return playlist;
	}
	
	/**
	 * Receivers must register for this prefix followed by a broadcast name, e.g. the prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getPackagePrefix()
	{
		return "com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.";
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	public Podcast30631_PlaylistManager()
	{
		super("Podcast30631_PlaylistManager");
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, before it waits in the queue, so
	 * CANCEL can reach a loader or expander that onHandleIntent is still running. The CANCEL
	 * intent is still passed to super and queued, where onHandleIntent matches no action and does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			if ( ACTION_CANCEL.equals(intent.getAction()) )
			{
				this.cancelled = true;
				
				if ( playlistLoader != null )
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if ( playlistExpander != null )
				{
					playlistExpander.cancel();
				}
				
				// terminate this service...
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the persisted name, so it reflects the last setStatus of any instance; UNKNOWN when
	 * nothing was stored. Enum valueOf throws IllegalArgumentException if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if ( preferences != null )
		{
			String preferenceId = "STATUS";
			if ( preferences.contains(preferenceId) )
			{
				String statusName = preferences.getString(preferenceId, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist)
	{
		Podcast30631_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onDestroy()
	{
		// stop a loader or expander that is still at work when the service goes away
		if ( status != PlaylistStatus.SAVING && playlistLoader != null )
		{
			if ( playlistLoader.isPending() || playlistLoader.isRunning() )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( playlistExpander != null )
		{
			if ( playlistExpander.isPending() || playlistExpander.isRunning() )
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day (1000 × 60 × 60 × 24 = 86,400,000 ms) applies only when the extra is
				// absent; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				
				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// check if this load was cancelled
				if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
				{
					// Any cancellation flag wins over a loaded playlist, which is then dropped
					// without becoming currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist == null )
				{
					// publish here
					Intent myBroadcastIntent = new Intent();
					// Every outcome that reaches here without a playlist, including a cancelled
					// loader whose status stayed LOADING, is reported as not loaded.
					myBroadcastIntent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why there is no playlist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					myBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(myBroadcastIntent);
				}
				else
				{
					// publish here
					if ( playlist != null )
					{
						Intent myBroadcastIntent = new Intent();
						myBroadcastIntent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_LOADED);
						myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed or stale load keeps
						// the previous playlist.
						currentPlaylist = playlist;
						myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(myBroadcastIntent);
					}
				}
				
				return;
			}
			else
			if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the static playlist, which needs an earlier LOAD or setPlaylist.
				Playlist playlist = currentPlaylist;

				if ( playlist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
	
				// Each id must name a string-array resource; 0, the default when the extra is
				// absent, names none.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only an empty name turns saving off; a null name still reaches savePlaylist,
				// which then reports ERROR_SAVING.
				if ( "".equals(filename) )
				{
					saveAfterExpanding = false;
				}
	
				Playlist result = null;
				
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if ( playlist != null )
				{
					Resources resources = getResources();
		
					if ( resources != null )
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		
						if ( playlistExpander != null )
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
		
							// Copies the playlist's metadata so the expanded playlist keeps its
							// author, image, description and link.
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							
							result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// The expander can be cancelled while expand runs, so its flag is checked
				// afterwards and any result is discarded.
				if ( playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	
				if ( result != null )
				{
					// Status, audio service and EXPANDED broadcast come before the save, so
					// receivers learn of the expansion even if the save then fails and moves the
					// status to ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// inform the audio service that a new playlist has arrived
					AudioService.onPlaylistExpanded(result);
					
					// publish here
					if ( result != null )
					{
						Intent myBroadcastIntent = new Intent();
						myBroadcastIntent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_EXPANDED);
						myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(myBroadcastIntent);
					}
					
					if ( saveAfterExpanding )
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			else
			{
				if ( ACTION_SAVE.equals(action) )
				{
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
					// ERROR_SAVING.
					Playlist playlist = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
					return;
				}
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; when either is missing, or save throws
	 * IOException, control falls through to ERROR_SAVING, and only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with one wrapping the playlist, which is why onDestroy
			// spares the loader while SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if ( playlistLoader == null )
			{
				return;
			}

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeping the field and the preference in step lets broadcastError and getStatus report the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String preferenceId, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();

			if ( editor != null )
			{
				editor.putString(preferenceId, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	
	private void broadcastError(String filename, String playlistId)
	{
		// publish here
		Intent myBroadcastIntent = new Intent();
		myBroadcastIntent.setAction(getPackagePrefix() + BROADCAST_ERROR);
		myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the failure status before calling, as every
		// caller here does.
		myBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
		{
			myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null )
		{
			myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(myBroadcastIntent);
	}

	private void broadcastSaved(String filename)
	{
		// publish here
		Intent myBroadcastIntent = new Intent();
		// Sent only after save returns without an exception, so SAVED is already stored when
		// receivers get it.
		myBroadcastIntent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_SAVED);
		myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(myBroadcastIntent);
	}

	
	
}
