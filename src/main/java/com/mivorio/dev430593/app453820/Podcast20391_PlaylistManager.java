/*
 * Runs playlist work on a background IntentService thread, one queued request at a time: loading a
 * playlist from a file, expanding the current one from four string-array resources, and saving it.
 * onHandleIntent picks the branch by action. loadPlaylist and savePlaylist go through
 * Playlist.PlaylistLoader, and expansion goes through Playlist.PlaylistExpander. Each step records
 * a PlaylistStatus through setStatus, both in a field and in private SharedPreferences, so the
 * static readStatus helpers can report progress to other components. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. Cancel requests are caught
 * in onStartCommand on the main thread, where they set flags that the worker checks after each
 * load or expansion.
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

public class Podcast20391_PlaylistManager extends IntentService {

  /**
   * Name of the private preferences file that holds only the STATUS_KEY entry; writeStatus and the
   * static readStatus both use it, so every reader sees the same state.
   */
  private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager";
  /**
   * Exposed only through getPackagePrefix; nothing in this class builds paths from it.
   */
  private static final String PATH_PREFIX = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.";

  private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.SAVE";
  private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
   * onHandleIntent uses 24 hours (86,400,000 ms).
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String STATUS_KEY = "STATUS";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it is never reset for this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Both threads touch these: the worker creates them, and onStartCommand or onDestroy cancels
   * them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Mirrors the last status written to preferences; broadcasts read it to fill EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance; expand and save read it, while a successful
   * load or expansion replaces it.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static final void setCurrentPlaylist(Playlist currentPlaylist) {
    Podcast20391_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A max age of 0 disables the staleness check, so a load started this way never ends as STALE.
   */
  static final Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20391_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Podcast20391_PlaylistManager() {
    super("Podcast20391_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
   * if the stored text is not a PlaylistStatus constant name.
   */
  static final PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader also performs saves, so it is left running during SAVING so the write can finish;
    // the expander is cancelled in every state.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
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
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

        // A missing or empty filename skips loading entirely and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist that finished loading just
          // before a cancel is discarded and reported as an error.
          if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              final String broadcast = BROADCAST_PLAYLIST_LOADED;
              broadcastIntent.setAction(broadcast);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only on a successful, non-cancelled load.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left behind, such as STALE or NOT_FOUND, so
            // receivers can tell why nothing was loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist expandedPlaylist = null;
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion builds on whatever playlist was loaded or set before; with none,
        // ERROR_EXPANDING is broadcast without an id.
        Playlist playlist = currentPlaylist;
        String id = null;
        if (playlist != null) {
          id = playlist.id;
          // Each id defaults to 0, which getStringArray rejects with Resources.NotFoundException,
          // so senders must supply all four arrays.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save is requested only when the flag is set and the filename is not the empty
          // string; a null filename still passes this test and then ends in ERROR_SAVING inside
          // savePlaylist.
          final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          if (cancelled == false && playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander takes the base playlist's id and title, and the metadata is copied
              // next, so the built playlist keeps them.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.link = playlist.link;
                expander.imageUrl = playlist.imageUrl;
                // The four arrays are passed together to expand, which presumably pairs their
                // entries by position.
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }
          // A cancel before or during the expansion is reported once.
          if (cancelled == true || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before any broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              final String broadcast = BROADCAST_PLAYLIST_EXPANDED;
              broadcastIntent.setAction(broadcast);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Saving happens after the EXPANDED broadcast, so listeners see that broadcast
              // first, then SAVED or ERROR.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // currentPlaylist may be null here; savePlaylist reports that as ERROR_SAVING.
        this.savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only for a fresh, successful load, otherwise null with the reason left in
   * status. A load that ends cancelled but throws nothing leaves status at LOADING; one that
   * fails without throwing sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before load, so the measured age does not include how long the load itself took.
        final long requestTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Age of the loaded data, for example requestTime 100,000 minus timestamp 40,000 gives
          // 60,000 ms, well under a 24-hour limit; a negative age means a timestamp in the future
          // and also counts as STALE.
          final long loadTime = requestTime - loader.timestamp;
          if (maxAgeMillisecs > 0L && (loadTime < 0L || loadTime > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // This is the only path that returns a playlist and notifies AudioService.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing this.loader with a saving loader lets onStartCommand's cancel reach the save,
      // while onDestroy leaves it alone during SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is set before the preferences write, so a broadcast sent right after reads the new
   * status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.writeStatus(STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    final String broadcast = BROADCAST_PLAYLIST_SAVED;
    broadcastIntent.setAction(broadcast);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so readStatus called elsewhere sees
        // the new value once setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Every error broadcast includes the current status name; the filename and playlist id are added
   * only when they are known.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * These helpers read the persisted status rather than a live instance, so they also report
   * LOADING or EXPANDING if the process ended mid-operation.
   */
  static final boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static final boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns PATH_PREFIX for callers outside this class.
   */
  public static String getPackagePrefix() {
    return PATH_PREFIX;
  }

}
