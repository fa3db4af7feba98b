/*
 * Loads, saves and expands playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept both in the status field and in
 * private shared preferences under the key STATUS, so the static status queries work from any
 * component without a service instance. The loaded or expanded playlist sits in a static field
 * that SAVE and EXPAND read, so those actions fail until a LOAD, an earlier EXPAND or
 * setCurrentPlaylist has set it. CANCEL is acted on in onStartCommand, which flags the active
 * loader or expander so the worker sees it once the current step returns.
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

public class Podcast13662_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Preferences file for the persisted status; setStatus is its only writer here and always uses
   * the key STATUS.
   */
  private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager";

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives each service instance and is handed from a LOAD or EXPAND to
   * later SAVE and EXPAND intents.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError copies its current name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by onStartCommand and read by the worker; once set it stays set for the
   * life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the current load or save so onStartCommand and onDestroy, on the main
   * thread, can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13662_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the converted playlist only when the file loads, is not cancelled and is fresh enough;
   * every other path returns null after recording why in the status (ERROR_LOADING, STALE,
   * NOT_FOUND), which onHandleIntent then reports.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        long now = System.currentTimeMillis();

        // Load playlist file
        playlistFile.load(this, filename);
        // Returns null. A failed load is marked ERROR_LOADING; a cancelled one is reported by onHandleIntent.
        if (playlistFile.isCancelled() || playlistFile.isFailed()) {
          if (playlistFile.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // Check age of playlist file
        long ageMillisec = now - playlistFile.timestamp;
        // A non-positive max age skips the check. With one day (86,400,000 ms) and a file stamped
        // 90,000,000 ms ago, the age exceeds the limit and the result is STALE; a timestamp in the
        // future gives a negative age and is also STALE.
        if (maxAgeMillisec > 0
            && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // Convert playlist
        playlist = playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService sees the playlist before onHandleIntent stores it in currentPlaylist and
        // broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Podcast13662_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {

      // Save playlist file
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException while writing;
    // setStatus runs first so the error broadcast carries ERROR_SAVING.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The status is written to both the field and preferences, so the in-process value and what
    // getStatus reads stay in step.
    putStatus("STATUS", status);
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      // putStatus stores only enum names, so valueOf parses back exactly what setStatus wrote.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void putStatus(String key, PlaylistStatus status) {
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call right after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Every ACTION_ and BROADCAST_ name above starts with this string; the EXTRA_ keys use a
   * different prefix.
   */
  static public String getPrefix() {
    return "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.";
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Callers set the status before calling this, since EXTRA_STATUS is taken from the field; null
   * filename or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId) {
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

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These read the persisted status, not the field, so they answer for whatever instance last
   * wrote it.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Podcast13662_PlaylistManager() {
    super("Podcast13662_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is under way the loader is left alone, so only a load or pending operation gets
    // marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        // Cancel the pending playlist file operation
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // Terminate expansion of playlist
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
        // An absent extra means a one-day limit; createLoadIntent always sends 0, which disables
        // it.
        final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
        // Cancellation is checked before the null result, so a cancelled load is reported as
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Here the status already holds the reason (STALE, NOT_FOUND or ERROR_LOADING) set inside
        // loadPlaylist, and receivers get it in EXTRA_STATUS.
        if (playlist == null) {
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          intentBroadcast.putExtra(EXTRA_STATUS, status.name());
          intentBroadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intentBroadcast);
          return;
        }
        if (playlist != null) {
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before sending, so a receiver calling getCurrentPlaylist sees the playlist
          // named by EXTRA_PLAYLIST_ID.
          currentPlaylist = playlist;
          intentBroadcast.putExtra(EXTRA_FILENAME, filename);
          intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intentBroadcast);
        }

      } else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; with none set, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        Playlist openPlaylist = currentPlaylist;
        if (openPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = null;
        if (openPlaylist != null) {
          playlistId = openPlaylist.id;
        }
        // All four ids default to 0 and each must name a string array resource, since
        // getStringArray is called on every one of them below.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename still passes this test and enables saving, which then fails in
        // savePlaylist with ERROR_SAVING; only an empty string turns saving off.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        // Expand playlist
        Playlist expandedPlaylist = null;
        // Catches a CANCEL that reached onStartCommand before expansion began.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, openPlaylist.id);
          return;

        } else if (openPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander is published to the field before expanding so a CANCEL arriving
            // mid-expansion can call its cancel method.
            expander = new Playlist.PlaylistExpander(openPlaylist.id, openPlaylist.title);
            if (expander != null) {

              // Get resources
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // Expand playlist
              expander.description = openPlaylist.description;
              expander.link = openPlaylist.link;
              expander.author = openPlaylist.author;
              expander.imageUrl = openPlaylist.imageUrl;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand returns, because a cancel from the main thread only takes effect
        // inside the running expansion.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);

        // Receives the expanded playlist, before currentPlaylist is replaced.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null) {
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one, so later SAVE or EXPAND intents work
          // on it.
          currentPlaylist = expandedPlaylist;
          intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(intentBroadcast);
        }

        // The save runs after the expanded broadcast, so receivers hear of the expansion first and
        // a save outcome second.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent processes intents one after
      // another; queued behind a running load or expansion, a CANCEL would arrive too late.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          // Cancel the pending playlist file operation
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          // Terminate expansion of playlist
          expander.cancel();
        }
        // Ending the service triggers onDestroy, which again cancels any loader or expander still
        // pending or running.
        stopSelf();
      }
    }
    // The super call still queues every intent, CANCEL included, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
