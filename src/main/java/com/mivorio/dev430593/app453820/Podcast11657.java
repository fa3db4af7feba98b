/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * for them through bound services. The episode list is either built directly from resource arrays
 * or, when it can be expanded, loaded and expanded by the playlist manager service, whose replies
 * arrive as local broadcasts. onStart binds the audio and cache services and registers four
 * receivers; onStop saves the playlist, cancels the background cache sync, unbinds and
 * unregisters, so service and receiver state is set up and torn down with each start and stop. The
 * adapter, the options menu and the context menu all read the shared playlist, audioService and
 * audioCacheService fields, and any of these can be null when they run.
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
 * Serves as the click listener for the player buttons and as the episode-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this instance to the adapter when it creates it.
 */
public class Podcast11657
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so it is shared by every instance. While it is false, onCreateItemContextMenu adds
   * neither the download entry nor the download-and-play entry, although cancel-download and
   * stream can still appear.
   */
  private static boolean downloadEnabled;
  /**
   * Shared by all instances and consulted by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every method
   * null-checks it because clicks and broadcasts can arrive before the connection does.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheServiceStarted is set in onStart before the cache service connects, so a second onStart
   * between binding and connection neither starts nor binds it again; onStop clears both flags
   * when it unbinds.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it, and
   * onSaveInstanceState reads the description scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Contents of the track info dialog. They are filled by setStreamTrackInfo or by the metadata
   * callback in onPrepareDialog, written to the saved state and read back in onCreate, so the
   * dialog can be rebuilt after the activity is recreated; trackInfoScrollY restores the
   * description scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched while progress dialog 3 is up; a non-null value means a
   * fetch is outstanding. It is saved as a Parcelable, and onCreate treats a restored value as a
   * track info restore.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A URL that canFetchStreamInfo refuses, so stream info is not requested for it again; it is
   * saved and restored with the instance state. volatile makes a write from any thread visible to
   * the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the resource arrays describe a playlist that the playlist manager must load or expand;
   * it decides whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, track 0 is played once the service is
   * connected or the list is refreshed; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action of the options menu. It is null until the menu is created, and null again when
   * the menu drops the refresh entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
   * starts it then. It is saved under StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh entry; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; its OK button and its cancel listener
   * clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * -1 until onCreate looks it up; used for the app name in the share-text fallbacks.
   */
  int podcastId = -1;
  /**
   * A ringtone request parked while a permission prompt or the settings screen is open. -1 in both
   * fields means nothing is parked, and onActivityResult resumes only when both are set.
   */
  private int pendingGroup = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode streamMode = PlayMode.STREAM;
  /**
   * One Toast reused by setRepeatMode and setShuffleMode, so a quick series of taps replaces its
   * text instead of queueing several toasts.
   */
  private Toast toast = null;
  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;
  /**
   * audioServiceBinding is raised before bindService is called, so onStart does not bind again
   * while a connection is still pending; onStop resets both flags together.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility phase of the current-time label; timeBlinker flips it on every run.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity, the main thread. The track info callbacks
   * post their dialog changes to it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index to play once the service and list are ready, read from the AutoPlayTrack extra on
   * a fresh launch. -1 means none, and it goes back to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. The binder carries a reference to the service, which is read on
   * connect. audioServiceBound is what playTrack checks before binding again; onStop unbinds
   * when it or audioServiceBinding is set.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The reference can yield null. audioService then stays null, the playlist block below is
      // skipped, and only the bound flag and the menu change.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      isLoggingEnabled();
      if (playlist != null && audioService != null)
      {
        // If the service already holds a non-empty playlist and it is this podcast's, the activity
        // adopts the service's instance so the list shows its current index and state; a different
        // podcast's playlist is left playing untouched. A null or empty service playlist is
        // replaced by this activity's playlist.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(isCacheEnabled());
        }
        isCacheEnabled();
        // Started only once the service is known, so the sync pass can mark the cache state of the
        // playing item.
        startCacheSync();
        // An explicit track from the launch intent wins over autoPlayPending, which plays track 0.
        // Both are cleared so the request is served only once.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Recomputes the go-to-current-track item, whose visibility in onPrepareOptionsMenu depends
      // on the service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The shared audio_cache.dat is made current first, and this podcast's cache file is then
      // merged in. onStart repeats the same two calls when the service is already bound.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast11657_cache.dat");
      isCacheEnabled();
      // Auto-play is switched on only when the service is playing this podcast's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setAutoPlay(true);
      }
      // The adapter gets the service so rows can show download state; the disconnect handler and
      // onStop hand it null again.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // The adapter loses the cache service here, so rows no longer query it.
      cacheServiceBound = false;
      cacheSource = null;
      isCacheEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(null);
      }
    }
  };
  /**
   * Each run toggles the current-time label. blinkOn starts false, so the first run hides the
   * label, the second shows it, and so on. Nothing happens until the label has been found.
   */
  private BlinkController timeBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (blinkOn)
        {
          view = currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          view = currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Refreshes the seek bar and time label from the service. While the service is playing it
   * reschedules itself through the seek bar every 1000 ms, so the loop ends once playback stops or
   * the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position. The bar is given -1, which ProgressBar clamps to
          // its minimum, and the label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast11657.this.progressUpdater, 1000L);
          }
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Each caller passes a fresh request code because PendingIntent matching ignores extras. With a
   * shared code, a play intent for another track would match an existing one and, with flags 0,
   * keep that one's extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }

  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    // Explicit PLAY intent for AudioService with the track index and player type 2. The playlist
    // id is added only when a playlist is given, and the title only when it is non-empty.
    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast11657_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
    }
    // Also carries a PendingIntent, with its own fresh request code, that asks the playlist
    // manager to load this podcast's saved playlist JSON.
    Intent loadIntent = Podcast11657_PlaylistManager.createLoadIntent(context, "Podcast11657_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds the share text: the title, then whichever of artist, album and formatted date exist
   * inside parentheses joined by ", ", then the URI, all passed to the listening_to string. For
   * title "Ep 1", artist "A", no album and a date, the text is "Ep 1 (A, <date>) <uri>". Without a
   * title the URI alone is used, and a null item passes an empty argument.
   */
  private String getListeningToText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String pubDate = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = pubDate != null && pubDate.length() > 0;
        if (hasArtist || hasAlbum || hasDate)
        {
          String details = title + " (";
          Date date;
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate)
            {
              // The date string is parsed by DateParser and formatted as a date with abbreviated
              // names and no time of day.
              date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (!hasAlbum)
          {
            // With only a date, the date follows the opening parenthesis directly, without a
            // separator, giving "Ep 1 (<date>)".
            if (hasDate)
            {
              date = DateParser.parse(pubDate);
              details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else
          {
            details = details + album;
            if (hasDate)
            {
              date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          title = details + ")";
        }
        // title is non-empty on this path, so a single space always separates it from the URI.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The request is stored in pendingGroup and pendingIndex first, because a permission prompt
   * answers asynchronously. Groups 1, 2 and 3 stand for ringtone, notification and alarm. The group number
   * doubles as the permission request code, which onRequestPermissionsResult maps back with the
   * same table.
   */
  private void setRingtoneWithPermission(int group, int index)
  {
    this.pendingGroup = group;
    this.pendingIndex = index;
    // Without the storage permission the request stays parked. Either a rationale dialog asks
    // first or the system prompt appears at once, and onRequestPermissionsResult finishes the job.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Podcast11657.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroup);
              return;
            }
            // Any button other than OK drops the parked request.
            pendingGroup = -1;
            pendingIndex = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingGroup = -1;
            pendingIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
      return;
    }
    // Permission is already granted, so the ringtone is set now and the parked request is cleared.
    // An unknown group sets nothing.
    switch (group)
    {
    case 1:
      setRingtone(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(index, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingGroup = -1;
    this.pendingIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON; the answer comes back as a
   * PlaylistManagerReceiver broadcast. maxAgeMillis is a day from onCreate
   * and onRestart, and 0 while a track info dialog is being restored.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // The file name must match the one used by savePlaylist, expandPlaylist and createPlayIntent.
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.action.LOAD", null, this, Podcast11657_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11657_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives a stream's info when the lookup ends. The task and item are cleared at once, and the
   * dialog swap is posted so progress dialog 3 is removed before dialog 2 opens with its scroll
   * offset reset.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setStreamTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          canFetchStreamInfo(item.uri);
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service and the playlist and stores it. A non-empty message is
   * shown as a toast; the menu entries pass null and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    // Stored by name under REPEAT_MODE in the private preferences file named here. commit writes
    // synchronously.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0 && message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Applies a shuffle mode to the service's playlist and the playlist. A null or empty message
   * shows no toast; the repeat toast is reused.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.audioService != null && this.audioService.getPlaylist() != null) {
      this.audioService.getPlaylist().shuffleMode = shuffleMode;
    }
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    if (message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      this.toast.setText(message);
      this.toast.show();
    }
  }

  /**
   * info counts as absent when it is null or is the StreamInfo.empty() instance itself, a
   * reference comparison. With info, the stream's song title follows the item title after a blank
   * line, and five lines (online state, listeners, peak, maximum, bitrate) form the shoutcast
   * block. Artist, album and year are blanked so onPrepareDialog hides those sections.
   */
  private void setStreamTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    if (info != null && info != StreamInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument.
   * Dismissing with back or an outside touch reaches the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private static boolean isLoggingEnabled()
  {
    return false;
  }

  /**
   * True only with a given cache service and a non-empty name whose file exists at the path the
   * service gives for it.
   */
  private boolean isCachedFilePresent(AudioCacheService service, String fileName)
  {
    return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
  }

  /**
   * A null URL is never fetched, and neither is the URL stored in lastBadHtml.
   */
  private boolean canFetchStreamInfo(String url)
  {
    return url != null && !url.equals(this.lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.formatTime(millis);
  }

  /**
   * Parks the request and offers to open the system write-settings screen for this package with
   * request code 50; onActivityResult takes over from there. Declining or cancelling drops the
   * parked request.
   */
  private void requestWriteSettingsPermission(int group, int index)
  {
    this.pendingGroup = group;
    this.pendingIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
          startActivityForResult(intent, 50);
          return;
        }
        pendingGroup = -1;
        pendingIndex = -1;
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingGroup = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Pushes newPlaylist to the service while keeping the service's playing position. When the
   * service's playlist differs from the current one but is the same playlist as newPlaylist, its
   * current index is carried over. If that index is -1 or no longer points at the service's
   * current item, the item is looked up in newPlaylist first as an item and then by URI. A service
   * playlist of a different podcast is left in place and nothing is pushed.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not valid in newPlaylist, such as -1 from a failed lookup, leaves
          // newPlaylist's own current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied whenever the service holds a playlist, including
        // when it equals the current one.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * The view is looked up lazily and cached; playTrack and onStop null the cache so the next call
   * finds it again.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private static boolean showsNowPlayingText()
  {
    return false;
  }

  /**
   * Needs an adapter and a connected service; without them only the playlist's current index
   * moves. The service receives this playlist and a PLAY intent for the index. When the cache
   * service holds a saved position of 0 or more for the URI, SEEK_TO is added so playback resumes
   * there. The same intent is used to bind when not yet bound.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }
    if (item != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setAutoPlay(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
      if (this.audioCacheService != null)
      {
        int seekTo = this.audioCacheService.getProgress(item.uri);
        if (seekTo >= 0) {
          intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, index valid, item not a
   * live stream, and, for TYPE_RINGTONE only, telephony present. Each failure shows a toast. On
   * success the item, the playlist folder and the type go to SetRingtoneService.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // The telephony check applies only to TYPE_RINGTONE; notification and alarm sounds are
          // set on devices without a phone radio too.
          if (!hasTelephonyService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private static boolean isCacheEnabled()
  {
    return true;
  }

  private static Playlist.RepeatMode defaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps the RingtoneManager type to its label. Any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int resId;
    // TYPE_ALARM is tested before the switch; the ringtone and notification types are matched
    // inside it.
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static boolean autoPlaysOnLoad()
  {
    return false;
  }

  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Builds a playlist from an expander with this podcast's path, manual source, the current
   * shuffle mode and repeat off, and stores it in the manager's static slot. The manager is then
   * asked to expand it from the four resource arrays and save the result to the JSON file.
   * PlaylistManagerReceiver stops the refresh animation started here on PLAYLIST_EXPANDED or on an
   * ERROR with status ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11657_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast11657/podcast_playlist_41";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11657_Episode";
    Podcast11657_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11657_track_files);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11657_track_titles);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11657_track_descriptions);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11657_track_types);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11657_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time. Afterwards it only swaps in the playlist and, if bound,
   * the cache service, so a null cache service does not clear the adapter's here. The saved scroll
   * position is then applied, and a pending autoplay is served.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast11657));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheService(this.audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    if (this.playlist != null && this.audioService != null)
    {
      // Autoplay fires only when the service is stopped, or paused on another playlist: && binds
      // tighter than ||, so a service paused on this playlist is not restarted. An explicit track
      // is consumed whether or not it was played.
      if (this.autoPlayTrack >= 0)
      {
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Prefers the playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reads the listIndex saved by saveListPosition, or 0 when nothing was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state and current index, in the activity's own preferences. It runs in onPause and
   * before a refresh.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is connected and holds this podcast's playlist; the prev and next
   * buttons, the context menu and AudioServiceReceiver depend on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 the write-settings permission needs no runtime grant, so it counts as granted.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Each call cancels the previous task and starts a new one. Only the latest one is kept in
   * cacheSyncTask, and that is the one onStop cancels.
   */
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
    }
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.execute(new Void[0]);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks a
   * ringtone.
   */
  private boolean hasTelephonyService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      // the refresh action is not created yet; start once the menu is ready
      pending = true;
    }
    // refreshAnimating stays true only when the start had to be deferred.
    this.refreshAnimating = pending;
  }

  /**
   * Also clears a deferred start, so a later menu creation does not start the animation again.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshAnimating = false;
  }

  /**
   * The playlist travels through the manager's static slot rather than the intent; only the file
   * name is in the extras.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.action.SAVE", null, this, Podcast11657_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11657_playlist.json");
    Podcast11657_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * A negative index is ignored. The episode screen gets the index in the intent and the playlist
   * through the manager's static slot, and the launch is handed to AdLoader.showInterstitial
   * wrapped in an IntentLauncher.
   */
  @Override
  public final void onEpisodeClick(int index)
  {
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast11657_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast11657_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Group ids must match the cases in onContextItemSelected: 11 download and play, 12 download, 13
   * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. The
   * item id carries the playlist position. An invalid position adds nothing, and without a bound
   * cache service only track info and share can be added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist != null && this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Track info (group 6) is offered for every valid row, even without the cache service.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      if (this.audioCacheService != null)
      {
        boolean isCurrent = true;
        // This branch covers remote, downloadable items not yet downloaded. Local,
        // non-downloadable, null or already downloaded items take the else branch, which reads
        // playback from the playlist's stored state.
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri))
        {
          if (downloadEnabled)
          {
            CacheItem.CacheStatus status;
            // Download is offered unless the item is queued, downloading, downloaded or playing;
            // download-and-play is also withheld while it streams.
            boolean canDownload = this.audioCacheService != null && (status = this.audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload)
            {
              if (this.audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if (this.audioCacheService != null && this.audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheStatus status;
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = this.audioCacheService != null && (status = this.audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
              && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // isCurrent holds only when the service plays this podcast's playlist and this row is
          // its current item.
          if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
            isCurrent = false;
          }
          if (isCurrent && this.audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Stop shows for the current item while playing or paused, with rewind only when the
          // service reports a position above 0. For other rows, rewind depends on a saved cache
          // progress above 0.
          if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused()))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
            isCurrent = false;
          }
          // Here the state comes from the playlist's stored playbackState rather than from the
          // service. Play is shown unless this row is current and Playing, pause for Playing or
          // Preparing, and stop unless the state is Stopped.
          AudioService.PlaybackState state = this.playlist.playbackState;
          if (!isCurrent || state != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items the cache service reports as downloaded.
          if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share (group 4) does not depend on the cache service.
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast11657_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from requestWriteSettingsPermission. The permission is rechecked
    // rather than read from resultCode; when it is granted and a request is parked, the storage
    // permission step runs next, otherwise the parked request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingGroup != -1 && this.pendingIndex != -1) {
          setRingtoneWithPermission(this.pendingGroup, this.pendingIndex);
        }
      }
      else
      {
        this.pendingGroup = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this playlist to the service and starts its play action at the playlist's current
    // index, or 0 without a playlist, then logs a Play event.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast11657");
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist, the service moves the track. Otherwise only the
      // playlist's own cursor moves and the list is redrawn, without starting playback.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now set.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null mode
      // counts as OFF, so the first tap turns on single-track repeat.
      Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Menu item ids are playlist positions set by onCreateItemContextMenu, and group ids select the
   * action. Group 6 opens the track info progress dialog, whose onPrepareDialog starts the lookup.
   * Groups 11, 14 and 15 break out of the switch to log a Play event; every other handled group
   * returns directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no row and goes to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // onPrepareDialog reads gettingTrackInfoItem to pick the lookup, so it must be set before
    // showDialog(3).
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.gettingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Groups 1 to 3 act only when the matching menu flag is on. With write-settings access the
    // request goes straight to the storage permission step; otherwise the write-settings screen is
    // asked for first.
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      return true;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      return true;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      return true;
    case 4:
      if (this.shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = getListeningToText(item);
            // An empty share text falls back to listening_to with the app name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    case 11:
      {
        if (this.playlist == null) {
          return true;
        }
        AudioItem item = this.playlist.getItem(itemId);
        // Live streams and non-downloadable items are ignored.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
          return true;
        }
        // A fresh request code keeps this PendingIntent apart from earlier ones, as
        // createPlayPendingIntent requires.
        int requestCode = RequestCodes.next();
        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
        if (playIntent == null)
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
        // With the service bound, the download starts directly with the play intent. Otherwise a
        // DOWNLOAD intent carrying AUTOPLAY and the play intent starts the service.
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(item.uri, false, true, playIntent);
        }
        else
        {
          Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
          intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
          intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
          startService(intent);
        }
        break;
      }
    case 12:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
        {
          // Unbound: a DOWNLOAD intent without autoplay starts the cache service.
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
          this.audioCacheService.download(item.uri, false);
        }
      }
      return true;
    case 13:
      if (this.playlist != null && this.audioCacheService != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.audioCacheService.cancelDownload(item.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      break;
    case 16:
      // Pause and stop act only when the row is the current item of the playlist the service is
      // playing; other rows are ignored.
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId))
      {
        this.audioService.playerType = 2;
        this.audioService.setAutoPlay(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17:
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId))
      {
        this.audioService.playerType = 2;
        this.audioService.setAutoPlay(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 18:
      // Rewind seeks the service to 0 when the row is the one playing now. For any other row it
      // only resets the cache service's saved progress, which playTrack later passes as SEEK_TO.
      // With neither possible, nothing changes and the list is not redrawn.
      if (this.audioService != null && this.playlist != null)
      {
        boolean rewound = false;
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId))
        {
          this.audioService.playerType = 2;
          this.audioService.setAutoPlay(true);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          }
          rewound = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          // Delete uses the bound service if there is one, else a DELETE intent that starts it.
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
            startService(intent);
            return true;
          }
          this.audioCacheService.deleteFile(item.uri);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast", "Play", "Podcast11657");
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast11657_activity_title);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // podcastId is looked up only while it still has its -1 default.
    if (this.podcastId == -1) {
      this.podcastId = AppUtils.getPodcastId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // A restored fetch item also marks a track info restore, which changes the maximum age
      // passed to loadPlaylist below.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      // These keys must match the ones written in onSaveInstanceState, exactly as spelled there.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      // The refresh flags are restored so onCreateOptionsMenu can rebuild the refresh action and
      // start a deferred animation.
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh launch, so recreation after a rotation does not
    // play the track again.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is not already loading, an expandable playlist is requested from it, while
    // a fixed one is built here from the four resource arrays and shown at once. While it is
    // loading, its broadcast will deliver the playlist; only the expandable flag is recomputed on
    // a fresh start, and the refresh animation resumes if an expansion is running.
    if (!Podcast11657_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11657_track_types, R.array.Podcast11657_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast11657/podcast_playlist_41";
        Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast11657_track_files, R.array.Podcast11657_track_titles,
            R.array.Podcast11657_track_descriptions, R.array.Podcast11657_track_types);
        loaded.source = Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.itemClassName = "com.mivorio.dev430593.app453820.Podcast11657_Episode";
        this.playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11657_track_types, R.array.Podcast11657_track_files);
      }
      if (Podcast11657_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 shows track info. Both the OK button and cancelling clear showingTrackInfo, so the
    // dialog is no longer saved as showing.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate wait while info is fetched. Cancelling stops the task, drops
    // the fetch item and removes the dialog so showDialog(3) builds a fresh one next time; with no
    // task running it does nothing.
    case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon when visible, or removed.
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a deferred animation starts
    // now that the item exists. Otherwise the item is removed and the reference dropped, so
    // startRefreshAnimation will defer.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass overload is given the inflater and true.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Cancels an outstanding info lookup and drops the fetch item and the service reference.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      // Opens the episode screen on the current track only when the service plays this playlist
      // and the playlist has a current index, the same test onPrepareOptionsMenu uses to show the
      // item; otherwise a toast explains that there is no current track.
      if (this.playlist != null && this.audioService != null)
      {
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if (isSame && currentIndex != -1)
        {
          Intent intent = new Intent(this, Podcast11657_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast11657_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh:
      // The list position is saved before the expansion replaces the playlist, so refreshList can
      // restore it.
      saveListPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Refresh", "Podcast11657");
      return true;
    // The repeat and shuffle entries change the mode without a toast. Without a playlist they fall
    // through to the superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share:
      {
        // While the service is active, the text is its now-playing text, unless that equals the
        // no_track string, followed by the current item's URI. Otherwise the playlist's current
        // item is described with getListeningToText. An empty result falls back to the app name.
        String text = "";
        if (this.audioService != null && this.audioService.isActive())
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null)
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
          text = getListeningToText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        return true;
      }
    case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (this.playlist != null)
        {
          setShuffleMode(shuffleMode, null);
          return true;
        }
        break;
      }
    case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (this.playlist != null)
        {
          setShuffleMode(shuffleMode, null);
          return true;
        }
        break;
      }
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saved here so restoreScrollPosition can bring the list back later.
    saveListPosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Fills dialog 2 from the trackInfo fields; an empty title is replaced by a placeholder
      // string.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Artist, album, year, shoutcast and description each show their heading, rule and text
        // only when the field is non-empty, and hide all three with GONE otherwise.
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts a lookup chosen by the kind of item: stream info for live streams, asset
      // metadata for assets, remote metadata otherwise. A null item closes the dialog instead.
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream URL stored in lastBadHtml skips the fetch and shows the item with empty
          // stream info.
          if (canFetchStreamInfo(item.uri))
          {
            this.gettingTrackInfoItem = item;
            Downloader.DownloadListener streamListener = new TrackInfoDownloadListener(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.gettingTrackInfoItem = item;
        // The callback clears the task and the fetch item at once, then posts the dialog swap. A
        // missing or empty title falls back to the item's own title, and the shoutcast section is
        // emptied.
        TrackInfoCallback metadataListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // A non-empty playlist folder prefixes the asset path: folder "pod" and uri "ep.mp3"
            // give "pod/ep.mp3". A null or empty folder leaves the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the task and item are dropped and the offline
            // runnable is posted instead.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new TrackInfoOfflineRunnable(this, item));
            }
            return;
          }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
        this.trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to fetch, the progress dialog is removed through the handler.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The go-to-current-track item is visible only when the service plays this playlist and the
    // playlist has a current index.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      boolean visible = false;
      if (this.playlist != null && this.audioService != null)
      {
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if (isSame && currentIndex != -1) {
          visible = true;
        }
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the ringtone group from setRingtoneWithPermission, and groups 1, 2 and 3
   * map to the same types as there. The parked request is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults, as for an interrupted request, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingGroup = -1;
    this.pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, SAVED
    // reloads the file with a one-day maximum age, and any other status changes nothing.
    if (this.playlistExpandable)
    {
      AdLoader.resume();
      PlaylistStatus status = Podcast11657_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a restart for a configuration change until the next onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The fetch item is stored only while a lookup is outstanding, so onCreate can restart it.
    if (this.gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is captured only while dialog 2 is showing; otherwise the key is left out
    // and onCreate reads 0.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is bound with a START action and player type 2 unless a binding exists or
    // is pending.
    if (!this.audioServiceBound && !this.audioServiceBinding)
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running when onStop unbinds.
    if (!this.cacheServiceBound && !this.cacheServiceStarted)
    {
      this.cacheServiceStarted = true;
      Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (this.cacheServiceBound && this.audioCacheService != null)
    {
      // Already bound: only the cache files are reloaded, as in the connection callback.
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast11657_cache.dat");
    }
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and nulls the field, so a start and stop cycle registers each receiver once.
    // LocalBroadcastManager keeps these broadcasts inside the process.
    if (this.audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving it; fixed playlists are not saved
    // here.
    if (this.playlistExpandable && !Podcast11657_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound || this.audioServiceBinding)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    // The adapter drops the cache service, and the cache is saved if it changed, before the cache
    // service is unbound and its field cleared, so the save still has the service.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheService(null);
    }
    AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
    if (this.cacheServiceBound || this.cacheServiceStarted)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.cacheServiceStarted = false;
      this.audioCacheService = null;
    }
    if (this.audioCacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start. Stopping the
    // refresh animation also clears a deferred start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleColor)
  {
    // A color of -1 is ignored, and the previous toolbar color is kept.
    if (color != -1) {
      this.toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
   * compares the action and takes no further step.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
   * one, a failed load triggers an expansion, SAVED needs nothing, and an ERROR with status
   * ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean syncService = true;
      if ("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist before it is replaced. The service is re-synced unless
        // it is absent or holds a different podcast's playlist; a service with no playlist counts
        // as syncable.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          syncService = false;
        }
        // The loaded playlist gets repeat OFF and the current shuffle mode, which is read from the
        // old playlist before the swap.
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Podcast11657_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          // The loaded playlist, with the modes just applied, is saved back through the manager.
          savePlaylist();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          autoPlaysOnLoad();
          isLoggingEnabled();
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load is followed by an expansion from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Podcast11657_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        // The animation stops even when the manager has no playlist to hand over.
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Status changes redraw the list. DELETED shows a toast only for URIs in this playlist, LOADED
   * for either cache file restarts the sync and redraws, and ERROR shows a non-empty message as a
   * toast.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
            Toast.makeText(Podcast11657.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
          if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11657_cache.dat")))
          {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
            && "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(Podcast11657.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && playlist != null) {
        playlist.indexOf(uri);
      }
    }
  }

  /**
   * All service broadcasts are ignored unless the service plays this podcast's playlist, which
   * also covers a null service. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek
   * bar and time label, and ERROR shows its message as status text.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isLoggingEnabled();
        return;
      }
      if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        showsNowPlayingText();
        return;
      }
      if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache status of each playlist item in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    public CacheSyncTask() {}

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = Podcast11657.this.playlist;
      // The services are read once here, so the main thread clearing its fields cannot affect
      // this pass.
      AudioCacheService audioCacheService = Podcast11657.this.audioCacheService;
      AudioService audioService = Podcast11657.this.audioService;
      boolean changed = false;
      // Without a playlist and a cache service nothing is checked, and the result is false.
      if (currentPlaylist != null && audioCacheService != null)
      {
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        if (audioService != null)
        {
          // When the service plays another playlist, currentItem is the empty item and playingThis
          // is false, so the player-state step below does not run.
          boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          // isCancelled is tested on every iteration, so a cancel from startCacheSync or onStop
          // ends the pass early.
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // An entry marked downloaded whose file is missing, or checked while external
                // storage is unavailable, gets setKeepFile false.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)))
                  {
                    audioCacheService.setKeepFile(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  // DOWNLOADED without the downloaded mark is settled by the disk: a present file
                  // is kept, otherwise the state falls back to NONE.
                  if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setKeepFile(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued items start downloading when downloads are allowed, skipping live streams
                // and non-downloadable tracks. A PLAYING or STREAMING state on a track that is not
                // the current one of the playing playlist is reset to STOPPED.
                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    audioCacheService.download(track.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent))
                {
                  audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track of the playing playlist mirrors the player: STREAMING or PLAYING
              // while playing, PAUSED when paused, and no change when neither applies.
              if (playingThis && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheStatus newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    service = audioCacheService;
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  }
                  else
                  {
                    service = audioCacheService;
                    newStatus = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = audioCacheService;
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                service.setState(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; no play state is touched and nothing is
          // downloaded.
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  // changed is set only for entries that were actually reconciled; consistent
                  // entries are skipped by continue.
                  if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setKeepFile(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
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
      }
      else if (Podcast11657.this.playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // A cancelled task or an unchanged cache leaves the list as it is.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
