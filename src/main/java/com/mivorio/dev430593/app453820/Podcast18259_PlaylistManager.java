/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a status both in a field and in a private SharedPreferences file, and the
 * static helpers read that stored status so other components can query it. Loading reads a file
 * through a PlaylistLoader and checks its age. Expanding builds a larger playlist from the static
 * current playlist plus four string-array resources, and may then save it. Saving writes the
 * current playlist to a file. Outcomes go out as local broadcasts, and a cancel intent is acted on
 * as soon as it arrives in onStartCommand rather than when its turn comes in the queue.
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

public class Podcast18259_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME 			= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager";
	private static final String ACTION_LOAD 		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND 		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME 		= "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID  = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_PLAYLIST_ID	= "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_STATUS    	= "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY 			= "STATUS";
	public	static final String ACTION_PLAYLIST_LOADED 	= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public 	static final String ACTION_PLAYLIST_NOT_LOADED 	= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public 	static final String ACTION_PLAYLIST_EXPANDED 	= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String ACTION_PLAYLIST_SAVED		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public  static final String ACTION_ERROR		= "com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it outlives one service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist. Expand and save read it, and a successful load or
	 * expand replaces it.
	 */
	private static 			Playlist currentPlaylist = null;
	/**
	 * Mirrors the value persisted by setStatus. It is volatile because the worker thread writes it
	 * while onDestroy on the main thread reads it.
	 */
	private volatile 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker. It is never reset, so it
	 * stays true for the rest of this instance's life.
	 */
	private volatile 		boolean cancelled;
	/**
	 * Volatile so a main-thread cancel sees the worker's current object. Saving also stores its
	 * loader here.
	 */
	private volatile 		Playlist.PlaylistLoader loader;
	private volatile 		Playlist.PlaylistExpander expander;
	private 				LocalBroadcastManager broadcastManager;

	public Podcast18259_PlaylistManager()
	{
		super("Podcast18259_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means loadPlaylist applies no age limit. An intent without this extra
	 * defaults to one day instead (24*60*60*1000 = 86,400,000 ms).
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast18259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled. A
	 * cancelled load sets no status here and leaves it LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		Playlist playlist = null;
		
		try
		{
			// The time is taken before loading, so time spent reading does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed())
			{
				final long diff = now - loader.timestamp;
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, diff
				// exceeds the max and the result is STALE. A timestamp in the future gives a
				// negative diff and is also stale.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
				{
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e)
		{
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			playlist = null;
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, which survives the service stopping, and returns UNKNOWN if it
	 * was never written. If the stored string is not a constant name, valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	// preferences name followed by a dot
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
		// While saving, the loader also holds the save in progress, so it is not marked cancelled.
		// Pending or running load and expand work is cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is recorded before the filename is checked, so observers see loading even
			// for a request that is about to fail.
			setStatus(PlaylistStatus.LOADING);
			final String filename 	= intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked only after loadPlaylist returns. A cancelled expander left
			// over from an earlier expand in this same instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so receivers
					// that call getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = currentPlaylist;
			if (pl == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final Playlist sourcePl = pl;
			final String currentId = sourcePl.id;
			// Each resource id defaults to 0 when the extra is absent. The four ids are read as
			// string arrays further down.
			final int filesResId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 	 0);
			final int titlesResId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID,	 0);
			final int descriptionResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 	 0);
			final int trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,	 0);
			final String filename 			= intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces this to false. A null filename passes through, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename) ? false: intent.getBooleanExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelled)
			{
				pl = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePl.id);
				return;
			}
			else
			{
				if (pl != null)
				{
					final Resources r = getResources();
					if (r != null)
					{
						// The expander copies the source's metadata, then builds a new playlist
						// from the resource arrays.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null)
						{
							final String[] files 		= r.getStringArray(filesResId);
							final String[] titles 		= r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionResId);
							final String[] trackTypes 	= r.getStringArray(trackTypesResId);
		
							expander.author 			= pl.author;
							expander.imageUrl 			= pl.imageUrl;
							expander.title 				= pl.title;
							expander.description 		= pl.description;
							pl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else
							pl = null;
					}
					else
						pl = null;
				}
			}
			
			// A cancel that arrives mid-expansion is seen only after expand returns. The id
			// captured before pl was reassigned is reported.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentId);
				return;
			}

			if (pl != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(pl);
				if (pl != null)
				{
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, as in the load path.
					currentPlaylist = pl;
			        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// The save runs on the same worker after the expanded broadcast, so the status
				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(pl, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static current playlist is. savePlaylist sets SAVING again
			// itself, because it is also called from the expand path.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread when an intent arrives, so a cancel can reach a loader or
	 * expander that the worker is still running. After stopSelf, the intent is still passed to
	 * super and queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, and so does an
	 * IOException. Only a successful save returns early and avoids the error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl == null || filename == null ||"".equals(filename)) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * commit writes synchronously, so the persisted status is already updated when any broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
	}	
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status last set, so each caller sets the error status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlsitId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlsitId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlsitId);
		broadcastManager.sendBroadcast(errorIntent);
	}
		
}
