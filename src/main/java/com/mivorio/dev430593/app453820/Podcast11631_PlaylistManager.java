/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result through local broadcasts and a status string kept in shared preferences. A
 * load reads the named file, checks its age and stores the result in the static currentPlaylist.
 * An expand builds a larger playlist from that playlist plus four string-array resources, replaces
 * currentPlaylist with it and may save it. A save writes currentPlaylist out, so expand and save
 * rely on an earlier load or on setCurrentPlaylist. A cancel intent is handled at once on the main
 * thread by setting flags that the worker checks after each long step.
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

public class Podcast11631_PlaylistManager extends IntentService
{
   private static final String ACTION_LOAD =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String SHARED_PREFS_FILE =
    "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager";
   private static final String KEY_STATUS = "STATUS";
   /**
    * In-memory copy of the last status; setStatus also writes it to preferences, and broadcasts
    * read this field when they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to cancel work in progress; savePlaylist also reuses this field for the
    * writer.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a cancel intent. Nothing in this class clears it, so it stays true for the rest
    * of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives one service instance and is shared by load, expand, save and the
    * static accessors at the bottom.
    */
   private static Playlist currentPlaylist;
   /**
    * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
    */
   private LocalBroadcastManager broadcastManager;

   public Podcast11631_PlaylistManager()
   {
      super("Podcast11631_PlaylistManager");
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
      // The loader is not cancelled while SAVING because savePlaylist reuses playlistLoader as the
      // writer, and a save under way should not be flagged cancelled.
      if (status != PlaylistStatus.SAVING && playlistLoader != null &&
          (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         // The loader is cancelled by setting its state field directly, while the expander uses
         // its own cancel() method.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null &&
          (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // This runs on the main thread before the intent is queued, so a cancel can reach the
         // loader or expander while the worker is still blocked inside load() or expand().
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            // stopSelf() with no start id asks the service to stop whatever other start ids are
            // pending.
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued; onHandleIntent later receives it and does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored before any checks, so isLoadingOrExpanding reports true from this
            // point until a final status replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
             intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis =
             intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename ends the job with ERROR_LOADING and one error broadcast,
            // without calling loadPlaylist.
            if (filename != null && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAgeMillis);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // Cancellation is checked after the load returns, so a cancelled load is reported as
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // A null here means loadPlaylist already stored NOT_FOUND, STALE or ERROR_LOADING,
               // and receivers get that name in EXTRA_STATUS.
               if (playlist == null)
               {
                  // Didn't acquire a playlist, status has already been set
                  // Broadcast to signal playlist not loaded
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Include the status for any receivers who want to know
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  // Include the filename so receivers will know what didn't load
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               else // playlist != null
               {
                  // Broadcast to signal playlist loaded
                  if (playlist != null)
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Include the playlist's file name and id for any
                     // receivers who want them
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                      playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null)
            {
               // The id is captured here so the cancel and error broadcasts below can name the
               // playlist even when no expanded playlist was built.
               final String playlistId = playlist.id;
               // Callers must set all four resource ids; a missing extra leaves 0, and
               // Resources.getStringArray throws Resources.NotFoundException for an id of 0.
               final int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs both a non-empty filename and the flag. With a null filename and the
               // flag true, this is true, and savePlaylist then fails with ERROR_SAVING.
               boolean savePlaylist =
                !("".equals(filename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // A cancel that came before this job started stops it before any resource arrays
               // are read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else
               {
                  if (playlist != null)
                  {
                     final Resources resources = getResources();
                     if (resources != null)
                     {
                        // The new expander is stored in the field so that onStartCommand or
                        // onDestroy can cancel it during expand().
                        playlistExpander = new Playlist.PlaylistExpander(
                         playlist.id, playlist.title);
                        if (playlistExpander != null)
                        {
                           final String[] files =
                            resources.getStringArray(filesResId );
                           final String[] titles =
                            resources.getStringArray(titlesResId);
                           final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                           final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);
                           final Playlist.PlaylistExpander expander =
                            playlistExpander;
                           // The expanded playlist takes its author, description, image and
                           // category from the loaded playlist; only the tracks come from the
                           // resource arrays.
                           expander.author = playlist.author;
                           expander.description = playlist.description;
                           expander.imageUrl = playlist.imageUrl;
                           expander.category = playlist.category;
                           expandedPlaylist =  expander.expand(files,
                            titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // Cancellation is checked before the result, so a cancelled expansion is reported
               // as CANCELLED_EXPANDING even if build() returned a playlist.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if (expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told before the broadcast goes out and before
                     // currentPlaylist is replaced.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     // Broadcast to signal playlist expanded
                     if (expandedPlaylist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Include expanded playlist's id for any receivers who want it
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                         expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     if (savePlaylist)
                     {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, and sends its
                        // own broadcast; EXPANDED has already been broadcast either way.
                        savePlaylist(expandedPlaylist, filename);
                        //  savePlaylist will handle saving and broadcasting
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               // No playlist had been loaded, so the error broadcast carries neither a filename
               // nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename =
             intent.getStringExtra(EXTRA_FILENAME);
            // A null currentPlaylist, for example when nothing was loaded, makes savePlaylist
            // report ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failure sets
    * ERROR_LOADING; a cancel leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before load() runs, so the time spent loading does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               final long loadMillis = (now - playlistLoader.timestamp);
               // A max age of 0 or less turns off the age check, as createLoadIntent does. With
               // the one-day default of 86,400,000 ms, a timestamp 3,600,000 ms old is FRESH. One
               // 90,000,000 ms old, or a timestamp in the future (negative loadMillis), is STALE.
               if (maxAgeMillis <= 0 || (loadMillis >= 0 && loadMillis <= maxAgeMillis))
               {
                  playlist = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told only about fresh playlists; a stale one is not returned
                  // and not passed on.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else // Playlist may be stale
               {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
            }
            else if (playlistLoader.isFailed())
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

   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean success = false;
      // A null playlist or a null or empty filename skips the write and falls through to the
      // ERROR_SAVING path below.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // The writer is stored in playlistLoader while status is SAVING, which is why onDestroy
         // leaves it running.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               success = true;
            }
            catch (IOException e)
            {
               // An IOException leaves success false, so the block below reports ERROR_SAVING with
               // the filename.
               e.printStackTrace();
            }
         }
      }
      if (!success)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The status is kept in memory and in preferences, so the static getStatus can read it from any
    * component without a running service.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus(KEY_STATUS, newStatus);
   }

   /**
    * The status name is read when the broadcast is sent, so callers call setStatus first; a null
    * filename or id is simply left out.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Include the status for any receivers who want to know
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         // Include the filename (if any) so receivers will know what didn't load
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         // Include the playlist id (if any) so receivers will know what didn't expand or save
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Include the playlist's file name for any receivers who want it
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * commit() writes to disk before returning. Its result is ignored, so a failed write leaves the
    * old stored status.
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      final SharedPreferences sharedPrefs = getSharedPreferences(
       SHARED_PREFS_FILE, Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         final SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which lack
    * the Podcast11631 segment.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.";
   }

   /**
    * Sets the max age to 0, so loadPlaylist skips the age check and accepts a file of any age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null,
       context, Podcast11631_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   /**
    * Returns UNKNOWN until a status has been stored. The stored value is only ever written as an
    * enum name(), so valueOf can turn it back into a constant.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
       SHARED_PREFS_FILE, Context.MODE_PRIVATE);
      if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS))
      {
         status = PlaylistStatus.valueOf(sharedPrefs.getString(
          KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Reads the stored status, so the answer can lag a moment behind the worker thread.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * True only for LOADING and EXPANDING; a SAVING status returns false.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING ||
       status == PlaylistStatus.EXPANDING;
   }

   /**
    * True only for SAVING and EXPANDING, for example while an expand with saving turned on is
    * running.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING ||
       status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Replaces the shared playlist that later expand and save intents act on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
}
