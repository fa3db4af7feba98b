/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. In
 * onStart it binds to an audio playback service and an audio cache service and registers three
 * local broadcast receivers; onStop unbinds both and unregisters all three. While bound, the two
 * ServiceConnection callbacks and the receivers keep the status text, seek bar, play and pause
 * buttons and menu items in step with the services. showTrack is the central path: it records a
 * playlist index in trackIndex, fills the text views for that item and refreshes status, stored
 * progress and menu visibility. Play, pause, stop and download requests go to the services either
 * as direct calls or as intents, and each play chooses a local file, a cached copy, a stream or a
 * download followed by play.
 */
package com.mivorio.dev430593.app453820;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast20400_Episode extends MivorioActivity {
  /**
   * Static, so one checker serves every instance; isParentReachable passes it this activity and
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Static and shared by every instance. When false, onPrepareOptionsMenu hides the download,
   * cancel and delete items and the context menu leaves out both download entries.
   */
  private static boolean canDownload;
  /**
   * Replaced by the audio service's own playlist object when the two describe the same playlist,
   * so getCurrentIndex reflects the track the service is on.
   */
  private Playlist playlist;
  private TextView statusView;
  /**
   * Posts the delayed status restore that follows a DELETED broadcast.
   */
  private final Handler uiHandler = new Handler();
  private ProgressBar downloadProgress;
  /**
   * Index of the shown item in playlist, or -1 before any track is shown. It is saved under
   * "Track" and read back in onCreate.
   */
  private int trackIndex = -1;
  /**
   * Nothing shown here sets it, so onCreateOptionsMenu takes the branch that removes the share
   * item.
   */
  private boolean shareEnabled = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View controlsView;
  private LocalBroadcastManager localBroadcastManager;
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private int toolbarColor;
  private boolean blinkVisible;
  /**
   * Each run flips blinkVisible, so successive runs alternately show and hide the current-time
   * text; it does nothing until setCurrentTime has looked up that view.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView == null) {
        return;
      }

      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
      else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }

      blinkVisible = !blinkVisible;
    }
  });
  private AudioService audioService;
  /**
   * True from onServiceConnected until disconnection or onStop.
   */
  private boolean audioBound;
  /**
   * Set when bindService is called and cleared only in onStop, so repeated onStart calls before
   * the connection arrives do not bind a second time.
   */
  private boolean audioBinding;
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder hands over the service through a reference; when that yields null the method
      // returns with audioBound still false.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

      if (audioService == null) {
        return;
      }

      audioBound = true;
      syncSeekBar();

      // With a playlist on screen, the service gets it when it has none or an empty one. When both
      // describe the same playlist the service's object is adopted, and a different playlist
      // replaces the service's only when that one is not preparing, playing or paused, so a
      // running session of another playlist is left alone.
      if (playlist != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist == null || (audioServicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          // Player type 2 marks this screen kind; the STATE_CHANGED handler ignores broadcasts
          // carrying any other type.
          audioService.playerType = 2;
        }
        else {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
          }
          else {
            if ((audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                    (audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }

        // Makes onPrepareOptionsMenu run again now that the service is known, so the
        // go-to-current-track item can appear.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // If the service is paused on the shown track, the current time starts blinking at once
          // instead of waiting for the next STATE_CHANGED broadcast.
          if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
            AudioItem audioItem = playlist.getCurrentItem();

            if (audioItem != null) {
              if (audioItem.isSameAs(audioService.getCurrentItem())) {
                startTimeBlink();
              }
            }
          }
        }

        return;
      }

      // Reached only when the screen has no playlist yet. The service's playlist is adopted when
      // it has items, was set by player type 2, and its recorded class name equals this class's
      // name or is contained in it; the screen then shows the service's current track.
      Playlist audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null) {
        if ((audioServicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
          String screenClassName = Podcast20400_Episode.this.getClass().getName();

          if (screenClassName.equals(audioServicePlaylist.className) || screenClassName.contains(audioServicePlaylist.classNameFragment)) {
            playlist = audioServicePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the reference makes every later service check fall back to the no-service
      // branches.
      audioBound = false;
      audioService = null;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheBinding;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache service's reference may yield null; cacheBound is still set, but none of the
      // loading below runs.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      if (cacheService != null) {
        // Selects "audio_cache.dat" and then loads and merges this podcast's file. onStart repeats
        // the same pair when the service is already bound, and the LOADED broadcast for either
        // name refreshes the menu items.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast20400_cache.dat");

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null) {
            updateStatus(audioItem.uri);
          }

          // Saved progress is restored only when the audio service is not on this track; otherwise
          // syncSeekBar has already put the live position on the seek bar and restoring would
          // overwrite it.
          boolean playingCurrentTrack = false;

          if (audioService != null) {
            playingCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
          }

          if (!playingCurrentTrack) {
            if (audioItem != null) {
              restoreProgress(audioItem.uri);
            }
          }

          // Download, cancel and delete visibility depends on cache state, which is only known
          // now.
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // With cacheService null, cache queries fall back to NONE or false, and downloads and
      // deletes are sent as intents instead.
      cacheService = null;
    }
  };
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * -1 until onCreate looks up this activity's index; showTrack uses it to name the app in its
   * analytics label.
   */
  int podcastId = -1;
  /**
   * Tint for the play and pause icons and the time, status, track and date texts until
   * applyToolbarColor replaces it.
   */
  private int tintColor = 0xDFFFFFFF;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * onStart replaces the STREAM default with the stored preference; the play button and context
   * item 15 use it, and item 14 always streams.
   */
  private PlayMode playerMode = PlayMode.STREAM;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast20400_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Looked up on first use, because onStop sets seekBar to null and syncSeekBar assigns it again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  /**
   * Prefers the cache's state for the uri and uses the fallback only when the cache has no state
   * or no service. For example, a playing track with cache state NONE shows PLAYING, while one
   * with cache state DOWNLOADED shows DOWNLOADED.
   */
  private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus stalePlayingState) {
    CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getState(uri) : CacheItem.CacheStatus.NONE;

    if (status == CacheItem.CacheStatus.NONE) {
      return stalePlayingState;
    }

    return status;
  }

  private void startAudioService(Intent intent) {
    // startService is called before binding, so the play intent reaches the service whether or not
    // it is already bound.
    startService(intent);

    // If the service is already bound, onServiceConnected will not run again, so the seek bar is
    // synced right away instead.
    if (!audioBound) {
      audioBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      syncSeekBar();
    }
  }

  /**
   * Adds an item only when its id is absent, so no action can appear twice in one menu.
   */
  static private void addMenuItem(ContextMenu menu, int id, int labelId) {
    MenuItem menuItem = menu.findItem(id);

    if (menuItem != null) {
      return;
    }

    menu.add(Menu.NONE, id, Menu.NONE, labelId);
  }

  /**
   * STOPPED and READY clear the status line; every other state shows its own label.
   */
  private void setStatusText(CacheItem.CacheStatus status) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }

    if (statusView != null) {
      if ((status == CacheItem.CacheStatus.STOPPED) ||
          (status == CacheItem.CacheStatus.READY)) {
        statusView.setText("");
      }
      else {
        statusView.setText(status.getLabel(this));
      }
    }
  }

  /**
   * True means playback is running: the pause button shows, the play button is gone, and a click
   * on the controls container pauses. False does the opposite and makes that click play.
   */
  private void setPlayPauseVisible(boolean isPause) {
    int visibleButton;

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (controlsView == null) {
      controlsView = findViewById(R.id.buttons);
    }

    if (controlsView != null) {
      if (isPause) {
        controlsView.setOnClickListener(pauseClickListener);
      }
      else {
        controlsView.setOnClickListener(playClickListener);
      }
    }

    visibleButton = (isPause) ? View.GONE : View.VISIBLE;

    if (playButton != null) {
      playButton.setVisibility(visibleButton);
    }

    visibleButton = (isPause) ? View.VISIBLE : View.GONE;

    if (pauseButton != null) {
      pauseButton.setVisibility(visibleButton);
    }
  }

  /**
   * Returns false without a cache service. Otherwise a download may start in any state except
   * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED, ERROR, STREAMING and PAUSED
   * all allow it.
   */
  private boolean canStartDownload(String uri) {
    if (cacheService == null) {
      return false;
    }

    CacheItem.CacheStatus status = cacheService.getState(uri);

    return ((status != CacheItem.CacheStatus.QUEUED) &&
            (status != CacheItem.CacheStatus.DOWNLOADING) &&
            (status != CacheItem.CacheStatus.DOWNLOADED) &&
            (status != CacheItem.CacheStatus.PLAYING));
  }

  /**
   * An index with no item leaves trackIndex and every view unchanged; only a valid index replaces
   * trackIndex before the views are filled.
   */
  private void showTrack(int trackIndex) {
    if (playlist == null) {
      return;
    }

    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem == null) {
      return;
    }

    this.trackIndex = trackIndex;

    String title = audioItem.title;
    String description = audioItem.description;
    String date = audioItem.date;
    String dateFormatted = "";

    // A parsable date becomes an abbreviated span relative to now at minute resolution. A date
    // that DateParser cannot read is shown as given, and a null or empty date hides the date view.
    if ((date != null) && (date.length() > 0)) {
      Date dateObject = DateParser.parse(date);
      Date today = new Date();

      if (dateObject != null) {
        dateFormatted = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else {
        dateFormatted = date;
      }
    }

    TextView titleView = (TextView) findViewById(R.id.title_text);

    if (titleView != null) {
      titleView.setText(title);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    String trackInfo;

    // Shows a one-based position, so index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
    // string.
    if ((this.trackIndex != -1) && (playlist != null)) {
      trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

      if (trackText != null) {
        trackText.setText(trackInfo);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (trackText != null) {
        trackText.setVisibility(View.GONE);
      }
    }

    TextView dateView = (TextView) findViewById(R.id.date_text);

    if ((dateFormatted != null) && (dateFormatted.length() > 0)) {
      if (dateView != null) {
        dateView.setText(dateFormatted);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (dateView != null) {
        dateView.setVisibility(View.GONE);
      }
    }

    TextView descriptionView = (TextView) findViewById(R.id.description_text);

    if (descriptionView != null) {
      // A null description shows the no_description string instead of an empty view.
      if (description == null) {
        description = getString(R.string.no_description);
      }

      descriptionView.setText(description);
    }

    TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    // The artist text starts empty, so the branch below that hides the artist heading, line and
    // text is the one taken.
    String artist = "";

    if (artist.length() > 0) {
      if (artistHeadingView != null) {
        artistHeadingView.setVisibility(View.VISIBLE);
      }

      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }

      if (artistTextView != null) {
        artistTextView.setText(artist);
        artistTextView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (artistHeadingView != null) {
        artistHeadingView.setVisibility(View.GONE);
      }

      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }

      if (artistTextView != null) {
        artistTextView.setVisibility(View.GONE);
      }
    }

    // The status line comes from the cache state of the new item, so it changes along with the
    // shown track.
    updateStatus(audioItem.uri);

    CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);
    // The download bar stays visible only while this item is downloading; FileDownloader PROGRESS
    // broadcasts then update it.
    boolean hideDownloadProgress = (status != CacheItem.CacheStatus.DOWNLOADING);

    if (hideDownloadProgress) {
      hideDownloadProgress();
    }

    // The seek bar counts in units a thousand times the item's duration, so a duration of 90 gives
    // a maximum of 90000. A zero duration leaves the previous maximum and total time in place.
    if (audioItem.duration > 0) {
      setTotalTime(TimeFormatter.formatDuration(audioItem.duration));

      if (getSeekBar() != null) {
        seekBar.setMax(audioItem.duration * 1000);
      }
    }

    // Runs after the maximum is set, so a stored position beyond the item's duration can still
    // raise the maximum.
    restoreProgress(audioItem.uri);

    // These three steps depend on trackIndex, which has just changed.
    updateGotoTrackItem();
    updateMenuItems();
    syncPlaybackState();
    getActivityTitleForAnalytics();
    // The analytics label includes the app name found for podcastId, and the event's detail is the
    // item title.
    String itemId = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";
    String itemCategory = "Show Track";
    Analytics.trackEvent(itemId, itemCategory, title);
  }

  /**
   * True only when the audio service holds a playlist that isSamePlaylist reports as this
   * screen's; stop and rewind require it.
   */
  private boolean isPlaylistLoaded() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  private boolean isDownloading(String uri) {
    if (cacheService == null) {
      return false;
    }

    return (cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * Compares the playlist's current index with the shown index and does not consult the audio
   * service.
   */
  private boolean isCurrentTrack() {
    return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
  }

  private boolean isQueuedOrDownloading(String uri) {
    if (cacheService == null) {
      return false;
    }

    CacheItem.CacheStatus status = cacheService.getState(uri);

    return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
  }

  /**
   * Checks the service's track index, not whether it is playing, so a paused or stopped service on
   * this track also counts.
   */
  private boolean isPlayingCurrentTrack() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.currentTrackIndex == trackIndex));
  }

  /**
   * Null and empty names are never current, so broadcasts without a file cannot match a screen
   * that shows no item.
   */
  private boolean isCurrentFile(String aFile) {
    return ((aFile != null) && (aFile.length() > 0) && (aFile.equals(getCurrentUri())));
  }

  /**
   * NONE stands in for the state when no cache service is bound.
   */
  private CacheItem.CacheStatus getCacheStatus(String uri) {
    if (cacheService != null) {
      return cacheService.getState(uri);
    }

    return CacheItem.CacheStatus.NONE;
  }

  /**
   * Returns the seek bar position, or 0 when no seek bar is found; playTrack sends it as the start
   * position and stores it as the item's progress.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }

    return 0;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Ids 11 to 19 are the ones onCreateContextMenu adds.
    switch (item.getItemId()) {
    case 11:

      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
          // A fresh request code per call gives each download-and-play its own pending intent,
          // which plays this track when the download finishes.
          int downloadAndPlayNotificationId = RequestCodes.next();
          PendingIntent playIntent = Podcast20400.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadAndPlayNotificationId);

          // When the cache service is not bound, the same request goes out as a DOWNLOAD intent
          // with AUTOPLAY set, so the service starts and handles it.
          if (cacheService != null) {
            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
          }
          else {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
            startService(intent);
          }

          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast Episode", "Play", "Podcast20400");
        }
      }

      return true;

    // Same as 11 but without autoplay, so the file is only stored.
    case 12:
      if (cacheService != null) {
        cacheService.download(getCurrentUri(), false);
      }
      else {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
        startService(intent);
      }

      return true;

    case 13:

      // Cancelling needs a bound cache service; there is no intent fallback.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }

      return true;

    case 14:
      // Streams regardless of the stored play mode, while 15 follows it.
      playTrack(PlayMode.STREAM);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast20400");

      return true;

    case 15:
      playTrack(playerMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast20400");

      return true;

    case 16:

      // Pausing is sent only when the service is on the shown track.
      if (isPlayingCurrentTrack()) {
        pausePlayback();
      }

      return true;

    case 17:

      // Stopping is sent only when the service holds this playlist.
      if (isPlaylistLoaded()) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }

      return true;

    case 18:

      if (isPlaylistLoaded()) {
        // The service seeks to 0, and the stored progress is cleared for the playlist's current
        // item, which is the track being played and may differ from the shown one.
        audioService.seekTo(0);

        if ((cacheService != null) && (playlist != null)) {
          AudioItem audioItem = playlist.getCurrentItem();

          if (audioItem != null) {
            cacheService.setProgress(audioItem.uri, 0);
          }
        }

        if (getSeekBar() != null) {
          // The seek bar resets only if the service is on the shown track; otherwise it keeps
          // showing the shown track's own position.
          if (isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
      }

      return true;

    case 19:

      // Deleting falls back to a DELETE intent when the cache service is not bound.
      if (cacheService != null) {
        cacheService.deleteFile(getCurrentUri());
      }
      else {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Used in onStart and onStop to register and unregister the three receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast20400_activity_title);

    // The stub is replaced by the episode controls layout; setInflatedId(View.NO_ID) lets the
    // inflated view keep the id from its own layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering for a context menu makes a long press on the buttons open the play, download
      // and delete actions.
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (controlsView == null) {
      controlsView = findViewById(R.id.buttons);
    }

    if (controlsView != null) {
      registerForContextMenu(controlsView);
    }

    // The index is looked up only once per instance.
    if (podcastId == -1) {
      podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast20400");
    }

    if (savedInstanceState != null) {
      // The restored index is shown here only if a playlist is already set; otherwise onStart
      // shows it after loading the playlist.
      trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null) {
        if (trackIndex != -1) {
          showTrack(trackIndex);
        }
      }
    }

    // With a playlist but no restored index, the launching intent's TRACK_INDEX picks the item,
    // and the playlist manager's current playlist takes over.
    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();

      if (intent != null) {
        int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast20400_PlaylistManager.getCurrentPlaylist();
        showTrack(requestedIndex);
      }
    }

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 asks for the toolbar theme's text colour as the tint.
    applyToolbarColor(-1);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Only when both the cache service and a playlist exist are entries added; otherwise the menu
    // holds only the header and what super added.
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((cacheService != null) && (playlist != null)) {
      AudioItem audioItem = playlist.getItem(trackIndex);

      // Items that are not remote or are already downloaded get play, pause and stop entries only.
      // Remote items not yet downloaded also get download, cancel and stream entries.
      if ((audioItem == null) || (!audioItem.isRemote()) || (cacheService.isDownloaded(getCurrentUri()))) {
        if (audioService == null) {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        else {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }

          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
      else {
        // Download entries need the static canDownload flag and a cache state that allows a new
        // download.
        if (canDownload && canStartDownload(getCurrentUri())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheStatus status;
        boolean showStreaming = true;
        String currentFile = getCurrentUri();

        // The stream entry is hidden when the cache reports the item as streaming, downloading,
        // downloaded, playing or paused.
        if (cacheService != null) {
          status = cacheService.getState(currentFile);

          if ((status == CacheItem.CacheStatus.STREAMING) ||
              (status == CacheItem.CacheStatus.DOWNLOADING) ||
              (status == CacheItem.CacheStatus.DOWNLOADED) ||
              (status == CacheItem.CacheStatus.PLAYING) ||
              (status == CacheItem.CacheStatus.PAUSED)) {
            showStreaming = false;
          }
        }

        if (showStreaming) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        // Pause shows only while the service plays this track; stop shows while it plays or is
        // paused on it.
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Rewind is offered only when the seek bar shows a position past 0.
      int progress = 0;

      if (seekBar != null) {
        progress = seekBar.getProgress();
      }

      if (progress > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered whenever a downloaded copy exists, in either branch.
      if (cacheService.isDownloaded(getCurrentUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Kept so that onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem can change
    // visibility later.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing on, the share item is always shown as a toolbar action with the share icon;
    // otherwise it is removed from the menu.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Repeats the ad load from onCreate when the base class signals a delayed load.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {

      // Replacing the stored intent makes later getIntent calls in onStart read this intent's
      // TRACK_INDEX.
      setIntent(intent);

      Playlist newPlaylist = Podcast20400_PlaylistManager.getCurrentPlaylist();

      // A null playlist from the manager keeps the current one.
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }

      int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);

      // Without a TRACK_INDEX extra the shown track stays as it was.
      if (requestedIndex != -1) {
        showTrack(requestedIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent goToIntent;

    switch (item.getItemId()) {
    case R.id.goto_current_track:

      // Jumps to the playlist's current track; a toast says so when there is no current track or
      // no playlist.
      if (playlist != null) {
        int currentIndex = playlist.getCurrentIndex();

        if (currentIndex != -1) {
          showTrack(currentIndex);

          return true;
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

      return true;

    case R.id.download:

      // Same path as context item 12: a direct download call, or a DOWNLOAD intent without
      // autoplay.
      if (cacheService != null) {
        cacheService.download(getCurrentUri(), false);
      }
      else {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
        startService(intent);
      }

      return true;

    case R.id.cancel_download:

      // Needs a bound cache service, like context item 13.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }

      return true;

    case R.id.delete:

      if (cacheService != null) {
        cacheService.deleteFile(getCurrentUri());
      }
      else {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }

      return true;

    case R.id.rewind:

      // Same steps as context item 18.
      if (isPlaylistLoaded()) {
        audioService.seekTo(0);

        if ((cacheService != null) && (playlist != null)) {
          AudioItem audioItem = playlist.getCurrentItem();

          if (audioItem != null) {
            cacheService.setProgress(audioItem.uri, 0);
          }
        }

        if (getSeekBar() != null) {
          if (isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
      }

      return true;

    case R.id.share:
      // Falls back to the activity title when there is no playlist.
      String contentToShare = "";
      String listeningToText = getTitle().toString();

      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
          String title = audioItem.title;
          String artist = audioItem.artist;
          String album = audioItem.album;
          String date = audioItem.date;
          boolean hasArtist = ((artist != null) && (artist.length() > 0));
          boolean hasAlbum = ((album != null) && (album.length() > 0));
          boolean hasDate = ((date != null) && (date.length() > 0));

          // Builds "title (details) uri". For example, title "Ep 5", artist "A", no album and a
          // parsable date give "Ep 5 (A, <date>) <uri>"; album "B" alone gives "Ep 5 (B) <uri>";
          // no artist, album or date gives "Ep 5 <uri>".
          if ((hasArtist) || (hasAlbum) || (hasDate)) {
            title += " ";
            title += "(";

            if (hasArtist) {
              title += artist;

              if (hasAlbum) {
                title += ", " + album;
              }

              if (hasDate) {
                // A date DateParser cannot read is left out; the rest of the text still builds.
                Date dateObject = DateParser.parse(date);

                if (dateObject != null) {
                  title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            }
            else {
              if (hasAlbum) {
                title += album;

                if (hasDate) {
                  Date dateObject = DateParser.parse(date);

                  if (dateObject != null) {
                    title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
            }

            // the date alone, when neither artist nor album has added it
            if (hasDate && !hasArtist && !hasAlbum) {
              Date dateObject = DateParser.parse(date);

              if (dateObject != null) {
                title += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }

            title += ")";
          }

          title += " ";
          title += audioItem.uri;
          contentToShare = title;
        }

        // With a playlist present, the built text replaces the title even when no item was found
        // at trackIndex, in which case it is empty.
        listeningToText = contentToShare;
      }

      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // The text is wrapped in the listening_to string and offered to any app that accepts plain
      // text.
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningToText));
      startActivity(shareIntent);

      return true;

    case R.id.stop:

      // Stopping is sent as an intent, only when the service holds this playlist.
      if (isPlaylistLoaded()) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }

      return true;

    case R.id.preferences:
      // Opens the preferences screen; the play mode read from it applies from the next onStart.
      goToIntent = new Intent(this, PodcastPreferences.class);
      startActivity(goToIntent);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Go-to-current-track is visible only when the service holds this playlist, the playlist has a
    // current track, and that track is not the one shown.
    if (gotoCurrentTrackItem != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean isPlaylistLoaded;
        boolean isCurrentTrack;

        isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

        int currentTrack = playlist.getCurrentIndex();
        isCurrentTrack = (currentTrack == trackIndex);

        gotoCurrentTrackItem.setVisible(isPlaylistLoaded && (currentTrack != -1) && !isCurrentTrack);
      }
      else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    if (canDownload && (cacheService != null) && (playlist != null)) {
      String uri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel require a remote episode that is not yet downloaded, and delete requires
      // a remote episode that is downloaded.
      boolean downloadable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isDownloaded(uri));

      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && canStartDownload(uri));
      }

      if (cancelDownloadItem != null) {
        // Cancel is visible while the download is queued or running.
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
      }

      if (deleteItem != null) {
        deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.isDownloaded(uri));
      }
    }
    else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }

      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private void setStatusMessage(String message) {
    // Sets raw text such as buffering, progress or error messages, unlike setStatusText, which
    // maps a state to its label.
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }

    if (statusView != null) {
      statusView.setText(message);
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex. Every cache call here uses this
   * uri, and the receivers compare broadcast uris with it only after rejecting empty ones.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);

      if (audioItem != null) {
        return audioItem.uri;
      }
    }

    return "";
  }

  private void updateStatus(String uri) {
    // Without a cache service the status line keeps its previous text.
    if (cacheService != null) {
      CacheItem.CacheStatus status = cacheService.getState(uri);
      setStatusText(status);
    }
  }

  /**
   * Looks the bar up once and keeps it; the PROGRESS handler uses the same field.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Positive progress is applied, and zero or a missing entry resets the seek bar to 0.
   */
  private void restoreProgress(String uri) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(uri);

      if (progress > 0) {
        if (getSeekBar() != null) {
          // A stored position beyond the bar's maximum raises the maximum first, so setProgress is
          // not clamped: stored 125000 with maximum 90000 sets the maximum to 125000.
          seekBar.setMax(Math.max(seekBar.getMax(), progress));
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
        }
      } else if (getSeekBar() != null) {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
    }
  }

  /**
   * Unlike onPrepareOptionsMenu it does not check the playlist's current index. It invalidates the
   * options menu only when visibility actually changes, so calls from showTrack and STATE_CHANGED
   * do not rebuild the menu each time.
   */
  private void updateGotoTrackItem() {
    if (gotoCurrentTrackItem != null) {
      boolean currentVisibility = gotoCurrentTrackItem.isVisible();
      boolean newVisibility = ((audioService != null) && (trackIndex != -1) && isPlaylistLoaded() && !isCurrentTrack());

      if (currentVisibility != newVisibility) {
        gotoCurrentTrackItem.setVisible(newVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Each item changes only when its visibility differs, and the menu is invalidated once at the
   * end if anything changed. Without a cache service or a playlist, all three items are hidden.
   */
  private void updateMenuItems() {
    boolean invalidate = false;

    if (cacheService != null) {
      if (playlist == null) {
        if (downloadItem != null) {
          if (downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            invalidate = true;
          }
        }

        if (cancelDownloadItem != null) {
          if (cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            invalidate = true;
          }
        }

        if (deleteItem != null) {
          if (deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            invalidate = true;
          }
        }
      }
      else {
        String uri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean downloadable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isDownloaded(uri));

        if (downloadItem != null) {
          boolean isVisible = downloadItem.isVisible();
          boolean shouldBeVisible = (downloadable && canStartDownload(uri));

          if (isVisible != shouldBeVisible) {
            downloadItem.setVisible(shouldBeVisible);
            invalidate = true;
          }
        }

        if (cancelDownloadItem != null) {
          boolean isVisible = cancelDownloadItem.isVisible();
          // Here cancel shows only while a download is running, not while it is only queued.
          boolean shouldBeVisible = (downloadable && isDownloading(uri));

          if (isVisible != shouldBeVisible) {
            cancelDownloadItem.setVisible(shouldBeVisible);
            invalidate = true;
          }
        }

        if (deleteItem != null) {
          boolean isVisible = deleteItem.isVisible();
          boolean shouldBeVisible = ((audioItem != null) && audioItem.isRemote() && cacheService.isDownloaded(uri));

          if (isVisible != shouldBeVisible) {
            deleteItem.setVisible(shouldBeVisible);
            invalidate = true;
          }
        }
      }
    }
    else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          invalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          invalidate = true;
        }
      }

      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          invalidate = true;
        }
      }
    }

    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void setCurrentTime(String time) {
    // Looked up on first use; the blink runnable and stopTimeBlink do nothing with it until this
    // has run.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate as the restored track index.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playlist comes from the playlist manager when none is held, for example on first start
    // or when no service supplied one.
    if (playlist == null) {
      playlist = Podcast20400_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A known trackIndex, from saved state or from an earlier visit, is shown again; otherwise
      // the intent's TRACK_INDEX chooses the item.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();

        if (intent != null) {
          int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);

          if (requestedIndex != -1) {
            showTrack(requestedIndex);
          }
        }
      }
    }

    // Read on every start so that preference changes apply after returning from the preferences
    // screen.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioBound && !audioBinding) {
      audioBinding = true;

      // The audio service is only bound here, not started; startAudioService starts it when
      // something plays. Player type 2 goes along with the bind intent.
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;

      // The cache service is started as well as bound. BIND_ADJUST_WITH_ACTIVITY ties its
      // importance to this activity's visibility.
      Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }
    else {
      if (cacheBound) {
        if (cacheService != null) {
          // Already bound, so onServiceConnected will not run; the cache files are loaded again
          // here instead.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadAndMerge("Podcast20400_cache.dat");
        }
      }
    }

    // Each receiver is created and registered only when its field is null; onStop sets the fields
    // back to null, so each start registers exactly one of each.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();

      if (downloadReceiver != null) {
        localBroadcastManager.registerReceiver(downloadReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();

      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    // With no connected audio service this returns right after finding the seek bar;
    // onServiceConnected calls it again once the bind completes.
    syncSeekBar();
  }

  /**
   * Clears the shown position without touching the position stored in the cache.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  private void syncSeekBar() {
    // Looked up on every call, unlike getSeekBar, and the result replaces the cached field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if ((seekBar == null) || (audioService == null)) {
      return;
    }

    boolean isPlaylistLoaded = ((playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()))));
    boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

    // Live values are used only when the service is prepared, holds this playlist and is on the
    // shown track; otherwise the bar shows the cache's stored progress for the shown item.
    if (audioService.isPrepared() && isPlaylistLoaded && isCurrentTrack) {
      seekBar.setMax(audioService.getDuration());

      int position = audioService.getPosition();

      if (position > 0) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      int length = audioService.getDuration();

      if (length > 0) {
        setTotalTime(TimeFormatter.formatTime(length));
      }
      else {
        setTotalTime("0:00");
      }

      if (audioService.isPlaying()) {
        // While playing, progressUpdater refreshes the position each second and reposts itself.
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
    else {
      AudioItem audioItem = null;

      if (playlist != null) {
        audioItem = playlist.getItem(trackIndex);
      }

      if ((cacheService != null) && (audioItem != null)) {
        int progress = cacheService.getProgress(audioItem.uri);

        if (progress > 0) {
          seekBar.setMax(Math.max(seekBar.getMax(), progress));
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else {
        // With no cache service or no item, the bar goes to 0 and the time text stays as it was.
        seekBar.setProgress(0);
      }
    }

    // Each call installs a new listener, replacing the previous one.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user count. The service seeks only when it is on the shown track, but
        // the stored progress is always set, so dragging on a track that is not playing chooses
        // where the next play starts.
        if (fromUser && (audioService != null)) {
          boolean isPlaylistLoaded = ((playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()))));
          boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

          if (isPlaylistLoaded && isCurrentTrack) {
            audioService.seekTo(progress);
          }

          setCurrentTime(TimeFormatter.formatTime(progress));

          if (cacheService != null) {
            cacheService.setProgress(getCurrentUri(), progress);
          }
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // The pause button shows only when the service is playing the shown track of this playlist.
    boolean isPlaying = (audioService.isPlaying() && isPlaylistLoaded && isCurrentTrack);
    setPlayPauseVisible(isPlaying);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The cache is saved before cacheService is cleared below.
    AudioCacheService.saveCacheIfChanged(this, cacheService);

    // Unbinding also covers a bind still in progress, because bindService was already called for
    // it.
    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }

    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Dropping these views makes the next start look them up again.
    statusView = null;
    seekBar = null;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Uses the stored play mode and logs a play event.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
      playTrack(playerMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast20400");
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
      pausePlayback();
    }
  }

  private void pausePlayback() {
    // Pause applies only when the service holds this playlist and is on the shown track.
    if (!isPlaylistLoaded() || !isPlayingCurrentTrack()) {
      return;
    }

    String uri = getCurrentUri();

    if (cacheService != null) {
      // The cache is marked PAUSED before the PAUSE intent is sent, so the stream entry in the
      // context menu is hidden for this item.
      cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
    }

    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    startService(intent);
  }

  private void playTrack(PlayMode playMode) {
    // Nothing happens without a playlist or with an index the playlist rejects.
    if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
      return;
    }

    if (audioService != null) {
      // Giving the service this playlist with autoplay ensures the PLAY intent's TRACK_INDEX
      // refers to this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }

    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem == null) {
      return;
    }

    // Local files, assets and live streams play at once from the seek bar position, which is also
    // stored as the item's progress. Live streams show as streaming.
    if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream() || !audioItem.isRemote()) {
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);

      if (cacheService != null) {
        cacheService.setProgress(audioItem.uri, position);
      }

      // Remote live streams show as streaming; local files and assets show as playing.
      setStatusText(audioItem.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
      startAudioService(intent);
      return;
    }

    // Remote items not yet handled need the cache to decide between a cached copy, a stream and a
    // download, so a missing cache service ends with a toast.
    if (cacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }

    if (cacheService.isDownloaded(audioItem.uri)) {
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
      cacheService.setProgress(audioItem.uri, position);
      // Shows STREAMING only when the service's current item is this file and is still streaming;
      // otherwise PLAYING, since the copy is cached.
      setStatusText(((audioService != null) && (audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
              ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
      startAudioService(intent);
      return;
    }

    if (playMode == PlayMode.STREAM) {
      Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
      cacheService.setProgress(audioItem.uri, position);
      // Shows PLAYING only when the service's current item is this file and is cached; otherwise
      // STREAMING.
      setStatusText(((audioService != null) && (audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
              ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
      startAudioService(intent);
      return;
    }

    // In download mode, play starts by downloading with autoplay. A download already queued,
    // running or finished, or an empty uri, does nothing; missing external storage or a refused
    // download shows a toast.
    if (canStartDownload(audioItem.uri)) {
      String uri = audioItem.uri;

      if ((uri != null) && (uri.length() > 0)) {
        if (StorageUtils.isExternalStorageAvailable()) {
          // The seek bar position is stored first so that the download-then-play can resume from
          // it.
          cacheService.setProgress(audioItem.uri, getSeekPosition());

          if (!cacheService.download(uri, true)) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }

          return;
        }

        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    // Calls finish before the default back handling.
    finish();
    super.onBackPressed();
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (seekBar == null) {
        return;
      }

      if (audioService == null) {
        return;
      }

      // The chain stops once the service neither plays nor is paused.
      if (!audioService.isPlaying() && !audioService.isPaused()) {
        return;
      }

      boolean isPlaylistLoaded = ((playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

      // The bar updates only while the service is on the shown track of this playlist.
      if (isPlaylistLoaded && isCurrentTrack) {
        int position = audioService.getPosition();

        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatTime(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }

      // Reposts only while playing, so after a pause the chain ends after one run.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Sets the controls, blink and status from the service's current state; showTrack calls it, and
   * the STATE_CHANGED handler does the same from a broadcast.
   */
  private void syncPlaybackState() {
    if (audioService == null) {
      return;
    }
    // When the service is on another track or another playlist, the play button shows and blinking
    // stops.
    if (!isPlayingCurrentTrack()) {
      setPlayPauseVisible(false);
      stopTimeBlink();
      return;
    }

    setPlayPauseVisible(audioService.isPlaying());

    AudioService.PlaybackState state = audioService.getPlaybackState();
    CacheItem.CacheStatus status;

    if (state == AudioService.PlaybackState.Playing) {
      syncSeekBar();
      stopTimeBlink();
      // The cache's state wins when present, so a downloaded file shows DOWNLOADED while it plays.
      status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused) {
      startTimeBlink();
      status = CacheItem.CacheStatus.PAUSED;
    }
    else if (state == AudioService.PlaybackState.Stopped) {
      resetProgress();
      stopTimeBlink();
      status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
    }
    else {
      // Preparing shows a buffering message only for remote items without a downloaded copy; any
      // other state leaves the status line unchanged.
      if (state == AudioService.PlaybackState.Preparing) {
        stopTimeBlink();

        if (playlist == null) {
          return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
          if (audioItem.isRemote() && ((cacheService == null) || (!cacheService.isDownloaded(audioItem.uri)))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }

      return;
    }

    setStatusText(status);
  }

  // blinks the current time while playback is paused
  private void startTimeBlink() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Blinking is stopped only once the current-time view has been looked up; the view is then made
   * visible so it is not left hidden halfway through a blink.
   */
  private void stopTimeBlink() {
    if (blinkController != null) {
      if (currentTimeView != null) {
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Handles the cache service's broadcasts; apart from LOADED, every action is acted on only when
   * its uri equals the shown item's.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

        if (fileName != null) {
          // Either cache file loading can change the download, cancel and delete items.
          if (fileName.equals("audio_cache.dat") ||
              fileName.equals("Podcast20400_cache.dat")) {
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          // A download starting for the shown item can show the cancel item.
          if (uri.equals(getCurrentUri())) {
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            hideDownloadProgress();
            updateMenuItems();
            setStatusText(CacheItem.CacheStatus.DOWNLOADED);

            // The player's position is stored with the DOWNLOADED state. -1 marks that the service
            // is not on this track, so only the state is set.
            if ((cacheService != null) && (playlist != null)) {
              int progress = -1;

              if (isPlayingCurrentTrack()) {
                progress = audioService.getPosition();
              }

              if (progress != -1) {
                cacheService.setProgressWithState(uri, progress, CacheItem.CacheStatus.DOWNLOADED);
              }
              else {
                cacheService.setState(uri, CacheItem.CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            setStatusMessage(context.getString(R.string.status_deleted));

            // The deleted message stays for 4.5 seconds; the status is then rebuilt from the audio
            // service's play or pause state, or from the cache state, and the menu items are
            // refreshed.
            if (uiHandler != null) {
              Runnable r = new Runnable() {
                @Override
                public final void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatusText(CacheItem.CacheStatus.PLAYING);
                    }
                    else if (audioService.isPaused()) {
                      setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (cacheService != null) {
                      setStatusText(cacheService.getState(getCurrentUri()));
                    }
                  }
                  else {
                    if (cacheService != null) {
                      setStatusText(cacheService.getState(getCurrentUri()));
                    }
                  }

                  updateMenuItems();
                }
              };

              uiHandler.postDelayed(r, 4500L);
            }

            Toast.makeText(Podcast20400_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheItem.CacheStatus.ERROR);
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");

            if (statusString != null) {
              // The STATUS extra must name a CacheItem.CacheStatus constant exactly, or Enum.valueOf
              // throws IllegalArgumentException. This action carries its uri under the FILE key,
              // not FROM_URI.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
              setStatusText(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

        // Broadcasts from another player type, a missing item, or a service that is not on the
        // shown track reset the seek bar, show the play button and stop blinking.
        if ((playerType != 2) ||
            (playlist == null) || (currentItem == null) ||
            (playlist.getCurrentIndex() != trackIndex) ||
            !currentItem.isSameAs(playlist.getCurrentItem())) {
          resetProgress();
          setPlayPauseVisible(false);
          stopTimeBlink();

          return;
        }

        // The STATE extra must be present and must name an AudioService.PlaybackState constant exactly,
        // since Enum.valueOf throws on null or on an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
        CacheItem.CacheStatus status;

        // The same state handling as syncPlaybackState, but the state comes from the broadcast
        // extra.
        setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
          syncSeekBar();
          stopTimeBlink();
          status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused) {
          startTimeBlink();
          status = CacheItem.CacheStatus.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
          resetProgress();
          stopTimeBlink();
          status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        }
        else {
          if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();

            if (playlist == null) {
              return;
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              if (audioItem.isRemote() && ((cacheService == null) || (!cacheService.isDownloaded(audioItem.uri)))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          return;
        }

        setStatusText(status);

        // Only a Playing state can change the go-to-current-track item.
        if (state == AudioService.PlaybackState.Playing) {
          updateGotoTrackItem();
        }
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

        // Positions for other files are ignored; for the shown file the bar moves and the position
        // is stored, so it survives leaving the screen.
        if (isCurrentFile(file)) {
          int progress = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          }

          if (cacheService != null) {
            cacheService.setProgress(file, progress);
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // nothing to update for the now-playing text
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
        // When the service moves to another track of this playlist, the screen follows it. Indices
        // with no item are ignored by showTrack.
        int requestedIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

        // Only when the service holds this playlist; a broadcast index equal to the shown one is
        // skipped.
        if (isPlaylistLoaded() && requestedIndex != trackIndex) {
          showTrack(requestedIndex);
        }
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
        // Errors are shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Handles the downloader's broadcasts, each acted on only when its uri equals the shown item's.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            long bytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);

            // With a known total, the status shows bytes out of the total and the bar shows
            // progress. Both byte counts go through toProgressValue before reaching the int-based
            // bar, and the bar hides once progress reaches the maximum.
            if (total > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));

              int progress = TimeFormatter.toProgressValue(bytes);
              int max = TimeFormatter.toProgressValue(total);

              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }

              if (downloadProgress != null) {
                downloadProgress.setMax(max);
                downloadProgress.setProgress(progress);
                downloadProgress.setVisibility((progress >= max) ? View.GONE : View.VISIBLE);
              }
            }
            else {
              // An unknown total (0) shows only the byte count and leaves the bar as it is.
              setStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            // A cancelled or failed download hides the bar and refreshes the menu items.
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheItem.CacheStatus.ERROR);
            }

            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is left to the shared checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    // -1 means no swatch background; the controls and the episode header keep their colour, and
    // only the tint below changes.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(titleColor);
  }

  private void applyToolbarColor(int titleColor) {
    // -1 asks for the text colour of the theme named by the toolbar_theme attribute. When that
    // attribute does not resolve (0), tintColor keeps its previous value; any other value becomes
    // the tint directly.
    if (titleColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
        tintColor = titleColor;
      }
    } else {
      tintColor = titleColor;
    }

    // Views are looked up afresh, so the tint applies to whatever is inflated now.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(tintColor);
    }

    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null) {
      status.setTextColor(tintColor);
    }

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(tintColor);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(tintColor);
    }

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(tintColor);
    }
  }
}
