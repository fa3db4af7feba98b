/*
 * Screen that lists a podcast's episodes in a RecyclerView and controls their playback through a
 * bound AudioService and their downloads through a bound AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so service-driven updates arrive only between those two calls. The playlist is either
 * built at once from string-array resources or loaded and expanded in the background by
 * Podcast19466_PlaylistManager, whose broadcasts replace the playlist field and offer it to the
 * audio service. Button clicks, the options menu and each row's context menu become explicit
 * service intents, while ringtone actions pass through a write-settings and storage-permission
 * chain that keeps the pending request in two fields. Track details are fetched by background
 * tasks whose callbacks post onto the main-thread handler to show a dialog, and the dialog's
 * fields survive recreation through the saved instance state.
 */
package com.mivorio.dev430593.app453820;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the player buttons and both PlaylistAdapter callbacks, and
 * refreshAdapter passes this activity as all three listeners when it creates the adapter, so row
 * taps arrive in onEpisodeClick and long presses in onCreateItemContextMenu.
 */
public class Podcast19466 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Ids for the showDialog and onCreateDialog mechanism; the info dialog shows fetched details,
   * while preparing the progress dialog in onPrepareDialog is what starts the fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Each code is passed to requestPermissions and kept in pendingPermissionIndex;
   * onRequestPermissionsResult and the already-granted path in requestRingtonePermission both map
   * it to a RingtoneManager type, so a new code needs a case in both switches.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
  private static final int REQUEST_CODE_SET_ALARM = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult reacts to this code alone
   * and then resumes the stored ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * onContextItemSelected switches on the group id while the item id carries the row position, so
   * every group value must stay distinct from the other CONTEXT_MENU constants.
   */
  private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
  private static final int CONTEXT_MENU_ALARM_GROUP = 3;
  /** Group for the track info menu item */
  private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;

  /** Group for share menu item */
  private static final int CONTEXT_MENU_SHARE_GROUP = 4;

  /** Group for download and play menu item */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  /** Group for download menu item */
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  /** Group for cancel download menu item */
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  /** Group for stream menu item */
  private static final int CONTEXT_MENU_STREAM = 14;
  /** Group for play menu item */
  private static final int CONTEXT_MENU_PLAY = 15;
  /** Group for pause menu item */
  private static final int CONTEXT_MENU_PAUSE = 16;
  /** Group for stop menu item */
  private static final int CONTEXT_MENU_STOP = 17;
  /** Group for rewind menu item */
  private static final int CONTEXT_MENU_REWIND = 18;
  /** Group for delete menu item */
  private static final int CONTEXT_MENU_DELETE = 19;

  private static final String SAVED_STATE_FROM_NOTIFICATION = "fromNotification";

  /** The AudioService instance */
  private AudioService audioService;
  /** The playlist */
  private Playlist playlist;
  /** Extra to indicate a track index to start playing automatically */
  static final String AUTOPLAY_TRACK = "AutoPlayTrack";
  /** The track to autoplay, or -1 if none. */
  private int autoPlayTrack = -1;
  /** Whether the main playlist should be autoplayed */
  private boolean autoPlayPending;
  /**
    * True while the configuration is being retained; cleared in onPause().
    */
  private boolean retainingConfig;

  /** RecyclerView instance */
  protected RecyclerView recyclerView;

  /** Layout manager used by the playlist view */
  protected LinearLayoutManager layoutManager;

  /**
    * True if there's a pending request to show the progress indicator, but
    * the refresh menu item doesn't exist yet.
    */
  private boolean progressWhenReady;

  /** Whether the refresh action is currently available. */
  private boolean refreshNeeded;

  /** Reference to the refresh menu item, if it has been realized yet. */
  private MenuItem refreshMenuItem;

  /** True if the playlist is expandable. */
  private boolean playlistExpandable;

  /**
    * The current pending track info dialog task, if any.
    */
  TrackInfoTask trackInfoTaskRef;

  /**
    * The pending item we're getting info on.
    */
  AudioItem pendingAudioItem;

  /**
    * The track info shown in the info dialog.
    */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status that applyTrackInfo builds from listener counts and bitrate; it is
   * empty when there is no stream result, which hides its section in the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
    * View for track info dialog.
    */
  private View trackInfoView;
  /**
    * True if the info dialog is currently showing.
    */
  boolean showingTrackInfo;
  /**
    * Scroll position of the track info dialog.
    */
  int trackInfoScrollY;

  /**
    * The last bad URL, restored from the saved state.
    */
  volatile String lastBadHtml;

  /**
    * ID of the shareable text source.
    */
  int podcastId = -1;

  /**
    * Request code of the pending permission request, or -1 if none
    * is pending.
    */
  private int pendingPermissionIndex = -1;

  /**
    * Track index to pass to setRingtone() if the pending permission is
    * granted, or -1.
    */
  private int pendingPermissionType = -1;

  /**
    * The default play mode from the preferences.
    */
  private PlayMode playerType = PlayMode.STREAM;

  /**
    * Toast for repeat mode changes
    */
  private Toast toast = null;

  /**
    * Last status text that was set, if not null.
    */
  private String statusText;

  /**
    * Label that holds the current track time.
    */
  private TextView currentTimeView;

  /**
    * Label that holds the current track title.
    */
  private TextView trackTitleView;

  /**
    * Seek bar we use for playback progress.
    */
  private SeekBar seekBar;

  /** The audio cache service, while bound */
  private AudioCacheService audioCacheService;

  /** Cleared when the audio cache service disconnects */
  private AudioCacheApi trackInfoTask;

  /** CacheSyncTask instance */
  private CacheSyncTask syncTask;

  /**
   * Created on the thread that constructs the activity, which Android does on the main thread, so
   * runnables posted here from task callbacks touch dialogs and views on that thread.
   */
  private final Handler handler = new Handler();

  private int primaryTextColor = -536870913;

  private int secondaryTextColor = -536870913;

  /** Whether we're bound to the service */
  private boolean serviceBound = false;
  /** Whether we've already requested the service to start */
  private boolean serviceStartRequested = false;
  /** Whether we're bound to the audio cache service */
  private boolean cacheBound;
  /** Whether we've already requested to bind the audio cache service */
  private boolean cacheBindRequested;
  /** Whether the ringtone item is showing */
  private boolean ringtoneEnabled = false;
  /** Whether the notification item is showing */
  private boolean notificationEnabled = false;
  /** Whether the alarm item is showing */
  private boolean alarmEnabled = false;
  /** Whether to show the share item in the context menu */
  private boolean shareEnabled = false;

  /**
   * Whether to show the share item on the option menu
   */
  private boolean shareMenuEnabled = false;

  /** Whether the blinking time label is shown on the next toggle */
  private boolean blinkVisible = false;

  /** Previous display rotation */
  private int displayRotation = -1;

  /**
   * Static, so one value is shared by every instance; while it is false onCreateItemContextMenu
   * adds neither download entry.
   */
  private static boolean sharedFlag;

  /**
   * Shared by all instances; isParentReachable asks it with this activity and a fixed key.
   */
  private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();

  /** Broadcast manager */
  private LocalBroadcastManager broadcastManager;

  /** Playlist manager receiver */
  private PlaylistManagerReceiver playlistReceiver;

  /** Audio cache service receiver */
  private AudioCacheServiceReceiver cacheReceiver;

  /** Audio service receiver */
  private AudioServiceReceiver audioServiceReceiver;

  /** Ringtone set receiver */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
    * Toolbar background color
    */
  private int toolbarColor;

  /**
   * Wraps the play intent from buildPlayIntent in a service PendingIntent. PendingIntent matching
   * ignores extras, so play intents for different tracks would collapse into one unless their
   * request codes differ; callers pass a fresh value such as RequestCodes.next(). With flags 0 an
   * existing match is returned as it was, keeping its earlier extras.
   */
  static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
                 final String title, final int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds an explicit PLAY intent for AudioService. It carries the track index, the same player
   * type constant used everywhere on this screen, the playlist id only when a playlist is given,
   * the manager's action prefix, an optional title, and a nested PendingIntent wrapping the
   * manager's load intent for the saved playlist file.
   */
  private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
               null, context, AudioService.class);

    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
    }
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast19466_PlaylistManager.getActionPrefix());
    // Null and empty titles are left out, so a receiver finds the extra absent rather than empty.
    if (title != null && !title.isEmpty()) {
      i.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
    }
    // This gets its own request code from RequestCodes, so it is not merged with a
    // PendingIntent built earlier from an equal load intent.
    Intent loadIntent = Podcast19466_PlaylistManager.createLoadIntent(context, "Podcast19466_playlist.json");
    PendingIntent loadPendingIntent =
         PendingIntent.getService(context, RequestCodes.next(),
              loadIntent, 0);
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

    return i;
  }

  /** Audio service connection handler */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Takes the service from the binder's reference and reconciles playlists. If the service
    // already holds a non-empty playlist, the activity adopts the service's instance only when
    // both describe the same playlist, so the service's index and state win; a different non-empty
    // playlist in the service is left alone. An empty or missing service playlist is replaced by
    // this one. The cache sync then restarts and any pending autoplay runs.
    @Override
    public final void onServiceConnected(final ComponentName className,
                   final IBinder service) {
      audioService =
        (AudioService) ((ServiceBinder) service).serviceReference.get();

      serviceBound = true;
      isPlayerControlsEnabled();

      // The playlist is still null while an expandable playlist is loading in the background; in
      // that case only the options menu is rebuilt.
      if (playlist != null && audioService != null) {
        Playlist existing = audioService.getPlaylist();
        if (existing != null && existing.size() != 0) {
          // Take over the service's playlist if it is the same one.
          if (playlist.isSamePlaylist(existing)) {
            playlist = existing;
            audioService.playerType = 2;
            audioService.setAutoPlay(isAudioCacheEnabled());
            isAudioCacheEnabled();
            PlaylistAdapter adapter =
                   ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
              // The adapter is pointed at the adopted instance so rows read the index and state
              // the service keeps.
              adapter.setPlaylist(existing);
            }
          }
        } else {
          // Assign the playlist we constructed previously to the audio
          // service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(isAudioCacheEnabled());
        }
        isAudioCacheEnabled();

        // Check cache status in case anything's changed.
        if (syncTask != null) syncTask.cancel(true);
        // The previous sync is cancelled before a new one starts; cancel(true) makes a stale pass
        // stop at its next isCancelled() check, and onPostExecute then skips its redraw.
        syncTask = new CacheSyncTask();
        if (syncTask != null) syncTask.execute();

        // An explicit track from the launching intent wins over autoPlayPending. For example,
        // AUTOPLAY_TRACK 3 calls playTrack(3) and resets the index to -1 so a later reconnect does
        // not replay it.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether the
      // go-to-current-track item is visible now that the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Only the flag changes; audioService keeps its last value until onDestroy clears it, and
      // onStart binds again only when both serviceBound and serviceStartRequested are false.
      serviceBound = false;
    }
  };

  /** Audio cache service connection handler */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Takes the cache service from the binder, points it at the shared cache file and merges this
    // screen's cache file into it, then turns on the audio service's autoplay when it holds this
    // playlist. The adapter gets the service so rows can show download states, and a fresh sync
    // reconciles those states with the files on storage.
    @Override
    public final void onServiceConnected(final ComponentName name,
           final IBinder service) {
      audioCacheService =
        (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The same two calls run in onStart when the activity restarts while still bound; the LOADED
      // broadcast for either file name then triggers another sync in AudioCacheServiceReceiver.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast19466_cache.dat");
      isAudioCacheEnabled();

      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setAutoPlay(true);
      }

      PlaylistAdapter adapter =
        ((PlaylistAdapter) recyclerView.getAdapter());
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }

      // Check cache status in case anything's changed.
      if (syncTask != null) syncTask.cancel(true);
      syncTask = new CacheSyncTask();
      if (syncTask != null) syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // The audioCacheService field keeps its last value here; only onStop nulls it. Rows lose the
      // cache service at once so they stop querying it.
      cacheBound = false;
      trackInfoTask = null;
      isAudioCacheEnabled();
      PlaylistAdapter adapter =
          ((PlaylistAdapter) recyclerView.getAdapter());
      if (adapter != null) {
        adapter.setCacheService((AudioCacheApi) null);
      }
    }
  };

  /**
    * Toggles the visibility of the current time label.
    */
  private BlinkController blinkTask =
    new BlinkController(
      new Runnable() {
        @Override
        public final void run() {
          // Each run applies the current flag and then flips it, so the label alternates; starting
          // from false, the first run hides it and the second shows it. A missing label leaves the
          // flag unchanged.
          if (currentTimeView != null) {
            currentTimeView.setVisibility(
              blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
    * Updates the seek bar and time label once a second while playing.
    */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      // A position of -1 is written to the seek bar as is and shown as 0:00. The runnable reposts
      // itself every 1000 ms only while the service reports playing, so the loop ends by itself
      // once playback pauses or stops; without a seek bar it neither updates nor reposts.
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(formatTime(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
          return;
        }
        isPlayerControlsEnabled();
      }
    }
  };

  /**
    * Receiver for Audio Cache service broadcasts.
    */
  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    /**
     * Runs for every cache broadcast registered in onStart. STATUS_CHANGE redraws every row;
     * DELETED toasts only when the file's URI is in this playlist; LOADED of either cache file
     * used by this screen restarts the sync and redraws; ERROR toasts the message when it is
     * non-empty.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      isAudioCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                action)) {
        String from = intent.getStringExtra(
                "com.mivorio.dev430593.app453820.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (playlist != null) {
            playlist.indexOf(from);
          }
        }
      } else if (
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
        String from = intent.getStringExtra(
                "com.mivorio.dev430593.app453820.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (playlist != null) {
            // indexOf returns -1 for a URI outside this playlist, so a deleted file that is not in
            // this list raises no toast.
            int pos = playlist.indexOf(from);
            if (pos != -1) {
              Toast.makeText(Podcast19466.this,
                  R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if (
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra(
                "com.mivorio.dev430593.app453820.extra.FILENAME");
        if (fileName != null) {
          // These are the two names passed to setCurrentFile and loadAndMerge; any other file the
          // cache service reports as loaded is ignored here.
          if (fileName.equals("audio_cache.dat") ||
                fileName.equals("Podcast19466_cache.dat")) {
            if (syncTask != null) syncTask.cancel(true);
            syncTask = new CacheSyncTask();
            if (syncTask != null) syncTask.execute();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if (
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if (
          "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
        String errmsg = intent.getStringExtra(
                   "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (errmsg != null && errmsg.length() > 0) {
          Toast.makeText(Podcast19466.this, errmsg,
                   Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
    * Receiver for Audio service broadcasts.
    */
  public class AudioServiceReceiver
      extends BroadcastReceiver {

    /**
     * Every action is dropped unless the service plays this activity's playlist, so playback of
     * another playlist never moves this seek bar or overwrites the title label. POSITION_CHANGED
     * falls back to position 0 when the extra is missing, and ERROR routes the message through
     * setStatusText so it is also saved across recreation.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".
                     equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra(
            "com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(formatTime(pos));
        } else {
          isPlayerControlsEnabled();
        }
      } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
      } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra(
                   "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (msg != null) {
          setStatusText(msg);
        }
      }
    }
  }

  /**
    * Receiver for set ringtone service broadcasts.
    */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
    * Receiver for playlist manager broadcasts.
    */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the previous one: true when the service has none or already holds this playlist.
        // When the service plays another playlist, this check does not push the new one to it.
        boolean startPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        repeatMode = defaultRepeatMode();
        // Shuffle is read from the old playlist, then the service, then SEQUENTIAL, before
        // replacement, so the user's choice survives a reload; repeat is always reset to OFF by
        // defaultRepeatMode.
        shuffleMode = currentShuffleMode();

        Playlist newplaylist =
               Podcast19466_PlaylistManager.getCurrentPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Lets the service keep its current track and state when it already plays the same
          // playlist, before the adapter shows the new instance.
          syncPlaylistWithService(playlist);

          refreshAdapter();
          // Only the LOADED path writes the playlist back through the manager's SAVE action; the
          // EXPANDED path relies on SAVE_AFTER_EXPANDING, which expandPlaylist sets.
          savePlaylist();
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistHeaderEnabled();
          isPlayerControlsEnabled();
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When no saved playlist could be loaded, the list is rebuilt from resources; the
        // manager's EXPANDED broadcast or ERROR_EXPANDING status later ends the progress indicator
        // that expandPlaylist shows.
        expandPlaylist();
      } else if ("com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
        // Same steps as the LOADED branch apart from saving; the progress indicator is hidden
        // afterwards even when the manager had no playlist to return.
        boolean startPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        repeatMode = defaultRepeatMode();
        shuffleMode = currentShuffleMode();

        Playlist newplaylist = Podcast19466_PlaylistManager.getCurrentPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_SAVED"
           .equals(action)) {
      } else if ("com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra(
                 "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING has an effect, ending the refresh indicator.
          PlaylistStatus status =
                   PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
    * Hand the given playlist to the service, keeping the service's current
    * track and state if it plays the same playlist.
    */
  private void syncPlaylistWithService(final Playlist newPlaylist) {
    // Does nothing when unbound or given null, and hands the new playlist over as is when the
    // service has none. When the service's playlist equals this.playlist, only its playback state
    // is copied before handing over. Otherwise the new playlist is handed over only if it is the
    // same playlist as the service's, after its current index is moved to the service's current
    // item.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.isEqualTo(this.playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }

          // See if we need to adjust the previously played track.
          int prevPos = current.getCurrentIndex();
          // The service playlist's saved index is trusted only when the item there is still the
          // service's current item. Otherwise that item is searched in the new playlist, first as
          // an item and then by its URI. Example: the service plays item X from index 4, and X
          // sits at index 6 in the reloaded list, so 6 becomes current.
          if (prevPos == -1 ||
                     !AudioItem.areSame(
                 current.getItem(prevPos),
                 audioService.getCurrentItem())) {
            AudioItem track = audioService.getCurrentItem();
            if (track != null) {
              prevPos = newPlaylist.indexOf(track);
              if (prevPos == -1) {
                prevPos = newPlaylist.indexOf(track.uri);
              }
            } else {
              prevPos = -1;
            }
          }
          // isValidIndex rejects -1, so an unmatched item leaves the new playlist's own current
          // index untouched.
          if (newPlaylist.isValidIndex(prevPos))
            newPlaylist.setCurrentIndex(prevPos);
        }

        // The context menu reads playlist.playbackState for local and downloaded rows, so copying
        // it keeps their Play, Pause and Stop entries in step with the service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /** Always false. */
  private static boolean isPlayerControlsEnabled() {
    return false;
  }

  /** Always false. */
  private static boolean isNowPlayingTextEnabled() {
    return false;
  }

  /** Always false. */
  private static boolean isPlaylistHeaderEnabled() {
    return false;
  }

  /** Always true. */
  private static boolean isAudioCacheEnabled() {
    return true;
  }

  /**
   * Applied to every loaded or expanded playlist, so a reload starts with repeat off whatever
   * REPEAT_MODE setRepeatMode last stored.
   */
  private static Playlist.RepeatMode defaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Positions from the service go straight to TimeFormatter; the same values feed the seek bar's
   * progress.
   */
  private static String formatTime(final int position) {
    return TimeFormatter.formatTime(position);
  }

  /**
    * Return true if the cached file for the given name exists.
    */
  private static boolean isCachedFileAvailable(final AudioCacheService audioCacheService, final String fileName) {
    // Null or empty names are false without touching the file system. CacheSyncTask calls this
    // from its worker thread with the cache service it started with.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * The label is looked up once and cached; when the layout lacks it the text is dropped. onStop
   * does not clear this cache, unlike the title label and seek bar.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast19466_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with this activity and a fixed key.
    return sharedState.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
    * Set and display the given status text.
    *
    * @param text status text to display
    */
  private void setStatusText(final String text) {
    // The text is stored before the view lookup, so onSaveInstanceState keeps it even when the
    // label is absent and onCreate can apply it again.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Moves the playlist's index first, even when nothing ends up playing. The item comes from the
   * adapter, so the adapter must already show this playlist. With a bound service it hands over
   * the playlist and sends PLAY with the index plus, when the cache holds progress for the URI,
   * SEEK_TO to resume there. If not yet bound, it binds with the same intent.
   */
  private void playTrack(final int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    PlaylistAdapter adapter =
      ((PlaylistAdapter) recyclerView.getAdapter());
    AudioItem track = adapter != null ?
        adapter.getItem(pos) : null;

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent i = new Intent(
           audioService.getPlayAction(),
           null, this,
           audioService.getClass());
      i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", pos);
      if (audioCacheService != null) {
        int seekTo = audioCacheService.getProgress(track.uri);
        // Negative progress means nothing is stored for the URI; zero is still sent. For example,
        // stored progress 95000 becomes SEEK_TO 95000 on the play intent.
        if (seekTo >= 0) {
          i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
        }
      }
      startService(i);

      // Clear reference so the display is updated.
      trackTitleView = null;

      // serviceStartRequested is set before binding so onStop knows to unbind even if
      // onServiceConnected has not run yet.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
    * Start the SetRingtoneService for the given track.
    *
    * @param trackIndex index of the track in the playlist
    * @param type the ringtone type
    */
  private void setRingtone(final int trackIndex, final int type) {
    // Checks run in order: shared storage mounted, playlist present, index valid, item not a live
    // stream, and for TYPE_RINGTONE only, a telephony radio. Each failure shows a toast and stops.
    // Two of those toasts call ringtoneTypeName, so type must be one of the three RingtoneManager
    // types or those paths throw.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the type travel to SetRingtoneService in the intent;
          // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  /**
    * Return a user-readable string representing the given ringtone type.
    *
    * @param type The ringtone type
    * @return string representing the ringtone type
    */
  private String ringtoneTypeName(final int type) {
    // Any value other than the three RingtoneManager types throws IllegalArgumentException, which
    // would surface through setRingtone's toasts.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
    * Return the event name prefix to use for analytics.
    *
    * @return event name prefix
    */
  private static String analyticsEventName() {
    // Lower-cases the fixed type name and appends a suffix, yielding podcast_event.
    return "Podcast".toLowerCase() + "_event";
  }

  /**
    * Ask the playlist manager to expand the playlist from the track
    * resources and save it afterwards.
    */
  private void expandPlaylist() {
    // Sets the manager's static current playlist to one built with the same path, source, shuffle
    // and item class as in onCreate, but without addTracks; the four resource array ids go in the
    // EXPAND intent instead. SAVE_AFTER_EXPANDING asks for the result to be written to the
    // playlist file. The progress indicator shown at the end is hidden by the EXPANDED broadcast,
    // an ERROR_EXPANDING status or onStop.
    Intent manager = new Intent(
      "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Podcast19466_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast19466/podcast_playlist_15";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19466_Episode";
    Playlist expansion = expander.build();
    Podcast19466_PlaylistManager.setCurrentPlaylist(expansion);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
          R.array.Podcast19466_track_files);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Podcast19466_track_titles);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Podcast19466_track_descriptions);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Podcast19466_track_types);

    // Specify the file name to save the expanded playlist to.
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
         "Podcast19466_playlist.json");
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(manager);

    showRefreshProgress();
  }

  /**
   * Returns early before onCreate has found the RecyclerView. The adapter is created once and
   * later reused with the new playlist; a null cache service never replaces the adapter's current
   * one here. The stored scroll row is then applied, and a pending autoplay starts only when the
   * service is stopped, or paused on a different playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(
       this, this, this, playlist, audioCacheService,
       R.layout.podcast_list_row_podcast19466));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheService(audioCacheService);
        }
      }
    }

    restoreScrollPosition();

    // If we're waiting to auto-play, start playback if the player
    // isn't playing already.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads isStopped() || (isPaused() && !samePlaylist).
        // Example: paused on this same playlist gives false, so the paused track is not restarted,
        // yet autoPlayTrack is still reset to -1.
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // Cleared whenever a service and playlist exist, whether or not playback started.
      autoPlayPending = false;
    }
  }

  /**
    * Return the current shuffle mode, from the playlist or else the service.
    *
    * @return the current shuffle mode
    */
  private Playlist.ShuffleMode currentShuffleMode() {
    // Priority is playlist, then service, then SEQUENTIAL; a null playlist.shuffleMode is returned
    // as null.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
    * Sets the scroll position from the stored value.
    */
  private void restoreScrollPosition() {
    // getPreferences uses a file private to this activity class; the row written by
    // saveScrollState, or 0 when none exists, is scrolled to directly.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int idx = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(idx);
      }
    }
  }

  /**
    * Saves the scroll position and player state.
    */
  private void saveScrollState() {
    // Records the first fully visible row; NO_POSITION, as with an empty list, is stored as 0. The
    // playback state name and current index are written with it, and commit() writes synchronously
    // on the calling thread.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
    * Return true if the current playlist is what the service is playing.
    */
  private boolean isCurrentPlaylistPlaying() {
    // Gates service broadcasts and the prev and next buttons; false whenever the service or
    // playlist is missing.
    return audioService != null && playlist != null &&
       playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no user-granted write-settings access, so writing is taken as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
   * without a radio, blocks TYPE_RINGTONE in setRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager t = (TelephonyManager) getSystemService(
      Context.TELEPHONY_SERVICE);
    if (t == null) return true;
    return t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
    * Return true if shared storage is available.
    *
    * @return true if shared storage is available
    */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
             Environment.getExternalStorageState());
  }

  /**
   * The flag is set first; if the refresh item exists its action view is expanded and the flag
   * cleared, otherwise onCreateOptionsMenu calls this again once it has the item. The flag is
   * saved across recreation.
   */
  private void showRefreshProgress() {
    progressWhenReady = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
  }

  /**
   * Clears the pending flag even without a menu item, so a later menu creation does not start the
   * indicator.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
    * Save the playlist to its default filename using the playlist manager.
    */
  private void savePlaylist() {
    // The playlist reaches the manager through its static current playlist, not the intent,
    // replacing whatever expandPlaylist or an episode tap left there.
    Intent manager = new Intent(
      "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.action.SAVE",
      null, this, Podcast19466_PlaylistManager.class);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
         "Podcast19466_playlist.json");
    // The playlist manager takes the playlist to save directly.
    Podcast19466_PlaylistManager.setCurrentPlaylist(playlist);
    startService(manager);
  }

  /**
    * Load the playlist from its default filename using the playlist
    * manager.
    *
    * @param maxAge the maximum age of the file in milliseconds
    */
  private void loadPlaylist(final long maxAge) {
    // maxAge is in milliseconds; callers pass 0 or 24 hours, which is 86,400,000.
    Intent manager = new Intent(
      "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.action.LOAD",
      null, this, Podcast19466_PlaylistManager.class);
    manager.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
         "Podcast19466_playlist.json");
    manager.putExtra(
      "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(manager);
  }

  /**
   * Sets up the list, restores saved fields, reads the autoplay extra only on a fresh launch, and
   * then chooses the playlist source. If the manager is already loading or expanding, no new
   * request is sent. An expandable playlist is loaded from its file in the background; otherwise
   * it is built at once from the resource arrays. Services are bound later in onStart, so autoplay
   * runs from onServiceConnected.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast19466_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The field starts at -1, so the id is resolved on each creation.
    if (podcastId == -1) {
      podcastId = AppUtils.getPodcastId(this);
    }

    // True when an info dialog was showing or a fetch was pending, which makes the reload below
    // pass a maximum age of 0.
    boolean restoredTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoredTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(
               "GettingTrackInfo");
      if (pendingAudioItem != null) {
        restoredTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
           "TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean(
               "StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean(
               "NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean(
            "PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Reading the extra only when there is no saved state keeps a rotation from replaying the same
    // track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(SAVED_STATE_FROM_NOTIFICATION, false);
    }
    autoPlayPending = false;

    if (!Podcast19466_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
            this, R.array.Podcast19466_track_types,
            R.array.Podcast19466_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; 0 is passed while restoring
        // track info.
        long maxAge = showingTrackInfo || restoredTrackInfo ? 0 :
               24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are filled synchronously from the four arrays so refreshAdapter
        // can show them at once; on a fresh launch refreshNeeded stays false and the refresh item
        // is removed from the menu.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast19466/podcast_playlist_15";
        Playlist.PlaylistExpander filled = expander.addTracks(this,
          R.array.Podcast19466_track_files,
          R.array.Podcast19466_track_titles,
          R.array.Podcast19466_track_descriptions,
          R.array.Podcast19466_track_types);
        filled.source = Playlist.PlaylistSource.MANUAL;
        filled.shuffleMode = currentShuffleMode();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        filled.itemClassName = "com.mivorio.dev430593.app453820.Podcast19466_Episode";
        playlist = filled.build();
        refreshAdapter();
      }
    } else {
      // On recreation these flags come from the bundle instead, so they are computed here only for
      // a fresh launch.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(
            this, R.array.Podcast19466_track_types,
            R.array.Podcast19466_track_files);
      }
      // The indicator is shown only while expanding; a background load shows nothing.
      if (Podcast19466_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);

    // Stores the display rotation at creation.
    Display display = ((WindowManager) getSystemService(
      Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
    * Show the track info dialog for the given item and result.
    */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    // Clears the task and pending item on the calling thread, then posts the dialog work to the
    // main-thread handler, so it can be called from a task callback on any thread. The posted step
    // closes the progress dialog, fills the fields, resets the scroll offset and sets
    // showingTrackInfo before showing the info dialog, so onPrepareDialog fills it.
    trackInfoTaskRef = null;
    pendingAudioItem = null;

    if (handler == null) return;
    handler.post(
      new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          applyTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
  }

  /**
    * Fill the track info fields from the given item and stream metadata.
    */
  private void applyTrackInfo(final AudioItem item, final StreamInfo result) {
    // Uses the stream result unless it is null or the exact StreamInfo.empty() instance. Example:
    // title "Episode 1" with song title "Live" gives "Episode 1", two line separators, then
    // "Live"; a non-zero status picks the online text, followed by listener counts, peak, maximum
    // and bitrate on separate lines. Artist, album and year are always cleared, so those dialog
    // sections stay hidden.
    String shoutcastInfo;
    // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
    // result.
    if (result != null && result != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
          : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(result.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners),
              Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
    * Return true if the given URL differs from the last bad one.
    */
  private boolean isNewBadHtml(final String url) {
    // Null is never new; any other URL counts as new unless it equals the last value recorded by
    // TrackDownloadListener.onError. Example: lastBadHtml null and url "x" gives true.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
    * Generates the share text for the given audio item.
    *
    * @param audioItem The audio item
    * @return String containing the share text
    */
  private String buildShareText(final AudioItem audioItem) {
    // With a title, appends the available album, artist and date in parentheses, then a space and
    // the URI. Example: title "Ep 1", artist "Bob", no album or date gives "Ep 1 (Bob) " followed
    // by the URI. Without a title only the URI is used; with neither, an empty string goes into
    // the listening_to format.
    String trackInfoStr = "";
    if (audioItem != null && audioItem.title != null &&
             audioItem.title.length() > 0) {
      trackInfoStr = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.date;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear) {
        trackInfoStr = trackInfoStr + " (";
        if (hasAlbum) {
          trackInfoStr = trackInfoStr + album;
          if (hasArtist) {
            trackInfoStr = trackInfoStr + ", " + artist;
          }
          // The date text is parsed by DateParser and shown as an abbreviated date in the device's
          // locale format.
          if (hasYear) {
            trackInfoStr = trackInfoStr + ", " +
            DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasArtist) {
          trackInfoStr = trackInfoStr + artist;
          if (hasYear) {
            trackInfoStr = trackInfoStr + ", " +
            DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasYear) {
            trackInfoStr = trackInfoStr +
            DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        trackInfoStr = trackInfoStr + ")";
      }
      if (trackInfoStr.length() > 0) {
        trackInfoStr += " ";
      }
      trackInfoStr += audioItem.uri;
    } else if (audioItem != null && audioItem.uri != null &&
             audioItem.uri.length() > 0) {
      trackInfoStr = audioItem.uri;
    }
    return getString(R.string.listening_to, trackInfoStr);
  }

  /**
    * Track a pending permission request and request write permission for
    * external storage. If permission has already been granted, proceed
    * along to invoke setRingtone().
    *
    * @param requestCode REQUEST_CODE_SET_RINGTONE,
    *            REQUEST_CODE_SET_NOTIFICATION or REQUEST_CODE_SET_ALARM.
    * @param trackIndex The index of the track in the playlist to pass to
    *            setRingtone if permissions are granted.
    */
  private void requestRingtonePermission(final int requestCode, final int trackIndex) {
    // Stores the request first so the rationale dialog and onRequestPermissionsResult can find it.
    // If storage write access is already granted, setRingtone runs at once and the fields are
    // cleared. Otherwise the system request is sent directly, or after a confirm dialog when a
    // rationale should be shown; declining that dialog clears the fields.
    pendingPermissionIndex = requestCode;
    pendingPermissionType  = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why write access to external storage is needed.
        DialogInterface.OnClickListener handler =
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionIndex = -1;
                  pendingPermissionType = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored code rather than the parameter, so it is whichever request is
                  // pending when OK is tapped.
                  ActivityCompat.requestPermissions(
                  Podcast19466.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionIndex);
                   break;

                default:
                  pendingPermissionIndex = -1;
                  pendingPermissionType = -1;
                  break;
              }
            }
          };

        DialogInterface.OnCancelListener cancelHandler =
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingPermissionIndex = -1;
              pendingPermissionType = -1;
            }
          };

        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          handler, cancelHandler);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // Request permission is unnecessary, just proceed.
      switch (requestCode) {
        // Request codes map one to one onto RingtoneManager types; an unknown code sets nothing.
        case REQUEST_CODE_SET_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SET_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SET_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // Don't have a permission request pending any more.
      pendingPermissionIndex = -1;
      pendingPermissionType = -1;
    }
  }

  /**
    * Ask the user to grant permission to write settings.
    *
    * @param requestCode The request code used to trigger the request.
    * @param trackIndex The index of the track in the playlist to pass to
    *           setRingtone if permissions are granted.
    */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // Always asks first: OK opens the system screen for this package, while Cancel or dismissal
    // clears the pending request. The fields stay set while the settings screen is open so
    // onActivityResult can resume through requestRingtonePermission.
    pendingPermissionIndex = requestCode;
    pendingPermissionType  = trackIndex;

    DialogInterface.OnClickListener handler =
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionIndex = -1;
              pendingPermissionType = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(
               Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI names this application so the settings screen opens its own entry.
              intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            default:
              pendingPermissionIndex = -1;
              pendingPermissionType = -1;
              break;
          }
        }
      };

    DialogInterface.OnCancelListener cancelHandler =
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionIndex = -1;
          pendingPermissionType = -1;
        }
      };

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      handler, cancelHandler);
  }

  /**
    * Process the permission response to a setRingtone() permission request.
    *
    * @param requestCode The request code used to trigger the original
    *          request.
    * @param permissions The permissions that were requested
    * @param grantResults {@link PackageManager#PERMISSION_GRANTED} or
    *          {@link PackageManager#PERMISSION_DENIED}
    */
  @Override
  public void onRequestPermissionsResult(
           int requestCode, String permissions[],
           int[] grantResults) {
    // pendingPermissionType carries the track index here. An empty result array, as when the
    // request is cancelled, counts as denied. The pending fields are cleared after every result,
    // including codes passed to the superclass.
    switch (requestCode) {
    case REQUEST_CODE_SET_RINGTONE: {
      if (grantResults.length > 0 &&
                 grantResults[0] ==
                   PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionType,
              RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case REQUEST_CODE_SET_NOTIFICATION: {
      if (grantResults.length > 0 &&
                 grantResults[0] ==
                   PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionType,
              RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case REQUEST_CODE_SET_ALARM: {
      if (grantResults.length > 0 &&
                 grantResults[0] ==
                   PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionType,
              RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions,
                              grantResults);
    }
    }

    // Don't have a permission request pending any more.
    pendingPermissionIndex = -1;
    pendingPermissionType = -1;
  }

  /**
   * Changes only the playlist's mode; the service and stored preferences are untouched. The single
   * Toast instance is reused, so rapid taps replace its text instead of queueing toasts.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  /**
    * Set the repeat mode on the service and the current playlist, if
    * any, and store it. If a message is provided, displays it in a toast.
    *
    * @param repeatMode the mode to set
    * @param message toast message to display, or null if none
    */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    // The mode goes to the service, then the playlist, then to REPEAT_MODE in a named preferences
    // file with a synchronous commit; the same reusable toast shows the message when one is given.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences pref = getSharedPreferences(
      "com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(
             "REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "",
                     Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Handled cases set the flag and may leave an intent, which is started after the switch;
   * unhandled ids, and repeat or shuffle items without a playlist, fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int itemId = item.getItemId();
    Intent intent = null;
    boolean overflowHandled = false;
    switch (itemId) {
      case R.id.share:
        {
          String shareText = "";
          // An active service's now-playing text is used unless it is empty or equals no_track,
          // then the current item's URI is appended. Example: text "Ep 2" gives the listening_to
          // text for "Ep 2", a space and the URI; with no usable text only the URI remains.
          if (audioService != null && audioService.isActive()) {
            String trackInfo = audioService.getNowPlayingText();
            if (trackInfo != null && trackInfo.length() > 0 &&
              !trackInfo.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, trackInfo);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              if (shareText.length() > 0) shareText += " ";
              shareText += audioItem.uri;
            }
          } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = buildShareText(audioItem);
          }

          // As a last resort, the text names the app resolved from podcastId.
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
          AppUtils.getAppName(this, podcastId));
          }
          intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(
            android.content.Intent.EXTRA_TEXT, shareText);
        }
        overflowHandled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          overflowHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          overflowHandled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          overflowHandled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          if (playlist != null) {
            setShuffleMode(shuffleMode, null);
            overflowHandled = true;
          }
        }
        break;
      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          if (playlist != null) {
            setShuffleMode(shuffleMode, null);
            overflowHandled = true;
          }
        }
        break;
      case R.id.refresh:
        // Saving the scroll row first lets refreshAdapter return to it once the expanded playlist
        // arrives.
        saveScrollState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast19466");
        overflowHandled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(
            new Intent(audioService.getStopAction(),
                null, this,
                audioService.getClass()));
        }
        overflowHandled = true;
        break;
      case R.id.goto_current_track:
        // Opens the episode screen only when the service plays this playlist and it has a current
        // index; otherwise a toast explains, and the item still counts as handled.
        if (playlist != null && audioService != null) {
          boolean useCurrent =
            playlist.isSamePlaylist(audioService.getPlaylist());
          int listPos = playlist.getCurrentIndex();
          if (useCurrent && listPos != - 1) {
            intent = new Intent(this, Podcast19466_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listPos);
            // The episode screen receives the playlist through the manager's static current
            // playlist, with only the index in the intent.
            Podcast19466_PlaylistManager.setCurrentPlaylist(playlist);
            overflowHandled = true;
          }
        }
        if (!overflowHandled) {
          Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
          overflowHandled = true;
        }
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        overflowHandled = true;
        break;
      default:
        break;
    }

    if (overflowHandled) {
      if (intent != null) {
        startActivity(intent);
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
    * Opens the episode at the given position.
    */
  @Override
  public final void onEpisodeClick(final int position) {
    // Negative positions such as RecyclerView.NO_POSITION are ignored. The playlist goes through
    // the manager's static slot as for goto_current_track, and the launch is handed to
    // AdLoader.showInterstitial wrapped in an IntentLauncher.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast19466_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast19466_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
    * Fills the context menu for the playlist item at the given position.
    */
  @Override
  public final void onCreateItemContextMenu(
         final ContextMenu menu,
         final int position) {
    // Builds the menu for one row; each item's id is the row position and its group id names the
    // action, which onContextItemSelected reads back. An invalid position leaves the menu empty.
    // Track info is always offered, and cache-related entries need a bound cache service: remote
    // rows not yet downloaded get entries chosen from cache states, other rows get entries chosen
    // from the playlist's playback state.
    if (playlist == null ||
              !playlist.isValidIndex(position)) return;
    AudioItem audioItem = playlist.getItem(position);

    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

    if (audioCacheService != null) {
      if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
               !audioCacheService.isDownloaded(audioItem.uri)) {
        if (sharedFlag) {
          CacheItem.CacheStatus cacheState;
          // cacheState is assigned inside the first comparison and reused by the rest. Download
          // needs a state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; download-and-play
          // additionally excludes STREAMING. Example: STREAMING offers Download only.
          boolean canDownload = audioCacheService != null
              && (cacheState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
              && cacheState != CacheItem.CacheStatus.DOWNLOADING
              && cacheState != CacheItem.CacheStatus.DOWNLOADED
              && cacheState != CacheItem.CacheStatus.PLAYING;
          if (canDownload) {
            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
              menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                  R.string.audio_context_menu_download_and_play);
            }
            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0,
                R.string.audio_context_menu_download);
          }
        }
        if (audioCacheService != null
            && audioCacheService.getState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
          menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
              R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheStatus cacheState;
        // Stream is offered for any state outside STREAMING, DOWNLOADING, DOWNLOADED and PLAYING,
        // for instance NONE or QUEUED.
        boolean canStream = audioCacheService != null
            && (cacheState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
            && cacheState != CacheItem.CacheStatus.DOWNLOADING
            && cacheState != CacheItem.CacheStatus.DOWNLOADED
            && cacheState != CacheItem.CacheStatus.PLAYING;
        if (canStream) {
          menu.add(CONTEXT_MENU_STREAM, position, 0,
              R.string.audio_context_menu_stream);
        }
        // Playing if it's the right track of the service's playlist.
        boolean playing = true;
        // A row counts as playing only when the service plays this playlist and the row is its
        // current index.
        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            || !playlist.isCurrent(position)) {
          playing = false;
        }
        if (playing && audioService.isPlaying()) {
          menu.add(CONTEXT_MENU_PAUSE, position, 0,
             R.string.audio_context_menu_pause);
        }
        // Stop, and a rewind based on the live position, need the row to be playing or paused;
        // otherwise rewind appears when the cache keeps saved progress for the URI.
        if (playing && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(CONTEXT_MENU_STOP, position, 0,
            R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(CONTEXT_MENU_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
          menu.add(CONTEXT_MENU_REWIND, position, 0,
              R.string.audio_context_menu_rewind);
        }
      } else {
        // Playing if it's the right track of the service's playlist.
        boolean playing = true;
        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            || !playlist.isCurrent(position)) {
          playing = false;
        }
        // This branch reads playlist.playbackState, copied from the service in
        // syncPlaylistWithService, while the remote branch asks the service directly. Play is
        // offered unless the row is playing in state Playing, Pause for Playing or Preparing, and
        // Stop for any state but Stopped.
        AudioService.PlaybackState state = playlist.playbackState;
        if (!playing ||
                 state != AudioService.PlaybackState.Playing) {
          menu.add(CONTEXT_MENU_PLAY, position, 0,
               R.string.audio_context_menu_play);
        }
        if (playing) {
          if (state == AudioService.PlaybackState.Playing ||
                     state ==
                AudioService.PlaybackState.Preparing) {
            menu.add(CONTEXT_MENU_PAUSE, position, 0,
               R.string.audio_context_menu_pause);
          }
          if (state !=
                     AudioService.PlaybackState.Stopped) {
            menu.add(CONTEXT_MENU_STOP, position, 0,
              R.string.audio_context_menu_stop);
          }
          if (audioService != null &&
                 audioService.getPosition() > 0) {
            menu.add(CONTEXT_MENU_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
        } else {
          int seekTo = audioCacheService.getProgress(audioItem.uri);
          if (seekTo > 0) {
            menu.add(CONTEXT_MENU_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
        }
        // Delete is offered only for files the cache reports as downloaded.
        if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
          menu.add(CONTEXT_MENU_DELETE, position, 0,
           R.string.audio_context_menu_delete);
        }
      }
    }

    // Added last, for every valid row, when sharing is enabled.
    if (shareEnabled) {
      menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0,
         R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id is the row position; -1 goes to the superclass. Every known group returns true
   * even when its checks leave nothing to do.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int menuItemIndex = item.getItemId();
    if (menuItemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent;
    switch (item.getGroupId()) {
    // Ringtone-type actions first secure write-settings access, then storage permission, and only
    // then reach setRingtone.
    case CONTEXT_MENU_RINGTONE_GROUP: {
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_CODE_SET_RINGTONE, menuItemIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, menuItemIndex);
        }
      }
      break;
    }
    case CONTEXT_MENU_NOTIFICATION_GROUP: {
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION,
                    menuItemIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION,
                    menuItemIndex);
        }
      }
      break;
    }
    case CONTEXT_MENU_ALARM_GROUP: {
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_CODE_SET_ALARM,
                    menuItemIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM,
                    menuItemIndex);
        }
      }
      break;
    }
    case CONTEXT_MENU_SHARE_GROUP: {
      if (shareEnabled) {
        // Builds share text for the chosen row and starts ACTION_SEND with it; a missing playlist
        // or item shows a toast instead.
        intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemIndex);
          if (audioItem != null) {
            String shareText = buildShareText(audioItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to,
          AppUtils.getAppName(this, podcastId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    }
    case CONTEXT_MENU_TRACK_INFO_GROUP: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        if (audioItem != null) {
          // The item is stored before showDialog because showDialog runs onPrepareDialog, which
          // reads pendingAudioItem to start the fetch.
          pendingAudioItem = audioItem;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
      break;
    }
    case CONTEXT_MENU_DOWNLOAD: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        // Only remote, non-live items are downloaded, through the bound service or, when unbound,
        // a DOWNLOAD intent with autoplay off sent with the application context.
        if (audioItem != null && audioItem.isRemote() &&
                 !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false);
          } else {
            // Otherwise start the audio caching service.
            Intent svc = new Intent(
             "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
             null, getApplicationContext(),
             AudioCacheService.class);
            svc.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                       audioItem.uri);
            svc.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                       false);
            startService(svc);
          }
        }
      }
      break;
    }
    case CONTEXT_MENU_CANCEL_DOWNLOAD: {
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    }
    case CONTEXT_MENU_DELETE: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteFile(audioItem.uri);
          } else {
            // Otherwise start the audio caching service.
            Intent svc = new Intent(
             "com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
             null, getApplicationContext(),
             AudioCacheService.class);
            svc.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                         audioItem.uri);
            startService(svc);
          }
        }
      }
      break;
    }
    // Stream and Play share playTrack, which plays the row through the audio service.
    case CONTEXT_MENU_STREAM:
    case CONTEXT_MENU_PLAY: {
      playTrack(menuItemIndex);
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast19466");
      break;
    }
    case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        if (audioItem != null && audioItem.isRemote() &&
                 !audioItem.type.isLiveStream()) {
          // A fresh request code keeps this PendingIntent from matching one made for another row,
          // since matching ignores extras.
          int requestCode = RequestCodes.next();
          // Playback starts through this intent once the download
          // has completed.
          PendingIntent autoPlayIntent =
            createPlayPendingIntent(
              this,
              playlist,
              menuItemIndex,
              audioItem.title,
              requestCode);
          if (autoPlayIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri,
                         false, true, autoPlayIntent);
            } else {
              // Otherwise start the audio caching service.
              Intent svc = new Intent(
               "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
               null, getApplicationContext(),
               AudioCacheService.class);
              svc.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                         audioItem.uri);
              svc.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                         true);
              svc.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                         autoPlayIntent);
              startService(svc);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast19466");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    }
    case CONTEXT_MENU_PAUSE: {
      // See if it's the same as the one playing.
      if (audioService == null || playlist == null) {
        break;
      }
      // Pause acts only on the service's current row of this playlist; any other row is ignored,
      // and Stop below follows the same rule.
      if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                 !playlist.isCurrent(menuItemIndex)) {
        break;
      }
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent i = new Intent(audioService.getPauseAction(),
                   null, this,
                   audioService.getClass());
      startService(i);
      break;
    }
    case CONTEXT_MENU_STOP: {
      // See if it's the same as the one playing.
      if (audioService == null || playlist == null) {
        break;
      }
      if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                 !playlist.isCurrent(menuItemIndex)) {
        break;
      }
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent i = new Intent(audioService.getStopAction(),
                   null, this,
                   audioService.getClass());
      startService(i);
      break;
    }
    case CONTEXT_MENU_REWIND: {
      // See if it's the same as the one playing.
      boolean handled = false;
      if (audioService == null || playlist == null) {
        break;
      }
      // The current row is rewound live and its saved progress reset; any other row only has its
      // saved progress set to 0, which needs the cache service. Rows are redrawn only when one of
      // these happened.
      if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                 playlist.isCurrent(menuItemIndex)) {
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        audioService.seekTo(0);
        if (audioCacheService != null) {
          audioCacheService.setProgress(
            playlist.getUri(menuItemIndex),
            0);
        }
        handled = true;
      } else if (audioCacheService != null) {
        audioCacheService.setProgress(
          playlist.getUri(menuItemIndex),
          0);
        handled = true;
      }
      if (handled) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the system retains a non-configuration instance across a configuration change;
    // onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDestroy() {
    // Cancels the running track info fetch and drops the item and service references; unbinding
    // has already happened in onStop.
    if (trackInfoTaskRef != null) {
      trackInfoTaskRef.cancel(true);
      trackInfoTaskRef = null;
    }
    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(final int color, final int titleColor) {
    // -1 leaves the previous toolbar color in place.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Keys mirror those read in onCreate. The info dialog's scroll offset is read from the live
    // view only while it is showing; otherwise the key is absent and onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saved on every pause so a later refreshAdapter returns to the same row.
    saveScrollState();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
    * Create the track info dialogs.
    */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // The info dialog's inflated view is kept in trackInfoView, which onPrepareDialog fills and
    // onSaveInstanceState reads for its scroll offset; OK and cancel both clear showingTrackInfo.
    // Cancelling the progress dialog stops a running fetch and removes the dialog so the next
    // request creates it anew.
    Dialog dialog;
    switch (id) {
    case DIALOG_TRACK_INFO: {
      trackInfoView =
        LayoutInflater.from(this).inflate(
          R.layout.audio_track_info,
          null);

      dialog = new AlertDialog.Builder(this)
               .setCancelable(true).
               setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                 new DialogInterface.OnClickListener() {
                   @Override
                   public final void onClick(DialogInterface dialog, int id) {
                     showingTrackInfo = false;
                   }
                 })
               .setOnCancelListener(
                 new DialogInterface.OnCancelListener() {
                   @Override
                   public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                   }
                 })
               .create();
      break;
    }
    case DIALOG_GET_TRACK_INFO: {
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(
        getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTaskRef != null) {
              trackInfoTaskRef.cancel(true);
              trackInfoTaskRef = null;
              pendingAudioItem = null;
              // removeDialog discards the cached dialog instead of only hiding it.
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
      break;
    }
    default: {
      dialog = super.onCreateDialog(id);
    }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs on every showDialog. For the info dialog, each of the five fields shows its heading,
    // divider and text when non-empty and hides all three otherwise, and the title falls back to
    // track_has_no_title. For the progress dialog, it starts the fetch that fits the pending item.
    switch (id) {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo && trackInfoView != null) {
        TextView showTitle =
          (TextView) trackInfoView.findViewById(R.id.title_text);
        if (showTitle != null) {
          showTitle.setText(trackInfoTitle != null &&
                      trackInfoTitle.length() > 0 ?
                      trackInfoTitle :
                      getString(
                        R.string.track_has_no_title));
        }
        View heading =
          trackInfoView.findViewById(R.id.artist_heading);
        View line =
          trackInfoView.findViewById(R.id.artist_line);
        TextView showArtist =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (showArtist != null) {
            showArtist.setText(trackInfoArtist);
            showArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (showArtist != null) {
            showArtist.setVisibility(View.GONE);
          }
        }

        // showArtist is reused for the album, year and stream text views, following the same
        // show-or-hide pattern.
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        showArtist =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (showArtist != null) {
            showArtist.setText(trackInfoAlbum);
            showArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (showArtist != null) {
            showArtist.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        showArtist =
          (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (showArtist != null) {
            showArtist.setText(trackInfoYear);
            showArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (showArtist != null) {
            showArtist.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        showArtist =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (showArtist != null) {
            showArtist.setText(trackInfoShoutcast);
            showArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (showArtist != null) {
            showArtist.setVisibility(View.GONE);
          }
        }

        heading =
          trackInfoView.findViewById(R.id.description_heading);
        line =
          trackInfoView.findViewById(R.id.description_line);
        TextView showDescription =
          (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (showDescription != null) {
            showDescription.setText(trackInfoDescription);
            showDescription.setVisibility(View.VISIBLE);

            final ScrollView scroller =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // Posted so scrolling happens after the new text is laid out; trackInfoScrollY is 0
              // for a fresh dialog and the saved offset after recreation.
              scroller.post(new Runnable() {
                @Override
                public final void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (showDescription != null) {
            showDescription.setVisibility(View.GONE);
          }
        }
      }
      break;
    case DIALOG_GET_TRACK_INFO:
      if (pendingAudioItem != null) {
        final AudioItem item = pendingAudioItem;
        // Live streams are queried for stream info unless their URL matches lastBadHtml; then the
        // dialog opens at once with StreamInfo.empty(), which applyTrackInfo treats as no result.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingAudioItem = item;
            Downloader.DownloadListener streamResultHandler =
              new TrackDownloadListener(this, item);
            StreamInfoTask task =
              new StreamInfoTask(streamResultHandler);
            trackInfoTaskRef = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          pendingAudioItem = item;
          TrackInfoCallback fileResultHandler =
            new TrackInfoCallbackImpl(this, item);
          String assetPath = item.uri;
          // Assets are opened with the playlist folder as prefix, so folder "f" and URI "a.mp3"
          // give "f/a.mp3", and a null or empty folder leaves the URI as is; other items go to
          // RemoteInfoTask by URI.
          if (item.isAsset()) {
            AssetInfoTask task =
              new AssetInfoTask(fileResultHandler);
            trackInfoTaskRef = task;
            try {
              String assetSubDir = playlist != null ? playlist.folder : null;
              if (assetSubDir != null && !"".equals(assetSubDir)) {
                assetPath = assetSubDir + "/" + assetPath;
              }
              task.execute(getAssets().openFd(assetPath));
            } catch(IOException ex) {
              // If the asset cannot be opened, the fields get the item's basic info and the
              // progress dialog is removed on the handler; showingTrackInfo is not set, so no info
              // dialog follows.
              ex.printStackTrace();
              trackInfoTaskRef = null;
              pendingAudioItem = null;

              if (handler == null) return;
              handler.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      applyTrackInfo(item,
                        StreamInfo.empty());
                      removeDialog(DIALOG_GET_TRACK_INFO);
                      supportInvalidateOptionsMenu();
                    }
                  });
            }
          } else {
            RemoteInfoTask task =
              new RemoteInfoTask(fileResultHandler);
            trackInfoTaskRef = task;
            task.execute(assetPath);
          }
        }
      } else {
        // Without a pending item, as after a cancelled fetch, only the options menu is rebuilt.
        if (handler == null) return;
        handler.post(
          new Runnable() {
            @Override
            public final void run() {
              supportInvalidateOptionsMenu();
            }
          });
      }
      break;

    default:
      break;
    }
  }

  /**
    * Reload or re-expand an expandable playlist depending on what the
    * playlist manager has done with it.
    */
  @Override
  protected void onRestart() {
    // Runs only for expandable playlists. An EXPANDED status stored by the manager triggers a new
    // expansion, SAVED a load accepting a file up to 86,400,000 ms old; other statuses leave the
    // list as is.
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Podcast19466_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  /**
   * Share stays only when shareMenuEnabled, refresh only when refreshNeeded. The stored refresh
   * item lets showRefreshProgress and hideRefreshProgress act on it, and a progress request made
   * before the menu existed is applied now; without the item both methods only touch the flag.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Uses the same condition as the goto_current_track handler, so the item is hidden exactly
    // when that handler would only show a toast.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean useCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int listPos = playlist.getCurrentIndex();
        if (useCurrent && listPos != - 1) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
    * Save the playlist if needed, unbind from the services and
    * unregister the receivers.
    */
  @Override
  public void onStop() {
    // Teardown order: save an expandable playlist unless the manager is busy, stop the sync,
    // unbind the audio service, detach the cache from the adapter, save the cache, unbind it,
    // unregister the receivers, then drop cached views. Receivers are nulled here so each onStart
    // registers exactly one of each.
    super.onStop();
    if (playlistExpandable) {
      if (!Podcast19466_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // unbindService is only valid after bindService, so the requested flag covers a bind whose
    // connection has not arrived yet.
    if (serviceBound || serviceStartRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
    if (adapter != null) {
      // Rows lose the cache service before it is unbound so they stop querying it.
      adapter.setCacheService((AudioCacheApi) null);
    }

    AudioCacheService.saveCacheIfChanged(this, audioCacheService);

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
    * Bind to the audio services and register the receivers.
    */
  @Override
  public void onStart() {
    // Reads the default play mode, binds AudioService with START, and both starts and binds
    // AudioCacheService; a started service keeps running after onStop unbinds until it is stopped.
    // When the cache is still bound, its files are reloaded instead. Each receiver is registered
    // only when its field is null, matching the nulling in onStop.
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;

      Intent intent = new Intent(
          "com.mivorio.dev430593.app453820.audio.action.START",
          null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;

      Intent intent = new Intent(
                   "com.mivorio.dev430593.app453820.AudioCache.action.START",
                   null, getApplicationContext(),
                   AudioCacheService.class);
      startService(intent);
      // BIND_IMPORTANT asks the system to raise the cache service to the priority of this client
      // while it is in the foreground.
      bindService(intent, cacheConnection,
               Context.BIND_AUTO_CREATE |
                 Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
                 audioCacheService.setCurrentFile("audio_cache.dat");
                 audioCacheService.loadAndMerge(
                   "Podcast19466_cache.dat");
    }

    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter(
        "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction(
                   "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction(
        "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction(
                   "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
      cacheFilter.addAction(
                   "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
      cacheFilter.addAction(
                   "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
      // An intent matches a filter only when every category it carries is listed there, so
      // broadcasts tagged CATEGORY_DEFAULT still match.
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
      filter.addAction(
        "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
        "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * After the settings screen returns, the decision rests on canWriteSettings rather than
   * resultCode: granted access resumes the stored request through the storage-permission step, and
   * refusal clears it.
   */
  @Override
  public void onActivityResult(int requestCode,
          int resultCode,
          Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionIndex != -1 &&
                pendingPermissionType != -1) {
          requestRingtonePermission(pendingPermissionIndex, pendingPermissionType);
        }
      } else {
        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
    * Display a confirm dialog with the given message, click handler and
    * cancel handler.
    *
    * @param dialogText message to display
    * @param handler click handler callback
    * @param cancelHandler cancel handler callback
    */
  private void showConfirmDialog(
            final String dialogText,
            final DialogInterface.OnClickListener handler,
            final DialogInterface.OnCancelListener cancelHandler) {
    // One listener serves both OK and Cancel and tells them apart by the which value; back presses
    // and outside touches go to cancelHandler instead.
    new AlertDialog.Builder(this)
           .setMessage(dialogText)
           .setPositiveButton(android.R.string.ok, handler)
           .setNegativeButton(android.R.string.cancel, handler)
           .setOnCancelListener(cancelHandler)
           .create()
           .show();
  }

  /**
   * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
   * Prev and next go to the service only when it plays this playlist; otherwise they just move the
   * playlist's own index and redraw. The shuffle indicator toggles; the repeat indicator cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back, a null mode counting as OFF.
   */
  @Override
  public void onClick(final View v) {
    int id;
    if (v == null) return;
    id = v.getId();
    if (id == R.id.play) {
      if (audioService == null) return;
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      Intent i = new Intent(audioService.getPlayAction(),
                  null, this,
                  audioService.getClass());
      i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
      i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      startService(i);

      // analytics.
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast19466");
    } else if (id == R.id.pause) {
      if (audioService == null) return;
      Intent i = new Intent(audioService.getPauseAction(),
                  null, this,
                  audioService.getClass());
      startService(i);
    } else if (id == R.id.stop) {
      if (audioService == null) return;
      Intent i = new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
      startService(i);
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        Intent i = new Intent(audioService.getPreviousAction(),
                    null, this,
                    audioService.getClass());
        startService(i);
      } else if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        playlist.previous();
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        Intent i = new Intent(audioService.getNextAction(),
                    null, this,
                    audioService.getClass());
        startService(i);
      } else if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
    * Brings the cache states of the playlist's items in line with the
    * cached files and the player's state. Returns true if anything changed.
    */
  final class CacheSyncTask extends AsyncTask {
    public CacheSyncTask() {}

    /**
     * Snapshots the playlist and both services at the start, so later field changes do not affect
     * this pass, and stops early when cancelled. For each cached track it reconciles the download
     * flag with the file on storage, queues queued remote downloads again when allowed, and marks
     * stale PLAYING or STREAMING rows STOPPED; with a service, the playing row then gets
     * STREAMING, PLAYING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = playlist;
      AudioCacheService audioCacheService = Podcast19466.this.audioCacheService;
      AudioService audioService = Podcast19466.this.audioService;
      boolean changed = false;
      if (currentPlaylist != null && audioCacheService != null) {
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead; the
          // later checks also require samePlaylist, so no row is treated as playing then.
          AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingItem);
              if (audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // A downloaded item whose file is gone, or whose storage is unavailable, loses its
                // keep flag; a DOWNLOADED status without the flag is confirmed when the file
                // exists and reset to NONE when it does not.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                    audioCacheService.setKeepFile(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setKeepFile(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus state = cacheItem.status;
                // Queued items that are remote and not live streams are queued again only when
                // StorageUtils allows downloads.
                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                  if (track.isRemote() && !track.type.isLiveStream()) {
                    audioCacheService.download(track.uri, false);
                  }
                } else if ((state == CacheItem.CacheStatus.PLAYING
                    || state == CacheItem.CacheStatus.STREAMING)
                    && (!samePlaylist || !isPlayingTrack)) {
                  // Example: the service moves from row 2 to row 3; row 2, still PLAYING, becomes
                  // STOPPED here and row 3 gets its new state below.
                  audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isPlayingTrack) {
                AudioCacheService service;
                CacheItem.CacheStatus newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    service = audioCacheService;
                    newState = CacheItem.CacheStatus.STREAMING;
                  } else {
                    service = audioCacheService;
                    newState = CacheItem.CacheStatus.PLAYING;
                  }
                } else {
                  // A stopped service leaves the current row's state as set above.
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = audioCacheService;
                  newState = CacheItem.CacheStatus.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; rows needing no change skip to the next
          // item, and every other cached row marks the pass as changed.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setKeepFile(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setKeepFile(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the boxed boolean from doInBackground; rows are redrawn only when the pass
      // finished uncancelled and changed something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

/**
 * Fills the track info fields from the item alone, matching what applyTrackInfo does without a
 * stream result, closes the progress dialog, clears the fetch references and shows the info
 * dialog; it touches dialogs, so it must run on the main thread.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
   final Podcast19466 podcast;
   final AudioItem item;
   
   ShowTrackInfoRunnable(Podcast19466 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      podcast.removeDialog(DIALOG_GET_TRACK_INFO);
      podcast.trackInfoTaskRef = null;
      podcast.pendingAudioItem = null;
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(DIALOG_TRACK_INFO);
   }
}

/**
 * Routes a stream result to showTrackInfo, which posts the dialog work. On the two listed error
 * codes it records the given string in lastBadHtml, which isNewBadHtml compares with item URIs, so
 * a later request for a matching stream skips the fetch and opens the dialog at once.
 */
static final class TrackDownloadListener implements Downloader.DownloadListener
{
   final Podcast19466 podcast;
   final AudioItem item;
   
   TrackDownloadListener(Podcast19466 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onStreamInfo(StreamInfo result)
   {
      podcast.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String downloadResult, int statusCode)
   {
      // Only these status codes keep the stream's address; every other code is ignored.
      if (statusCode == Downloader.ERROR_HTTP_STATUS || statusCode == Downloader.ERROR_BAD_PAGE)
      {
         podcast.lastBadHtml = downloadResult;
      }
   }
}

/**
 * Closes the progress dialog and shows a failure toast; it touches views, so it must run on the
 * main thread.
 */
static final class TrackInfoFailedRunnable implements Runnable
{
   final Podcast19466 podcast;
   
   TrackInfoFailedRunnable(Podcast19466 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void run()
   {
      podcast.removeDialog(DIALOG_GET_TRACK_INFO);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
}
