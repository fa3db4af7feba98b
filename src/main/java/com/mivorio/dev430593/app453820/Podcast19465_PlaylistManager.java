/*
 * An IntentService that reads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and writes a playlist to a file, reporting each outcome
 * through local broadcasts. onHandleIntent runs load, expand and save requests one at a time on
 * the worker thread, while onStartCommand acts on cancel requests on the main thread by flagging
 * the loader and expander. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can read progress through the static helpers. The loaded
 * or expanded playlist is kept in a static field that the expand and save requests read and
 * callers reach through getCurrentPlaylist and setCurrentPlaylist.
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

public class Podcast19465_PlaylistManager extends IntentService
{private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.CANCEL";
   private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.SAVE";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String SAVE_KEY_STATUS = "STATUS";
   private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager";
   /**
    * Static, so it outlives each service instance; load and expand replace it just before
    * broadcasting, and expand and save read it as their source.
    */
   private static Playlist currentPlaylist;
   /**
    * The loader, expander and flag are volatile because onStartCommand and onDestroy write them on
    * the main thread while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once set, the flag stays true for this instance, so any later load or expand request handled
    * by it reports cancellation.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the persisted status; error and not-loaded broadcasts copy its name into
    * EXTRA_STATUS.
    */
   private volatile PlaylistStatus status;

   public Podcast19465_PlaylistManager()
   {
      super("Podcast19465_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context aContext, String filename)
   {
      // A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
      // successfully is accepted; without this extra the load defaults to one day.
      Intent intent = new Intent(ACTION_LOAD, null, aContext, Podcast19465_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Gives the preferences name plus a dot, e.g.
    * "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.".
    */
   public static String getKeyPrefix()
   {
      return PREFS_NAME + '.';
   }

   /**
    * Reports whatever status is current, so callers set the status first and then call this.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent messageIntent = new Intent();
      messageIntent.setAction(BROADCAST_ERROR);
      messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
      messageIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
      {
         messageIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(messageIntent);
   }

   private void setStatus(PlaylistStatus playlistStatus)
   {
      this.status = playlistStatus;
      // The status is persisted on every change, so getStatus in other components sees it without
      // a reference to this service.
      putStatus(SAVE_KEY_STATUS, playlistStatus);      
   }

   /**
    * Returns a playlist only when the read succeeds and the data is fresh. Otherwise it returns
    * null with the status set to STALE, NOT_FOUND or ERROR_LOADING; a cancelled, non-failed read
    * leaves the status at LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisec)
   {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
         try
         {
            // Taken before reading, so the time spent loading is not added to the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.isFailed())
            {
            	// Example: with a max of one day, a file timestamped 2 h ago has an age of
            	// 7200000 ms and is fresh. A timestamp in the future gives a negative age, which
            	// counts as stale unless the max is 0 or below.
            	long ageMillisec = now - this.loader.timestamp;
               if (maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec))
               {
                  playlist = this.loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService gets the playlist before onHandleIntent broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (this.loader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {
      Intent messageIntent = new Intent();
      messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaced before sending, so a receiver calling getCurrentPlaylist gets this playlist;
      // playlist must be non-null here.
      currentPlaylist = playlist;
      messageIntent.putExtra(EXTRA_FILENAME, filename);
      messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(messageIntent);
   }

   private void broadcastPlaylistNotLoaded(String filename)
   {
      Intent messageIntent = new Intent();
      messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
      messageIntent.putExtra(EXTRA_STATUS, this.status.name());
      messageIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(messageIntent);
   }

   private void putStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is on disk before the next step runs.
            editor.commit();
         }
      }
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A missing key gives UNKNOWN; a stored string that is not an enum name makes valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(SAVE_KEY_STATUS))
      {
         return PlaylistStatus.valueOf(prefs.getString(SAVE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return defaultStatus;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
      // While saving, the loader is not marked cancelled, so a write in progress keeps its state;
      // a pending or running load or expansion is cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null &&
         (this.loader.isPending() || this.loader.isRunning()))
      {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      {
         this.expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Set first, so isLoadingOrExpanding reports true for the whole request, including the
            // empty-filename case.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails at once with ERROR_LOADING and no read.
            boolean isFileNameEmpty = filename == null || "".equals(filename);
            if (isFileNameEmpty) 
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
               // Cancellation wins over any result; an expander left cancelled by an earlier
               // expand request on this instance also counts.
               if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
                  this.expander != null && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null)
               {
                  broadcastPlaylistLoaded(filename, loadedPlaylist);
               }
               else
               {
                  broadcastPlaylistNotLoaded(filename);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the same source is used throughout even if
            // setCurrentPlaylist runs meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null)
            {
               Playlist playlist = null;
               String playlistId = sourcePlaylist.id;
               // Each ID defaults to 0 when absent, and getStringArray throws
               // Resources.NotFoundException for an ID that does not exist, so callers supply all
               // four.
               final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a non-empty name; a null name passes this check but
               // then ends in ERROR_SAVING inside savePlaylist.
               boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Built from the source's id and title, then given its author, image URL and
                     // description, so the expanded playlist keeps the source's metadata.
                     this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                     if (this.expander != null)
                     {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        this.expander.author = sourcePlaylist.author;
                        this.expander.imageUrl = sourcePlaylist.imageUrl;
                        this.expander.title = sourcePlaylist.title;
                        this.expander.description = sourcePlaylist.description;
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel that arrives during expand is detected here, after the work, and the
               // partial result is dropped.
               if (this.expander != null && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  // Example sequence with saving: EXPANDING, EXPANDED, then SAVING and SAVED or
                  // ERROR_SAVING from savePlaylist.
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist, before currentPlaylist is replaced by
                  // it.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null)
                  {
                     Intent messageIntent = new Intent();
                     messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(messageIntent);
                  }
                  if (saveAfter)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // With no current playlist there is nothing to expand, so the error carries neither
               // filename nor ID.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is current; a null playlist or a null or empty name ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Wraps the playlist in a new loader that replaces this.loader, so a later cancel targets it,
    * while onDestroy leaves it alone during SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean error = false;
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null)
         {
            try
            {
               this.loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               error = true;
            }
         }
      }
      else
      {
         error = true;
      }
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent messageIntent = new Intent();
      messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
      messageIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(messageIntent);
   }

   /**
    * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
    * still busy; the intent is still queued, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
               this.expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
