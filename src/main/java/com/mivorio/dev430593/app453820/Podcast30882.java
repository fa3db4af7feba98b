/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through bound and started services. The activity binds AudioService and
 * AudioCacheService in onStart and releases both in onStop. In between it reacts to local
 * broadcasts from those services, the playlist manager service and the ringtone service through
 * four inner receivers. The playlist is built directly from resource arrays in onCreate or, when
 * expandable, is loaded or expanded by Podcast30882_PlaylistManager, which hands results back
 * through its static loaded-playlist slot and a broadcast. Context-menu group ids and dialog ids 2
 * and 3 tie menu building, selection and the track-info fetch to their handlers, so each id must
 * match across methods. RefreshCacheTask reconciles cache entries with files on disk and with the
 * service's playing track whenever a service connects or a cache file loads.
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
import android.content.res.AssetFileDescriptor;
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
import java.util.Date;

/**
 * Implements View.OnClickListener for the transport and indicator buttons and both PlaylistAdapter
 * listener interfaces, so updateAdapter can pass this activity to the adapter as its click and
 * context-menu callback.
 */
public class Podcast30882 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {
  // Whether the download items are offered in the context menu
  private static boolean downloadMenuEnabled;
  // Our parent activity
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
  // Audio service
  private AudioService audioService;
  // Handle broadcasts from our service
  private AudioServiceReceiver audioServiceReceiver;
  // Have we bound the cache service?
  private boolean cacheBound;
  /**
   * Set when bindService for the cache is issued and cleared in onStop; together with cacheBound
   * it keeps onStart from binding a second time while a connection is still pending.
   */
  private boolean cacheBinding;
  /**
   * Live reference to the bound cache service; null before the first connection and after onStop,
   * so each use checks it first or falls back to sending an intent to the service.
   */
  private AudioCacheService audioCacheService;
  // Our receivers
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * Receivers are created and registered in onStart only while null, and onStop unregisters and
   * nulls them, so each start and stop cycle registers each receiver once.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  // The local broadcast manager
  private LocalBroadcastManager broadcastManager;
  /**
   * Only the newest RefreshCacheTask is referenced; every place that launches one cancels the
   * previous one first, and onStop cancels and drops it.
   */
  private RefreshCacheTask refreshTask;
  // The track info dialog view
  private View trackInfoView;
  // The track info dialog scroll position
  int trackInfoScrollY;
  // Used by track info dialog
  String trackInfoTitle;
  /**
   * These strings feed dialog 2: showTrackInfo fills them, onPrepareDialog reads them, and they
   * survive recreation through the saved-instance bundle.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Used while getting metadata
  AudioItem pendingTrack;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask currentTask;
  // Last metadata error, so we don't keep trying to get from bad url
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that Podcast30882_PlaylistManager must load
   * or expand; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and updateAdapter, which start track 0 when it is set and no
   * explicit autoPlayTrack exists, then clear it.
   */
  private boolean autoPlayPending;
  // Remember what we are doing, when recreating
  private boolean retainingConfig;
  // The main content view
  protected RecyclerView recyclerView;
  /**
   * Kept so saveListPosition can read the first visible row and restoreScrollPosition can scroll
   * back to it.
   */
  protected LinearLayoutManager layoutManager;
  // Our menu, used to toggle progress
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner should appear once the menu exists, because
   * showRefreshAction can run before onCreateOptionsMenu has set refreshMenuItem.
   */
  private boolean progressActive;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it from the playlist being
   * expandable.
   */
  private boolean needRefreshAction;
  // Whether we are in the process of showing the track info dialog
  boolean showingTrackInfo;
  // The current playlist
  private Playlist playlist;
  private AudioCacheApi cacheSource;
  /**
   * Cleared in onStop; progressUpdater and the position broadcast return early or skip their
   * update while it is null.
   */
  private SeekBar seekBar;
  // The current position view
  private TextView currentTimeView;
  // The scrolling text view
  private TextView titleView;
  private int toolbarColor;
  // The current status string
  private String statusText;
  // The calling package's titleId
  int podcastId = -1;
  // Used if waiting for Write Settings permission
  private int pendingRingtoneType = -1;
  /**
   * Together with pendingRingtoneType, carries the requested ringtone across the permission dialog
   * and the system settings screen; -1 in either means nothing is pending.
   */
  private int pendingTrackIndex = -1;
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * One Toast is reused by the repeat and shuffle setters, so repeated taps update a single
   * toast's text.
   */
  private Toast toast = null;
  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;
  // Have we bound the audio service?
  private boolean serviceBound = false;
  /**
   * True from bindService until onStop; onStart skips binding while either flag is set, and onStop
   * unbinds when either is set, because a pending binding already holds the connection.
   */
  private boolean serviceBinding = false;
  // Is ringtone setting allowed for this playlist?
  private boolean ringtoneAllowed = false;
  /**
   * Like ringtoneAllowed, these gate context-menu groups 2 and 3 in onContextItemSelected; when
   * false the selection is ignored.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  // Is sharing enabled for this playlist?
  private boolean shareEnabled = false;
  /**
   * Decides in onCreateOptionsMenu whether the share action is kept in the toolbar or removed.
   */
  private boolean shareMenuVisible = false;
  /**
   * Flip-flop for the blink runnable: a run shows the time view when true and hides it when false,
   * then inverts the flag.
   */
  private boolean timeVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it run on the UI
   * thread where dialogs can be removed and shown.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  // Pending auto-play (taken care of in onCreate)
  private int autoPlayTrack = -1;
  // Connection to our services
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is the app's ServiceBinder, and the service object is read from its
      // serviceReference.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // With no local playlist yet nothing is handed over; the PLAYLIST_LOADED receiver calls
      // syncWithService later instead.
      if (playlist != null
          && audioService != null) {
        Playlist svcList = audioService.getPlaylist();
        // A non-empty service playlist that matches ours replaces the local copy, so rows show the
        // service's current index and state; a different non-empty one keeps playing untouched,
        // and an empty or missing one receives our playlist.
        if (svcList != null
            && svcList.size() != 0) {
          if (playlist.isSamePlaylist(svcList)) {
            // Playing our playlist, use service's copy of the list
            playlist = svcList;
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            final PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
            if (adp != null) {
              adp.setPlaylist(svcList);
            }
          }
          // Otherwise don't start the service playing
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
        }
        // Now that we have a service connection, check cache state immediately
        // via a local AsyncTask
        if (refreshTask != null) {
          refreshTask.cancel(true);
        }
        refreshTask = new RefreshCacheTask();
        if (refreshTask != null) {
          refreshTask.execute();
        }
        // An explicit autoPlayTrack from the launching intent wins over autoPlayPending, which
        // starts track 0; both are cleared so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The menu is rebuilt in every case so goto_current_track visibility is recomputed against
      // the newly connected service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  // Our connection to the cache
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected first and this podcast's own cache file merged into it;
      // onStart repeats the same pair when the service is already bound.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast30882_cache.dat");

      // Autoplay is re-armed on the audio service only when it already holds this playlist.
      if (audioService != null
          && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setAutoPlay(true);
      }
      // The adapter reads download states through the cache, so it receives the service before the
      // refresh task marks rows dirty and redraws them.
      final PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
      if (adp != null) {
        adp.setCacheService(audioCacheService);
      }

      // Now that we have cache items, check their state immediately
      // via a local AsyncTask
      if (refreshTask != null) {
        refreshTask.cancel(true);
      }
      refreshTask = new RefreshCacheTask();
      if (refreshTask != null) {
        refreshTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheSource = null;
      // The adapter loses its cache reference so rows stop querying a service whose process is
      // gone.
      final PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
      if (adp != null) {
        adp.setCacheService((AudioCacheApi) null);
      }
    }
  };
  // Blinks the current position view
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Each run flips the time view between visible and invisible; while the view is still null
      // the flag is left unchanged.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Copies the service position into the seek bar and time label, then reposts itself after 1000
   * ms for as long as the service reports playing, so the loop ends on its own after a pause or
   * stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }

      int msec = audioService.getPosition();
      // A position of -1 means none is known: the bar gets -1 and the label shows 0:00; otherwise
      // the millisecond value goes to the bar and, formatted by TimeFormatter, to the label.
      if (msec != -1) {
        seekBar.setProgress(msec);
        // The time view is looked up lazily whenever the field is still null.
        if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText(TimeFormatter.formatTime(msec));
        }
      } else {
        seekBar.setProgress(msec);
        if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText("0:00");
        }
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Wraps createPlayIntent in a service PendingIntent; download-and-play hands it to the cache
   * service as its autoplay action.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String buttonTitle, int requestCode) {
    Intent intent = createPlayIntent(context, playlist, trackIndex, buttonTitle);
    // PendingIntent matching ignores extras, and every play intent here has the same action and
    // target class. Only requestCode keeps pending plays for different tracks apart, so callers
    // pass a fresh RequestCodes.next() value.
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
   * playlist exists, the manager's action prefix, an optional button title and a PendingIntent
   * that reloads Podcast30882_playlist.json. A null or empty title is left out rather than sent as
   * an empty extra.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String buttonTitle) {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
    }
    String prefix = Podcast30882_PlaylistManager.getActionPrefix();
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", prefix);
    if (buttonTitle != null && !buttonTitle.isEmpty()) {
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", buttonTitle);
    }
    // Tell the service how to reload the playlist in case it's been destroyed
    Intent load = Podcast30882_PlaylistManager.createLoadIntent(context, "Podcast30882_playlist.json");
    // Each reload PendingIntent gets its own request code from RequestCodes.next(), so getService
    // does not return an earlier PendingIntent with that earlier one's extras.
    PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), load, 0);
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pi);
    return intent;
  }

  /**
   * Builds share text for one item: the title, an optional parenthesised part with artist, album
   * and formatted date, then the uri, all wrapped by the listening_to string. For title Intro,
   * artist Quartet and album Live with no date the inner text is Intro (Quartet, Live) followed by
   * a space and the uri. With an empty or null title the uri alone is used when it is present.
   */
  private String buildTrackLabel(AudioItem info) {
    String track = "";
    if (info != null) {
      track = info.title;
      if (track != null && track.length() > 0) {
        String artist = info.artist;
        String album = info.album;
        String year = info.date;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Present parts are joined with a comma and a space, in the order artist, album, date; the
        // date string is parsed by DateParser and rendered as an abbreviated date in the device
        // locale.
        if (haveArtist || haveAlbum || haveYear) {
          track += " (";
          if (haveArtist) {
            track += artist;
            if (haveAlbum) {
              track += ", " + album;
            }
            if (haveYear) {
              Date date = DateParser.parse(year);
              track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (haveAlbum) {
            track += album;
            if (haveYear) {
              Date date = DateParser.parse(year);
              track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            if (haveYear) {
              Date date = DateParser.parse(year);
              track += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          track += ")";
        }
        if (track.length() > 0) {
          track += " ";
        }
        track += info.uri;
      } else {
        String url = info.uri;
        if (url != null && url.length() > 0) {
          track = info.uri;
        }
      }
    }
    // The label is always wrapped in listening_to, even when track is empty.
    return getString(R.string.listening_to, track);
  }

  /**
   * WRITE_EXTERNAL_STORAGE is needed before the item goes to SetRingtoneService. The menu group (1
   * ringtone, 2 notification, 3 alarm) is stored first and also serves as the permission request
   * code, so onRequestPermissionsResult can map it back to a RingtoneManager type. With the
   * permission already held the mapping happens here and the pending values are cleared at once.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a confirm dialog explains first; OK requests the
      // permission with the stored group as request code, and Cancel or dismissal forgets the
      // pending ringtone.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Podcast30882.this,
                        new String[]{
                            permission
                        },
                        pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // Go ahead and request the permission
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                permission
            },
            type);
      }
    } else {
      // We already have permission
      // Go ahead and use it
      switch (type) {
        // Group 3 maps to 4, RingtoneManager.TYPE_ALARM; groups 1 and 2 already equal
        // TYPE_RINGTONE and TYPE_NOTIFICATION.
        case 1:
          setAsRingtone(trackIndex, 1);
          break;
        case 2:
          setAsRingtone(trackIndex, 2);
          break;
        case 3:
          setAsRingtone(trackIndex, 4);
          break;
        default:
          // Do nothing
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks Podcast30882_PlaylistManager to load the saved JSON playlist; the result returns as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillisecs is passed through unchanged:
   * onCreate sends one day (86,400,000 ms) or 0, onRestart the same day value.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.action.LOAD", null, this, Podcast30882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30882_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Receives fetched metadata for an item, with siteInfo possibly null or empty for non-stream
   * items. The fetch state is cleared at once, then on the UI thread progress dialog 3 is removed
   * and info dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo siteInfo) {
    currentTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcast;
          // Stream details appear only for a real StreamInfo: a song title is appended below the
          // item title after a blank line, and online status, listeners, peak, maximum and bitrate
          // become separate lines.
          if (siteInfo != null
              && siteInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");

            if (siteInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + siteInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            shoutcast = getString(
                siteInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += crlf
                + getString(R.string.metadata_current_listeners, siteInfo.currentListeners, siteInfo.uniqueListeners);
            shoutcast += crlf
                + getString(R.string.metadata_peak_listeners, siteInfo.peakListeners);
            shoutcast += crlf
                + getString(R.string.metadata_max_listeners, siteInfo.maxListeners);
            shoutcast += crlf
                + getString(R.string.metadata_bitrate, siteInfo.bitrate);

          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are always blanked here, so onPrepareDialog hides those
          // sections; only title, stream details and description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Mark us as showing track info
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the local playlist, stores its enum name under REPEAT_MODE
   * in the named preferences file with a synchronous commit, and shows the optional toast. A null
   * or empty toastText only skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = "REPEAT_MODE";
        String value = mode.name();
        editor.putString(key, value);
        editor.commit();
      }
    }
    if (toastText != null) {
      if (toastText.length() > 0) {
        String str = toastText;
        if (str != null) {
          if (str.length() > 0) {
            if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
              toast.setText(str);
              toast.show();
            }
          }
        }
      }
    }
  }

  /**
   * One listener serves both buttons, so callers switch on the button id; back press or an outside
   * tap reaches cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * False without a cache service or with a null or empty path. Otherwise true only if the
   * mapped file exists on disk.
   */
  private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String path) {
    return audioCacheService != null
        && path != null
        && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
   * non-null uri counts as new. Dialog 3 uses it to skip fetching stream metadata from the last
   * failing uri.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
   * this package with request code 50, which onActivityResult picks up to retry; Cancel or
   * dismissal clears the pending ringtone.
   */
  private void requestWriteSettingsPermission(final int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                startActivityForResult(intent, 50);
              }
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  // Keeps the current track of the given playlist in step with the one the service plays
  private void syncWithService(Playlist list) {
    if (audioService != null && list != null) {
      Playlist svcList = audioService.getPlaylist();
      if (svcList != null) {
        Playlist.prepare();
        // The equality test runs against the playlist field, while the same-playlist check and the
        // index update use the list argument; when the two are equal only the playback state is
        // copied.
        if (!svcList.isEqualTo(playlist)) {
          // A service playing some other playlist is left alone: the method returns before handing
          // list over.
          if (!svcList.isSamePlaylist(list)) {
            return;
          }
          // The service's own index is used unless it is -1 or its item differs from the service's
          // current item; then the current item is looked up in list, first as an item and then by
          // uri. Example: service index 3, but its current item sits at 5 in the freshly loaded
          // list, so list moves to 5.
          int index = svcList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = list.indexOf(current);
              if (index == -1) {
                index = list.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // A -1 or out-of-range result leaves list's current index unchanged.
          if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
          }
        }
        // Copying the playback state lets the local-play context menu decide pause and stop
        // without querying the service.
        list.playbackState = audioService.getPlaybackState();
      }
      // Reached unless the early return fired, including when the service had no playlist, so the
      // service then holds list with player type 2.
      audioService.setPlaylist(list);
      audioService.playerType = 2;
    }
  }

  /**
   * Stores the text for the saved state under StatusText and writes it into the title view,
   * looking the view up again when the field was cleared.
   */
  private void showStatus(String msg) {
    statusText = msg;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(msg);
    }
  }

  /**
   * Moves the local cursor, then asks the service to play position through a started-service
   * intent. The item comes from the adapter; without an adapter item or a service only the cursor
   * moves. A saved cache progress of 0 or more is sent as SEEK_TO so playback resumes at that
   * point.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item;
    if (adp != null) {
      item = adp.getItem(position);
    } else {
      item = null;
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
      if (audioCacheService != null) {
        int progress = audioCacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // titleView is dropped so the next showStatus looks it up again.
      titleView = null;
      // Binds with the same intent when no binding exists, so onServiceConnected later runs its
      // playlist adoption and autoplay checks.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * type is a RingtoneManager constant (1, 2 or 4). Checks run in order: mounted external storage,
   * a playlist, a valid item, not a live stream, and for TYPE_RINGTONE a device with telephony;
   * the first failing check shows a long toast. Otherwise SetRingtoneService receives the item,
   * the playlist folder and the type, and its result broadcasts reach SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem info = null;
        if (playlist.isValidIndex(trackIndex)) {
          info = playlist.getItem(trackIndex);
        }
        if (info != null) {
          if (info.isLiveStream()) {
            final String typeText = getTypeLabel(type);
            String error = getString(R.string.unable_to_set_live_stream, typeText);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, error, duration).show();
          } else if (!hasTelephony()
              && type == RingtoneManager.TYPE_RINGTONE) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
          } else {
            Context ctx = this;
            Intent intent = new Intent(ctx, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", info);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          int duration = Toast.LENGTH_LONG;
          Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
        }
      } else {
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(this, R.string.error_no_playlist, duration).show();
      }
    } else {
      final String typeText = getTypeLabel(type);
      String error = getString(R.string.unable_to_set_no_external_storage, typeText);
      int duration = Toast.LENGTH_LONG;
      Toast.makeText(this, error, duration).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to label strings and throws IllegalArgumentException for
   * anything else, so callers must pass 1, 2 or 4, not the menu group number 3.
   */
  private String getTypeLabel(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
      }
      break;
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
      }
      break;
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
      }
      break;
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }

  /**
   * Yields podcast_event.
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Starts an EXPAND run in the playlist manager. Before the service starts, a manual playlist
   * built from the expander path, with the current shuffle mode and repeat OFF, is stored in the
   * manager's loaded-playlist slot, and the resource array ids for files, titles, descriptions and
   * types travel as extras with a request to save after expanding. The spinner shows until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30882_PlaylistManager.class);
    {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Podcast30882/podcast_playlist_27";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast30882_Episode";
      Playlist expandedPlaylist = expander.build();
      Podcast30882_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
    }
    {
      intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30882_track_files);
      intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30882_track_titles);
    }
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30882_track_descriptions);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30882_track_types);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30882_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * The adapter is created once; later calls only give it the new playlist and cache. Autoplay
   * runs only while the service is stopped, or paused on a different playlist. A requested
   * autoPlayTrack is cleared whether it played or not.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as context, click listener and
    // context-menu listener plus the row layout; the cache may still be null then and arrives
    // later through setCacheService.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          playlist,
          audioCacheService,
          R.layout.podcast_list_row_podcast30882));
    } else {
      final PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
      if (adp != null) {
        adp.setPlaylist(playlist);
        if (audioCacheService != null) {
          adp.setCacheService(audioCacheService);
        }
      }
    }

    // Scrolling happens after the adapter has its playlist so the saved row index can be reached.
    restoreScrollPosition();

    // Nothing autoplay-related happens until both playlist and service exist; the request then
    // waits for onServiceConnected.
    if (playlist != null
        && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist svcList = audioService.getPlaylist();
        boolean isSameAsSvc = playlist.isSamePlaylist(svcList);
        // Example: a stopped service plays the requested track; a service paused on this same
        // playlist does not, so a paused episode is not restarted from the list.
        if (audioService.isStopped()
            || (audioService.isPaused()
            && !isSameAsSvc)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        Playlist svcList = audioService.getPlaylist();
        boolean isSameAsSvc = playlist.isSamePlaylist(svcList);
        if (audioService.isStopped()
            || (audioService.isPaused()
            && !isSameAsSvc)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Only the local playlist changes; the service is not told and nothing is persisted here. The
   * toast still shows when there is no playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(toastText);
      toast.show();
    }
  }

  /**
   * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Reads listIndex from this activity's private preferences, 0 when never saved, and scrolls the
   * list there.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Called from onPause and before a refresh, so updateAdapter can return to the first fully
   * visible row; the playback state name and current track index are stored alongside.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible and is stored as 0.
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);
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
   * Routes prev and next to the service and filters out service broadcasts about another playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Writing system settings is a runtime grant only from API 23; earlier versions report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns it off.
   */
  private boolean hasTelephony() {
    Context ctx = this;
    TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasTelephony = true;
    if (manager != null) {
      hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expands the refresh item into its progress view when the menu exists; otherwise sets
   * progressActive so onCreateOptionsMenu shows it once the item is found.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  /**
   * progressActive is cleared in every case, so a later menu rebuild does not bring the spinner
   * back.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * The current playlist is placed in the manager's static slot before the SAVE intent is sent,
   * the same handoff used when opening an episode screen.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.action.SAVE", null, Podcast30882.this, Podcast30882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30882_playlist.json");
    Podcast30882_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. The episode screen gets
   * the track index as an extra and the playlist through the manager's static slot; CLEAR_TOP
   * reuses an existing instance in the task. AdLoader.showInterstitial receives an IntentLauncher
   * wrapping the intent.
   */
  @Override
  public final void onEpisodeClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast30882_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast30882_PlaylistManager.setLoadedPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Builds the long-press menu for one row. Each entry uses a group id as its command and the row
   * position as its item id, which onContextItemSelected decodes; track info (6) appears for any
   * valid row, share (4) when enabled, and playback and download commands only while the cache
   * service is bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      if (audioCacheService != null) {
        // Remote, non-local items not yet downloaded take the streaming branch; every other item,
        // including remote items already downloaded, takes the local-play branch below.
        if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
          // Download commands need downloadMenuEnabled and a cache state outside QUEUED,
          // DOWNLOADING, DOWNLOADED and PLAYING; Download and play (11) is also held back while
          // STREAMING, Download (12) is not.
          if (downloadMenuEnabled) {
            String url = item.uri;
            boolean canDownload = false;
            if (audioCacheService != null) {
              final CacheItem.CacheStatus status = audioCacheService.getState(url);
              canDownload = status != CacheItem.CacheStatus.QUEUED
                  && status != CacheItem.CacheStatus.DOWNLOADING
                  && status != CacheItem.CacheStatus.DOWNLOADED
                  && status != CacheItem.CacheStatus.PLAYING;
            }
            if (canDownload) {
              if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          boolean isDownloading = false;
          {
            String url = item.uri;
            if (audioCacheService != null) {
              isDownloading = audioCacheService.getState(url) == CacheItem.CacheStatus.DOWNLOADING;
            }
          }
          // Cancel download (13) is offered only while the cache reports DOWNLOADING.
          if (isDownloading) {
            menu.add(
                13,
                position,
                0,
                R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = false;
          {
            String url = item.uri;
            if (audioCacheService != null) {
              final CacheItem.CacheStatus status = audioCacheService.getState(url);
              canStream = status != CacheItem.CacheStatus.STREAMING
                  && status != CacheItem.CacheStatus.DOWNLOADING
                  && status != CacheItem.CacheStatus.DOWNLOADED
                  && status != CacheItem.CacheStatus.PLAYING;
            }
          }
          // Stream (14) appears unless the item is already streaming, downloading, downloaded or
          // playing.
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // In this branch pause and stop follow the service's live state, unlike the local
          // branch, which reads playlist.playbackState.
          boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          isPlaying = isPlaying && playlist.isCurrent(position);
          if (isPlaying
              && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Stop (17) needs this row current and the service playing or paused; rewind (18) then
          // needs a live service position past 0, while a non-current row needs a saved cache
          // progress past 0.
          if (isPlaying
              && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null) {
              int pos = audioService.getPosition();
              if (pos > 0) {
                menu.add(
                    18,
                    position,
                    0,
                    R.string.audio_context_menu_rewind);
              }
            }
          } else {
            String url = item.uri;
            int progress = audioCacheService.getProgress(url);
            if (progress > 0) {
              menu.add(
                  18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }
          }
        } else {
          // Local play
          boolean canPause = false;
          boolean canStop = false;
          boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          isPlaying = isPlaying && playlist.isCurrent(position);
          // Play (15) shows unless this row is current and Playing; pause needs Playing or
          // Preparing; stop needs anything but Stopped. Rewind follows the same position and
          // progress rules as the streaming branch.
          AudioService.PlaybackState state = playlist.playbackState;
          if (!isPlaying
              || state != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isPlaying) {
            if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
              canPause = true;
            }
            if (state != AudioService.PlaybackState.Stopped) {
              canStop = true;
            }
          }
          if (canPause) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (canStop) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          if (isPlaying) {
            if (audioService != null) {
              int pos = audioService.getPosition();
              if (pos > 0) {
                menu.add(
                    18,
                    position,
                    0,
                    R.string.audio_context_menu_rewind);
              }
            }
          } else {
            String url = item.uri;
            int progress = audioCacheService.getProgress(url);
            if (progress > 0) {
              menu.add(
                  18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }
          }
          // Delete (19) appears only for items the cache reports as downloaded.
          if (item != null) {
            String url = item.uri;
            if (audioCacheService.isDownloaded(url)) {
              menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
          }
        }
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30882_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] names = getResources().getStringArray(R.array.activity_000_classes);
    return names;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    Context ctx = this;
    MivorioActivity.ParentChecker resolver = parentResolver;
    boolean isParentReachable = resolver.isReachable(this, "material");
    return isParentReachable;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * With the grant now present and both pending values set, the ringtone flow restarts at the
   * storage-permission step; without the grant the pending values are dropped. Every code still
   * reaches the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1) {
          if (pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the transport and indicator buttons by view id; a null view does nothing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        // Play hands our playlist to the service and starts its current index, or 0 without a
        // playlist; the analytics Play event is sent only when the service is bound.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
          startService(intent);
          {
            String eventName = getEventName();
            String desc = getActivityTitleForAnalytics();
            String category = "Podcast";
            String action = "Play";
            String label = "Podcast30882";
            Analytics.trackEvent(category, action, label);
          }
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local cursor moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adp = recyclerView.getAdapter();
            if (adp != null) {
              adp.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adp = recyclerView.getAdapter();
            if (adp != null) {
              adp.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from whatever getShuffleMode
        // reports, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
        // starts from OFF, and setRepeatMode still updates the service and preferences.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          }
          break;
          case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          }
          break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Decodes commands from onCreateItemContextMenu: the group id picks the action and the item id
   * is the track index. An item id of -1 and unknown groups go to the superclass; every handled
   * group returns true even when its guard skips the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // Groups 1 to 3 share one flow: each needs its allowed flag, then goes either straight to
      // the storage-permission step or first to the write-settings request.
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
      }
      break;
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
      }
      break;
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
      }
      break;
      case 4: {
        // Shares plain text built by buildTrackLabel, falling back to listening_to with the app
        // name when the label is empty; a missing playlist or item shows an error toast and
        // nothing is started.
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem info = playlist.getItem(itemId);
            if (info != null) {
              String text = buildTrackLabel(info);
              if (text.length() == 0) {
                String title = AppUtils.getAppName(this, podcastId);
                text = getString(R.string.listening_to, title);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
      }
      break;
      // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
      // metadata fetch.
      case 6: {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            pendingTrack = selectedItem;
            showDialog(3);
          }
        }
      }
      break;
      // Download and play applies only to remote, non-live items: a PendingIntent with a fresh
      // request code carries the play command for this track and goes to the cache as its autoplay
      // action. With the cache bound the call is direct; otherwise a DOWNLOAD intent starts the
      // cache service with the same autoplay extras.
      case 11: {
        if (playlist != null) {
          AudioItem info = playlist.getItem(itemId);
          if (info != null
              && info.isRemote()
              && !info.isLiveStream()) {
            int requestCode = RequestCodes.next();
            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, info.title, requestCode);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(info.uri, false, true, pendingIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", info.uri);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              {
                String eventName = getEventName();
                String desc = getActivityTitleForAnalytics();
                String category = "Podcast";
                String action = "Play";
                String label = "Podcast30882";
                Analytics.trackEvent(category, action, label);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      // Download only: the same remote, non-live guard as group 11, with autoplay off and no
      // analytics event.
      case 12: {
        if (playlist != null) {
          AudioItem info = playlist.getItem(itemId);
          if (info != null
              && info.isRemote()
              && !info.isLiveStream()) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", info.uri);
              intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.download(info.uri, false);
            }
          }
        }
      }
      break;
      // Cancel works only through a bound cache; without one nothing is sent.
      case 13: {
        if (playlist != null
            && audioCacheService != null) {
          AudioItem info = playlist.getItem(itemId);
          if (info != null) {
            audioCacheService.cancelDownload(info.uri);
          }
        }
      }
      break;
      // Stream and Play share playTrack and the same Play analytics event.
      case 14:
      case 15: {
        playTrack(itemId);
        {
          String eventName = getEventName();
          String desc = getActivityTitleForAnalytics();
          String category = "Podcast";
          String action = "Play";
          String label = "Podcast30882";
          Analytics.trackEvent(category, action, label);
        }
      }
      break;
      // Pause and Stop act only when the service plays this playlist and this row is its current
      // item, so a menu opened on another row does not affect the playing track.
      case 16: {
        if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(itemId)) {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      case 17: {
        if (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(itemId)) {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      // Rewind on the current item seeks the service to 0 and resets the saved progress; on other
      // items only the saved progress resets. Rows redraw after either, and nothing happens
      // without a bound audio service.
      case 18: {
        if (audioService != null) {
          if (playlist != null) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
            boolean refresh = false;
            if (isPlaying) {
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String url = playlist.getUri(itemId);
                audioCacheService.setProgress(url, 0);
              }
              refresh = true;
            } else if (audioCacheService != null) {
              String url = playlist.getUri(itemId);
              audioCacheService.setProgress(url, 0);
              refresh = true;
            }
            if (refresh) {
              final RecyclerView.Adapter adp = recyclerView.getAdapter();
              if (adp != null) {
                adp.notifyDataSetChanged();
              }
            }
          }
        }
      }
      break;
      // Delete goes straight to a bound cache, or through a DELETE intent that starts the cache
      // service.
      case 19: {
        if (playlist != null) {
          AudioItem info = playlist.getItem(itemId);
          if (info != null) {
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", info.uri);
              startService(intent);
            } else {
              audioCacheService.deleteFile(info.uri);
            }
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up local broadcasting
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Setup custom title bar
    setToolbarTitle(R.string.Podcast30882_activity_title);

    // Get reference to our list view
    RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
    recyclerView = rv;
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // podcastId keeps any value set before creation; -1 means look it up now.
    if (podcastId == -1) {
      podcastId = AppUtils.getPodcastId(this);
    }

    // opened is true when track info was showing or a metadata fetch was pending at save time, and
    // it makes the playlist load pass a max age of 0 instead of one day.
    boolean opened;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      opened = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        opened = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatus(statusText);
      }
      // Spinner, refresh-action and expandable flags come back from the bundle so a recreation
      // during expansion keeps them.
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      opened = false;
    }

    Intent intent = getIntent();
    // Autoplay comes from the launching intent only on a fresh start, so recreation after rotation
    // does not start playback again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // If not already loading
    if (!Podcast30882_PlaylistManager.isLoading(this)) {
      // Expandable playlists go through the manager and arrive by broadcast; others are built at
      // once from the four resource arrays and shown through updateAdapter.
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Podcast30882_track_types,
          R.array.Podcast30882_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !opened ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30882/podcast_playlist_27";
        expander = expander.addTracks(this, R.array.Podcast30882_track_files,
            R.array.Podcast30882_track_titles,
            R.array.Podcast30882_track_descriptions,
            R.array.Podcast30882_track_types
        );
        expander.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast30882_Episode";
        playlist = expander.build();
        updateAdapter();
      }
    } else {
      // While the manager is already loading, a restored bundle keeps its flags; a fresh start
      // recomputes needRefreshAction from the resources, and an expansion in progress shows the
      // spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Podcast30882_track_types,
            R.array.Podcast30882_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast30882_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // We want to use the music stream when adjusting volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Auto-load banner ads in the layout with the designated ID
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 is the track-info sheet and 3 the indeterminate progress shown while metadata loads;
   * onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // views and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Mark us as no longer showing track info
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Mark us as no longer showing track info
                showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running task and removes dialog 3 so the
            // next request builds a fresh one; with no task running the dialog just closes.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Share stays only when shareMenuVisible is set. The refresh item is kept and remembered only
   * when needRefreshAction is set, and a pending spinner request is replayed now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Auto-load banner ads in the layout with the designated ID
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
  }

  /**
   * Cancels any metadata task and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  public void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handlers set processed to false when they cannot act, which passes the item on to the
    // superclass.
    boolean processed = true;

    switch (item.getItemId()) {
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
      }
      break;
      // The repeat options need a playlist and change mode without a toast.
      case R.id.repeat_mode_off: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
      }
      break;
      // Opens the episode for the current index only when the service plays this playlist, the
      // same test onPrepareOptionsMenu uses for visibility; otherwise a no_current_track toast
      // shows.
      case R.id.goto_current_track: {
        boolean gotTrack = false;
        if (playlist != null) {
          if (audioService != null) {
            boolean isSameAsSvc = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            if (isSameAsSvc) {
              if (currentIndex != -1) {
                Intent intent = new Intent(this, Podcast30882_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast30882_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(intent);
                gotTrack = true;
              }
            }
          }
        }
        if (!gotTrack) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      break;
      // While the service is active the text is listening_to with its now-playing text, skipped
      // when it equals the no_track string, followed by the current uri; otherwise buildTrackLabel
      // on the local current item; with nothing found, listening_to with the app name.
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null
              && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem info = audioService.getCurrentItem();
          if (info != null) {
            if (title.length() > 0) {
              title += " ";
            }
            title += info.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            title = buildTrackLabel(playlist.getCurrentItem());
          }
        }
        if (title.length() == 0) {
          title = AppUtils.getAppName(this, podcastId);
          title = getString(R.string.listening_to, title);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
      }
      break;
      case R.id.refresh: {
        // The list position is saved before expanding, so updateAdapter scrolls back to the same
        // row when PLAYLIST_EXPANDED arrives.
        saveListPosition();
        refreshPlaylist();
        String eventName = getEventName();
        String desc = getActivityTitleForAnalytics();
        String category = "Podcast";
        String action = "Refresh";
        String label = "Podcast30882";
        Analytics.trackEvent(category, action, label);
      }
      break;
      case R.id.shuffle_mode_off: {
        // The shuffle options need a playlist and change mode without a toast.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
        } else {
          processed = false;
        }
      }
      break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
        } else {
          processed = false;
        }
      }
      break;
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      default: {
        processed = false;
      }
    }

    boolean result = processed;
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * The position is saved on every pause so restoreScrollPosition has a current value after
   * recreation or refresh.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Runs each time dialog 2 or 3 is shown, including a re-show after recreation. For 2 each of the
   * five sections is filled, or its heading, divider and text are hidden together when its value
   * is empty. For 3 it starts the metadata task for pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              // A null or empty title shows track_has_no_title instead.
              String title = trackInfoTitle;
              if (title == null
                  || title.length() == 0) {
                title = getString(R.string.track_has_no_title);
              }
              titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null
                && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null
                && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null
                && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            View descrHeading = trackInfoView.findViewById(R.id.description_heading);
            View descrLine = trackInfoView.findViewById(R.id.description_line);
            TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
              if (descrHeading != null) {
                descrHeading.setVisibility(View.VISIBLE);
              }
              if (descrLine != null) {
                descrLine.setVisibility(View.VISIBLE);
              }
              if (descrText != null) {
                descrText.setText(trackInfoDescription);
                descrText.setVisibility(View.VISIBLE);
                // The saved offset is applied in a posted runnable because the new text is not
                // laid out yet, and ScrollView clamps scrollTo to its current content height.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descrHeading != null) {
                descrHeading.setVisibility(View.GONE);
              }
              if (descrLine != null) {
                descrLine.setVisibility(View.GONE);
              }
              if (descrText != null) {
                descrText.setVisibility(View.GONE);
              }
            }
          }
        }
      }
      break;
      case 3: {
        // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which case
        // dialog 2 opens at once with StreamInfo.empty(). Other items read tags from an asset file
        // descriptor or from the remote uri, with a callback that carries this activity and the
        // item.
        final AudioItem info = pendingTrack;
        if (info != null) {
          if (info.isLiveStream()) {
            if (isNewBadHtml(info.uri)) {
              pendingTrack = info;
              Downloader.DownloadListener listener = new Podcast30882DownloadListener(this, info);
              StreamInfoTask task = new StreamInfoTask(listener);
              currentTask = task;
              task.execute(new String[]{info.uri});
            } else {
              showTrackInfo(info, StreamInfo.empty());
            }
          } else {
            pendingTrack = info;
            TrackInfoCallback listener = new Podcast30882TrackInfoCallback(this, info);
            if (info.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              currentTask = task;
              try {
                String fileName = info.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Assets sit under the playlist folder when one is set: folder clips and uri a.mp3
                // open clips/a.mp3.
                if (folder != null && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                task.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                // When the asset cannot be opened, the fetch state clears and dialog 3 is removed
                // in a posted runnable, after this prepare call returns.
                e.printStackTrace();
                currentTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              currentTask = task;
              task.execute(new String[]{info.uri});
            }
          }
        } else {
          // With no pending item, for example after a restore without GettingTrackInfo, there is
          // nothing to fetch, so the progress dialog is removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // goto_current_track shows only when the service holds this playlist and the local current
    // index is not -1.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean isVisible = false;
      if (playlist != null
          && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean isSameAsSvc = playlist.isSamePlaylist(svcPlaylist);
        int currentIndex = playlist.getCurrentIndex();
        if (isSameAsSvc
            && currentIndex != -1) {
          isVisible = true;
        }
      }
      item.setVisible(isVisible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the menu groups used as codes in setRingtoneWithPermission, and 3
   * maps to TYPE_ALARM (4). A denial or empty result sets nothing, and the pending values are
   * cleared on every path, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists act here: ads resume, and the manager status picks the next step.
   * EXPANDED runs expansion again; SAVED reloads with a max age of 24*60*60*1000 = 86,400,000 ms,
   * one day; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Podcast30882_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Sets retainingConfig until the next onPause and lets the superclass supply the retained
   * object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    Object object = null;
    // Mark us as being in the process of retaining our non-config state
    retainingConfig = true;
    // Allow parent to save custom config instance
    object = super.onRetainCustomNonConfigurationInstance();
    return object;
  }

  /**
   * Every key written here is read back under the same name in onCreate, so a rename must change
   * both. The dialog scroll offset comes from the live view only while track info is showing;
   * otherwise no key is written and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four local receivers; onStop undoes each step. The cache
   * service is started before binding so it keeps running after unbind, while the audio service is
   * bound here and started by the play intents.
   */
  @Override
  public void onStart() {
    super.onStart();

    // The preferred play mode is stored in playerType on each start.
    final PlayMode defaultPlayer = PodcastPreferences.getDefaultPlayMode(this);
    playerType = defaultPlayer;
    if (!serviceBound
        && !serviceBinding) {
      serviceBinding = true;
      Context context = this;
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      int flags = Context.BIND_AUTO_CREATE;
      bindService(intent, audioServiceConnection, flags);
    }
    if (!cacheBound
        && !cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // BIND_IMPORTANT asks the system to raise the cache service to this activity's foreground
      // importance while bound.
      int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
      bindService(intent, cacheServiceConnection, flags);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast30882_cache.dat");
    }

    // All receivers go through LocalBroadcastManager, so they see only broadcasts sent inside this
    // app process.
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Reverses onStart: save an expandable playlist unless a save is already running, cancel the
   * cache refresh, unbind the audio service, detach and save the cache before unbinding it,
   * unregister the receivers, drop view references and hide the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Podcast30882_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }
    // Unbinding also covers a pending binding; both flags reset so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
    if (adp != null) {
      adp.setCacheService((AudioCacheApi) null);
    }
    // The cache is saved while the reference is still set, because audioCacheService is nulled
    // after unbinding.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    if (cacheBound || cacheBinding) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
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
    titleView = null;
    seekBar = null;
    // Hiding also clears progressActive, so a menu rebuilt while stopped shows no spinner.
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    // A color of -1 leaves toolbarColor unchanged.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; both are accepted without
   * further action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * Takes the manager's results. LOADED and EXPANDED replace the local playlist with the manager's
   * loaded one; NOT_LOADED falls back to expanding from resources; SAVED is ignored; ERROR hides
   * the spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // autoStart is decided against the old local playlist before it is replaced: true when the
        // service has no playlist or holds the same one.
        boolean autoStart;
        if (audioService != null) {
          Playlist svcList = audioService.getPlaylist();
          autoStart = svcList == null
              || svcList.isSamePlaylist(playlist);
        } else {
          autoStart = false;
        }
        // Repeat is forced OFF and shuffle carried over from the old playlist, since
        // getShuffleMode runs before playlist is reassigned.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Podcast30882_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: syncWithService adopts the service's current index before the adapter
          // redraws, and the save then writes that state.
          syncWithService(playlist);
          updateAdapter();
          savePlaylist();
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoStart;
        if (audioService != null) {
          Playlist svcList = audioService.getPlaylist();
          autoStart = svcList == null
              || svcList.isSamePlaylist(playlist);
        } else {
          autoStart = false;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Podcast30882_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          updateAdapter();
          // No save follows expansion here, because the EXPAND intent already asked the manager to
          // save. The spinner is hidden even when no playlist came back.
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev430593.app453820.Podcast30882.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Check error
        String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
          switch (statusValue) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Keeps rows in step with the cache service: status changes and reloads of this activity's cache
   * files redraw the list, deletions of this playlist's files show a toast, and error messages
   * show as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Update cache view state, to reflect status change of one item
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() > 0) {
            if (playlist != null) {
              playlist.indexOf(fromUri);
            }
          }
        }
      } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
        // The deletion toast appears only when the uri belongs to this playlist.
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() > 0) {
            if (playlist != null) {
              int index = playlist.indexOf(fromUri);
              if (index != -1) {
                Toast.makeText(Podcast30882.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
        String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
        if (loadedFile != null) {
          // Only loads of the two cache files this activity uses start a fresh reconciliation pass
          // and a redraw.
          if (loadedFile.equals("audio_cache.dat")
              || loadedFile.equals("Podcast30882_cache.dat")) {
            if (refreshTask != null) {
              refreshTask.cancel(true);
            }
            refreshTask = new RefreshCacheTask();
            if (refreshTask != null) {
              refreshTask.execute();
            }
            final RecyclerView.Adapter adp = recyclerView.getAdapter();
            if (adp != null) {
              adp.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (error != null) {
          if (error.length() > 0) {
            Toast.makeText(Podcast30882.this, error, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Drops every service broadcast unless the service plays this playlist, so playback from another
   * screen does not touch these rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
        String svcState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
        {
          // A state change redraws all rows so play, pause and stop markers follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates reach the seek bar and time label only while the seek bar is set.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        }
      } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
        // Service errors go through showStatus into the title view and are kept as StatusText
        // across recreation.
        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (error != null) {
          showStatus(error);
        }
      }
    }
  }

  // Handle background cache housekeeping, and refresh views when done
  final class RefreshCacheTask extends AsyncTask<Object, Object, Object> {
    public RefreshCacheTask() {
    }

    /**
     * Runs on a background thread over a snapshot of the three fields taken at entry, so
     * reassignment on the UI thread does not change this pass. Returns whether any cache entry
     * changed, as a boxed Boolean for onPostExecute. The loops test isCancelled before each item,
     * so cancel(true) from a newer launch ends the pass early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dirty = false;
      final AudioCacheService audioCacheService = Podcast30882.this.audioCacheService;
      final Playlist playlist = Podcast30882.this.playlist;
      final AudioService audioService = Podcast30882.this.audioService;
      if (playlist != null
          && audioCacheService != null) {
        final boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
        final boolean autoCache = StorageUtils.isDownloadAllowed();

        if (audioService != null) {
          final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
          // When another playlist plays, rows compare against AudioItem.empty() instead of the
          // service's current item.
          final AudioItem currentTrack = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

          // Make sure we have the current states for all potential cache items
          final int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean sameTrack = item.isSameAs(currentTrack);

              // Keep the cache item state up to date
              if (audioCacheService.isInCache(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // Downloaded flag set but storage unavailable or the file gone: the keep flag is
                // dropped. Example: a cached file removed outside the app keeps downloaded true
                // until this pass calls setKeepFile(url, false).
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                    audioCacheService.setKeepFile(url, false);
                    dirty = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setKeepFile(url, true);
                  } else {
                    audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                  }
                  dirty = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued remote, non-live items start downloading when StorageUtils allows
                // downloads.
                if (autoCache && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote()
                      && !item.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.STREAMING)
                    && (!playingThis
                    || !sameTrack)) {
                  // Not playing this one, don't show it as playing
                  audioCacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                  dirty = true;
                }
              }

              // Mark the current track as playing or paused
              if (playingThis
                  && sameTrack) {
                CacheItem.CacheStatus status;
                if (audioService.isPlaying()) {
                  status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                } else if (audioService.isPaused()) {
                  status = CacheItem.CacheStatus.PAUSED;
                } else {
                  continue;
                }
                audioCacheService.setState(url, status);
                dirty = true;
              }
            }
          }
        } else {
          // Make sure we have the current states for all potential cache items
          final int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              // Keep the cache item state up to date
              if (audioCacheService.isInCache(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // Without the service only the file checks run; continue skips the dirty flag for
                // entries that need no change.
                if (cacheItem.downloaded) {
                  if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setKeepFile(url, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setKeepFile(url, true);
                  } else {
                    audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                  }
                }
                dirty = true;
              }
            }
          }
        }
      }

      return dirty;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only after an uncancelled pass that changed something, and only while the list view
     * exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean dirty = (Boolean) result;
      if (!isCancelled()
          && dirty
          && recyclerView != null) {
        final RecyclerView.Adapter adp = recyclerView.getAdapter();
        if (adp != null) {
          adp.notifyDataSetChanged();
        }
      }
    }
  }
}
