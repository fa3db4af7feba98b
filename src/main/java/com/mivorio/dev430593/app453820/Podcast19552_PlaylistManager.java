/*
 * Runs playlist work one request at a time on the IntentService worker thread: it loads a saved
 * playlist from a file, expands the most recently loaded playlist with tracks taken from
 * string-array resources, and saves a playlist to a file. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can query it through readStatus and the isX helpers without binding. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The static lastPlaylist
 * links the steps: a successful load or expand stores it, and expand and save read it, so both
 * need an earlier load. A cancel request is seen in onStartCommand on the main thread, which flags
 * the running loader or expander.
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

public class Podcast19552_PlaylistManager extends IntentService {

  public Podcast19552_PlaylistManager() {
    super("Podcast19552_PlaylistManager");
  }

  /**
   * Holds the persisted status under STATUS_KEY. The service writes it and the static helpers read
   * it from any ContextWrapper, so callers outside the service can see progress.
   */
  private static final String PREF_FILE_NAME = "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager";

  private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.";

  private static final String ACTION_LOAD_PLAYLIST =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.ERROR";

  /**
   * A value of zero or less turns off the age check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLIS =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

  /**
   * Resource ids of four parallel string arrays used by an expand request. An absent extra reads
   * as 0, so callers must supply all four.
   */
  private static final String FILES_RES_ID_EXTRA =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA =
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String STATUS_KEY = "STATUS";

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_KEY))
      ret = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return ret;
  }

  public static String getPrefix() {
    return PLAYLIST_MANAGER_PREFIX;
  }

  /**
   * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
   * Nothing in this class clears it, so it stays true for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus. The NOT_LOADED and ERROR broadcasts read it to
   * report why a request ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
   * the operation in progress on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives a single service instance within the process. It passes a playlist from
   * a load to a later expand or save.
   */
  private static Playlist lastPlaylist;

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * Passes a max age of 0, so a load started through this intent accepts a file of any age instead
   * of the one-day default.
   */
  static Intent loadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast19552_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, loader failure, stale or missing file, or IO error. A loader failure
   * sets ERROR_LOADING; after a cancel the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist ret = null;

    // A new loader per call replaces the field, so a cancel always reaches the load now running.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return ret;

    try {
      // The time is read before loading, so the age is measured from when the request began.
      long currTimeMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isFailed() && !loader.isCancelled())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (loader.isCancelled() || loader.isFailed())
        return ret;

      long time = loader.timestamp;
      // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, ageMillis is above
      // the limit, so the status becomes STALE and null is returned. A timestamp in the future
      // gives a negative age and is also treated as STALE.
      long ageMillis = currTimeMillis - time;
      // a non-positive max age means the saved playlist never expires
      if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
      } else {
        ret = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
        AudioService.onPlaylistLoaded(ret);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return ret;
  }

  /**
   * commit writes synchronously, so readStatus already sees the new value when the broadcast that
   * follows is sent.
   */
  private void putStatus(String key, PlaylistStatus theStatus) {
    SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, theStatus.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS_KEY, newStatus);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so every broadcast helper has a manager to use.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader in the field belongs to a save, so it is left to
    // finish. A load still running or pending is marked CANCELLED by setting its state directly.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // defaults to one day
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename fails at once. The error broadcast then has no filename extra
      // when the value is null.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loadPlaylist, so a cancel replaces whatever status the load set with
        // CANCELLED_LOADING and sends ERROR instead of NOT_LOADED. An expander left cancelled by
        // an earlier expand in this instance also counts.
        if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent intentLoaded = new Intent();
              intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers that call getLastPlaylist get the new
              // playlist.
              setLastPlaylist(playlist);
              intentLoaded.putExtra(EXTRA_FILENAME, filename);
              intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intentLoaded);
            }
          } else {
            Intent intentNotLoaded = new Intent();
            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries STALE, NOT_FOUND or ERROR_LOADING.
            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intentNotLoaded);
          }
        }
      }
    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getLastPlaylist();
      if (playlist != null) {
        Playlist expandedPlaylist = null;
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING after
        // the EXPANDED broadcast has gone out.
        boolean savePlaylistAfterExpanding =
            !"".equals(filename) &&
            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        if (!cancelled) {
          if(playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander starts from the last playlist's id and title and copies its metadata.
              // expand combines the four arrays entry by entry, and build yields the new playlist.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if(expander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String trackTypesString[] = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.title = playlist.title;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypesString).build();
              }
            }
          }

        }
        // A cancel before or during the expansion is reported once.
        if (cancelled || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The expanded playlist replaces lastPlaylist, so a later SAVE request writes the
            // expanded version.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent intentExpanded = new Intent();
              intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              setLastPlaylist(expandedPlaylist);
              intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(intentExpanded);
            }
            if (savePlaylistAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else {
        // No playlist has been loaded, so the error broadcast carries neither filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      // Stored before the null checks in savePlaylist, so isSavingOrExpanding is true from the
      // start of the request.
      setStatus(PlaylistStatus.SAVING);
      Playlist lastPlaylist = getLastPlaylist();
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(lastPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives. onHandleIntent would run only after
    // the work ahead of it, so the cancel is handled here while a job is still running.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the system to stop the service. Its onDestroy then repeats the loader and expander
        // cancellation.
        stopSelf();
      }
    }

    // Every intent, CANCEL included, still goes to the superclass, which queues it for
    // onHandleIntent. There the CANCEL branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING. Otherwise the playlist is
   * wrapped in a loader held in the field, and the SAVING status keeps onDestroy from cancelling
   * it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Reports success with only the filename. The SAVED status is already stored when receivers get
   * it.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the current status name, so receivers can tell a cancel from a failure. The filename
   * and id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
}
