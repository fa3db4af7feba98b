/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE requests are handled one at a time
 * on the worker thread in onHandleIntent. CANCEL is acted on at once in onStartCommand. Each step
 * records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static readStatus helpers can report progress from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND uses as its source and SAVE writes out. EXPAND
 * and SAVE therefore need a prior successful LOAD or a setCurrentPlaylist call.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Podcast14199_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.";
  private static final String ACTION_BASE = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.action.";
  private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
  /**
   * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
   * in this process get them.
   */
  public static final String ACTION_LOADED = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_LOAD_FAILED = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_EXPANDED = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_SAVED = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = "com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use a base without the Podcast14199 segment, so they do not start with
   * getActionPrefix().
   */
  private static final String EXTRA_BASE = "com.mivorio.dev430593.app453820.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_BASE + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  /**
   * A LOAD intent without this extra gets a one-day maximum age, while 0 turns the age check off.
   */
  protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

  private static final String SHARED_PREFS_NAME = "com.mivorio.dev430593.app453820" +
          ".Podcast14199.PlaylistManager";
  /**
   * setStatus stores the PlaylistStatus name under this key and readStatus reads it back.
   */
  private static final String SHARED_PREF_STATUS = "STATUS";

  public Podcast14199_PlaylistManager() {
    super(Podcast14199_PlaylistManager.class.getSimpleName());
  }

  /**
   * The max age of 0 means the stored playlist is accepted however old its timestamp is; passing
   * the intent to startService queues the load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
            context, Podcast14199_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means don't check
    return intent;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Status becomes LOADING before the filename is checked, so even a rejected request is
        // briefly seen as loading.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
        // A null or empty filename fails at once with ERROR_LOADING, and broadcastError leaves out
        // the filename extra when it is null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel that arrives during the load wins over the result: status ends as
          // CANCELLED_LOADING even if loadPlaylist had already set FRESH and returned a playlist.
          if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
              if (pl != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces the shared currentPlaylist; a failure leaves the
                // previous one in place.
                currentPlaylist = pl;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              final Intent broadcastIntent1 = new Intent();
              broadcastIntent1.setAction(ACTION_LOAD_FAILED);
              broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent1.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent1.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent1);
            }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once into a local, so the whole expansion works on one source
        // even if currentPlaylist is replaced meanwhile.
        final Playlist source = currentPlaylist;
        if (source != null) {
          final String playlistId = source.id;
          // Each id defaults to 0 when the extra is absent; all four are passed to getStringArray
          // below.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename other than the empty string. A null filename
          // passes this test, but savePlaylist then refuses it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist pl;
          // A cancel seen before expansion starts returns without building anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander is kept in the field so that onStartCommand and onDestroy can cancel
              // it while expand runs.
              expander = new Playlist.PlaylistExpander(source.id,
                  source.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions =
                    res.getStringArray(descriptionsResId);
                final String[] trackTypes =
                    res.getStringArray(trackTypesResId);
                // Metadata is copied from the source so the expanded playlist keeps its author,
                // title, image and description.
                expander.author = source.author;
                expander.title = source.title;
                expander.imageUrl = source.imageUrl;
                expander.description = source.description;
                // The playlist is built from the four string arrays. A cancel during expand is
                // only noticed afterwards, through expander.isCancelled().
                pl = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                pl = null;
              }
            } else {
              pl = null;
            }
          } else {
            pl = null;
          }
          // This is checked before pl, so a cancel wins even when expand still returned a
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the broadcast and before any save.
            AudioService.onPlaylistExpanded(pl);
              if (pl != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = pl;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // The save runs inline on the same worker thread, so its SAVING and SAVED statuses
              // and the SAVED broadcast follow the EXPANDED broadcast.
              if (saveAfterExpanding) {
                savePlaylist(pl, filename);
              }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist, the ERROR broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever currentPlaylist holds; with none, or with a null or empty filename,
        // the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here; cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager, so nothing can be sent before onCreate has run.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent may still be busy, so setting
    // these flags here lets the request in progress see the cancel.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // cancelled stays true for the rest of this service instance, so LOAD and EXPAND requests
        // already queued to it also end as cancelled.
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
    // super queues every intent for onHandleIntent, CANCEL included, where it does nothing.
    return super.onStartCommand(intent, flags, startId);  // Must return super.onStartCommand()
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING, so destroying the service does not mark a
    // save in progress as cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  static boolean isExpanding(ContextWrapper appContext) {
    // These helpers read the status last committed to shared preferences, so they work from any
    // ContextWrapper even when no service instance exists.
    return readStatus(appContext) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper appContext) {
    PlaylistStatus status = readStatus(appContext);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper appContext) {
    final PlaylistStatus status = readStatus(appContext);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper appContext) {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = appContext.getSharedPreferences(
        SHARED_PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(SHARED_PREF_STATUS)) {
        final String statusValue = settings.getString(SHARED_PREF_STATUS,
            result.name());
          result = PlaylistStatus.valueOf(statusValue);
      }
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  private void setStatus(PlaylistStatus status) {
    // The in-memory copy is what broadcastError sends, while the persisted copy is what readStatus
    // sees; both are updated together.
    this.status = status;
    storeStatus(SHARED_PREF_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus elsewhere sees the new value once setStatus
        // returns.
        editor.commit();
      }
    }
  }


  // Loads a stored playlist.  Returns the playlist, or null if it is stale or
  // could not be loaded.  I/O errors are reported through the status instead
  // of being thrown.
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Each load replaces the loader field, which onStartCommand and onDestroy use to cancel it.
    loader = new Playlist.PlaylistLoader();
    Playlist pl = null;
    if (loader != null) {
      PlaylistStatus status;
      try {
        // now is taken before the file is read. Example: with the one-day default, a file stamped
        // 25 hours earlier gives an age of 90,000,000 ms, which is over 86,400,000, so the result
        // is STALE. A timestamp in the future (age < 0) also counts as stale.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled header read leaves the status unchanged, a failed one sets ERROR_LOADING;
        // both return null.
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long age = now - loader.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Make sure the AudioService has the playlist
            AudioService.onPlaylistLoaded(pl);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
        // This is flow of control, and there are many possible files, so don't
        // even log it
        setStatus(status);
      } catch (IOException e) {
        status = PlaylistStatus.ERROR_LOADING;
        e.printStackTrace();
        setStatus(status);
      }
    }
    return pl;
  }

  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The field is replaced so onDestroy can see this loader, but it is not cancelled there
      // while status is SAVING.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save out of the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
        // Fall through into error code
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // status.name() reflects the last setStatus call, which each caller makes just before
    // broadcasting.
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
   * Because the field is static, the playlist outlives the service instance and is shared through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because they are written on the worker thread and read or cancelled
   * from the main thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
}
