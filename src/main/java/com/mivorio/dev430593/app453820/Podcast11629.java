/*
 * Shows a podcast's episodes in a RecyclerView and drives them through two bound services:
 * AudioService for playback and AudioCacheService for downloads and saved progress. The playlist
 * comes from one of two places. If the resource arrays are not expandable, onCreate builds it
 * directly from the bundled arrays. If they are expandable, the Podcast11629_PlaylistManager
 * service loads or expands it, and the result arrives at PlaylistManagerReceiver as a local
 * broadcast through the manager's shared current-playlist slot. onStart binds the services and
 * registers four local receivers, and onStop saves, cancels CacheSyncTask, unbinds and
 * unregisters, so the two must stay paired. The playlist field is shared with the service and the
 * adapter, and CacheSyncTask matches each item's cache state to the files on disk and to current
 * playback.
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
 * updateTrackList passes this three times to the adapter constructor, which covers the
 * episode-click and context-menu callbacks, while onClick handles the player buttons by view id.
 */
public class Podcast11629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Static flag read only by onCreateItemContextMenu, where it gates the download and
   * download-and-play entries for remote items that are not yet cached.
   */
  private static boolean downloadEnabled;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Set from the binder in onServiceConnected and null until then, so its uses guard against null;
   * onDestroy clears it.
   */
  private AudioService audioService;
  /**
   * Set in the cache connection's onServiceConnected and cleared in onStop after the cache is
   * saved; CacheSyncTask, the adapter and the context menu read it.
   */
  private AudioCacheService audioCacheService;
  private AudioCacheApi cacheProvider;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private Playlist playlist;
  /**
   * Each receiver field is non-null exactly while its receiver is registered: onStart creates and
   * registers it when null, and onStop unregisters and nulls it.
   */
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one sync is meant to run: each place that starts a CacheSyncTask cancels the previous
   * one first, and onStop cancels the current one.
   */
  private CacheSyncTask cacheSyncTask;
  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;
  /**
   * Either flag means bindService was called for audioServiceConnection, so onStop unbinds once
   * and clears both. Setting serviceStartRequested before binding keeps a repeated onStart from
   * binding again while the connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * Reloaded from PodcastPreferences in each onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * Chooses between the manager-driven playlist (load, expand, save on stop, refresh item) and the
   * one built directly from resources. It is saved across recreation under PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  /**
   * Remembers that the refresh indicator should run but the menu item did not exist yet;
   * onCreateOptionsMenu calls startRefreshIndicator again when it is true.
   */
  private boolean startProgressOnReady;
  /**
   * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and drops
   * refreshMenuItem.
   */
  private boolean needRefreshAction;
  /**
   * One Toast reused by setRepeatMode and setShuffleMode, so quick repeated taps replace the text
   * instead of queueing new toasts.
   */
  private Toast toast = null;
  private MenuItem refreshMenuItem;
  /**
   * Asks for track 0 to be played once playback is possible; onCreate resets it, and
   * onServiceConnected or updateTrackList consumes it.
   */
  private boolean autoPlayPending;
  /**
   * Same pairing as the audio flags: onStart sets audioCacheStarted before starting and binding,
   * the connection sets audioCacheBound, and onStop unbinds when either is set.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  /**
   * A ringtone request waiting on a permission prompt, with -1 meaning none. onActivityResult,
   * onRequestPermissionsResult and the dialog listeners read or clear it.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  /**
   * Each flag gates one context-menu group in onContextItemSelected: group 1 for ringtone, group 2
   * for notification and group 3 for alarm.
   */
  private boolean ringtonePermissionPending = false;
  private boolean notificationPermissionPending = false;
  private boolean alarmPermissionPending = false;

  /**
   * shareEnabled adds the per-item share entry and lets group 4 act; shareAvailable decides
   * whether the options-menu share item is kept.
   */
  private boolean shareEnabled = false;
  private boolean shareAvailable = false;
  /**
   * Last text passed to setStatusText, saved under StatusText and shown again after recreation.
   */
  private String statusText;
  private int toolbarSwatch;
  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils, and the share text uses it for the
   * app-name fallback.
   */
  int podcastId = -1;

  /**
   * Content of the track info dialog (id 2). setTrackInfo fills the strings and onPrepareDialog
   * shows them; all are saved in onSaveInstanceState and read back in onCreate.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  /**
   * Item whose track info is being fetched behind dialog 3. It is cleared when the fetch ends or
   * is cancelled, and parcelled under GettingTrackInfo so a recreated activity knows a fetch was
   * under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * volatile makes a write on one thread visible to reads on another. A live stream whose uri
   * equals this value skips the stream fetch and goes straight to onTrackInfoReady with
   * StreamInfo.empty().
   */
  volatile String lastBadHtml;
  /**
   * Inflated once in onCreateDialog(2) and filled on each onPrepareDialog(2); onSaveInstanceState
   * reads the position of its scroll view.
   */
  private View trackInfoView;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast11629_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip relaying out itself when rows change, because the list's
    // own size does not depend on its contents.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Only the -1 default is resolved, so a value already set on the field is kept.
    if (podcastId == -1) {
      podcastId = AppUtils.getPodcastId(this);
    }

    // true when track info was shown or was being fetched before the activity was recreated
    boolean trackInfoWasActive;
    // Each key read here mirrors one written in onSaveInstanceState; a mismatched key silently
    // loads null, false or 0.
    if (savedInstanceState != null) {
      trackInfoWasActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoWasActive;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A parcelled item means a fetch was under way, which counts as active even if dialog 2 was
      // not showing.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (null != pendingTrackItem) {
          trackInfoWasActive = true;
        }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      // 0 is the default when the dialog was not showing, because the scroll position is saved
      // only while it shows.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Applied again through setStatusText, which also stores it in statusText.
      if (statusText != null) {
        setStatusText(statusText);
      }
        startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoWasActive = false;
    }

    Intent intent = getIntent();
    // Intent extras are read only on first creation, so a rotation does not replay an auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track; a value of 0 or more is played once the service and the list are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager reports it is loading, the playlist arrives later through
    // PlaylistManagerReceiver, so the else branch sets up only the flags and the refresh
    // indicator.
    if (!Podcast11629_PlaylistManager.isLoading(this)) {
      // Expandable arrays go through the playlist manager; otherwise the playlist is built here
      // synchronously.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11629_track_types, R.array.Podcast11629_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // When track info was active before recreation, 0 is sent instead
        // as the MAX_AGE_MILLISECS extra.
        long maxAge = DateUtils.DAY_IN_MILLIS;
          // Example: rotating while dialog 2 is open gives showingTrackInfo true, so maxAge
          // becomes 0L instead of one day (86,400,000 ms).
          if (showingTrackInfo || trackInfoWasActive) {
            maxAge = 0L;
          }
        // Request that the saved playlist be loaded
        requestPlaylistLoad(maxAge);
      } else {
        // Build the playlist from the bundled track resources
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.path = "Podcast11629/podcast_playlist_21";
        Playlist.PlaylistExpander withTracks = e.addTracks(this, R.array.Podcast11629_track_files, R.array.Podcast11629_track_titles, R.array.Podcast11629_track_descriptions, R.array.Podcast11629_track_types);
        withTracks.source = Playlist.PlaylistSource.MANUAL;
        // getPlaybackOrder runs with playlist still null. On a new instance audioService is also
        // null, because binding starts in onStart, so the shuffle mode comes out SEQUENTIAL.
        withTracks.shuffleMode = getPlaybackOrder();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.itemClassName = "com.mivorio.dev430593.app453820.Podcast11629_Episode";
        playlist = withTracks.build();
        // Show the list of tracks
        updateTrackList();
      }
    } else {
      // is this the first time running onCreate?
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11629_track_types, R.array.Podcast11629_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Is the service currently expanding the playlist?
      if (Podcast11629_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }
    // The volume keys adjust the music stream while this activity is in front, even when nothing
    // is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Display display;
    // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation goes into displayRotation, which stays -1 when no default display is returned.
    display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // save the scroll position of the track list
    savePlaybackState();
    // Cleared on every pause; during a configuration change,
    // onRetainCustomNonConfigurationInstance sets it again after this point.
    retainingConfig = false;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Saving is skipped while the manager reports busy, because savePlaylistFile replaces the
    // manager's shared playlist slot.
    if (playlistExpandable) {
      // don't interfere with any playlist manager activity that may be ongoing
      if (!Podcast11629_PlaylistManager.isBusy(this)) {
        savePlaylistFile();
      }
    }
    // The sync task reads the activity's fields from a worker thread, so it is stopped before the
    // services are released.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Only the binding is released here. The audio service was also started by play intents, and a
    // started service keeps running after its clients unbind.
    if (serviceBound || serviceStartRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    // The adapter drops its cache reference before the cache service is unbound below.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheService((AudioCacheApi) null);
    }
    // Runs before the unbind, while audioCacheService still holds the connected service.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    // audioCacheService is nulled here because onServiceDisconnected is not called for a normal
    // unbind, so nothing else would clear it.
    if (audioCacheBound || audioCacheStarted) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }
    // Unregistered so broadcasts no longer reach a stopped activity; nulling each field lets
    // onStart register a fresh receiver.
    if (cacheReceiver != null)
    {
      localBroadcaster.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null)
    {
      localBroadcaster.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcaster.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcaster.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // setStatusText finds the title view again on its next use.
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action view and clears startProgressOnReady.
    stopRefreshIndicator();
  }

  @Override
  public void onDestroy()
  {
      // Cancels an unfinished info fetch so its callback does not reach a destroyed activity, then
      // drops the item and service references.
      if (null != trackInfoTask) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast11629_activity_title);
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
    // 50 is the request code that setRingtoneWithWriteSettings passes to startActivityForResult.
    // resultCode is not consulted: the grant is read again with canWriteSettings, and the parked
    // request then moves on to the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
          setRingtoneWithStoragePermission(pendingRequestCode, pendingItemId);
        }
      } else {
        // Write access is still denied, so the parked request is dropped.
        pendingRequestCode = -1;
        pendingItemId = -1;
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
    // Guard for a null view; the ids below are the player buttons and the shuffle and repeat
    // indicators.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Nothing happens until the audio service is bound.
      if (audioService != null)
      {
        // The playlist is handed over before the play intent, which carries the current index, or
        // 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        startService(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast11629");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is on this playlist, the service moves the track. Otherwise only the
      // list's cursor moves and the rows redraw, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      // Mirrors prev, using playlist.next with MANUAL for the local step.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on, so
      // the next tap turns it off.
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode reads as
      // OFF, so the tap sets ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The default play mode is read again on each start, so a change made in the preferences
    // screen applies on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceStartRequested)
    {
      serviceStartRequested = true;
      // The bind intent uses the START action with player type 2, and BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheStarted)
    {
      // The cache service is both started and bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its importance while bound.
      audioCacheStarted = true;
      Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      startService(i);
      bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((audioCacheBound) && (audioCacheService != null))
    {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast11629_cache.dat");
    }
    if (cacheReceiver == null)
    {
      // Cache broadcasts for AudioCacheServiceReceiver, with the DEFAULT category added to the
      // filter.
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcaster.registerReceiver(cacheReceiver, filter);
      }
    }
    if (audioReceiver == null)
    {
      // Playback broadcasts for AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcaster.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      // Ringtone results from SetRingtoneService.
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcaster.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      // Playlist manager results, using this podcast's action prefix.
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcaster.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onRestart()
  {
      super.onRestart();
      // Only the manager-driven playlist is checked. EXPANDED status runs the expansion again and
      // SAVED asks for a load of a file at most a day old; any other status does nothing.
      if (playlistExpandable) {
          AdLoader.resume();
          // check whether the playlist has been loaded and if not, expand it
          PlaylistStatus status = Podcast11629_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
          }
      }
  }

  // This receives notifications from {@link AudioService} for media playback status changes.
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // All playback broadcasts are dropped unless the service is playing this playlist, so
      // playback of another playlist does not change this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

        // Rows redraw to show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are skipped while no seek bar is held.
        if (seekBar == null) {
          return;
        }
        // Example: SEEK_POSITION 65000 sets the bar to 65000 and passes the same value to
        // TimeFormatter for the time text.
        int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatTime(position));
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
      {
        // The error text replaces the track title line through setStatusText, which also keeps it
        // for recreation.
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Receives cache broadcasts from AudioCacheService; each branch matches one action registered in
   * onStart.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // Rows redraw so the download status shown in them follows the cache.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
          playlist.indexOf(fromUri);
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
      {
        // The toast appears only when the deleted uri belongs to this playlist.
        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOf(fromUri) != -1)) {
          Toast.makeText(Podcast11629.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
      {
        // Only the two cache files this screen uses restart the sync, after any running sync is
        // cancelled; the rows then redraw.
        String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
        if ((filename != null) && (
          (filename.equals("audio_cache.dat")) || (filename.equals("Podcast11629_cache.dat")))) {
          if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
          }
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
      {
        // Null or empty messages are not shown.
        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          Toast.makeText(Podcast11629.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Takes the manager's results. LOADED and EXPANDED both read the new playlist from the manager's
   * shared slot, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // True when the service has no playlist, or has one of the same identity as the old one,
        // so the new instance is handed to it below.
        boolean playlistWasPlaying = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          playlistWasPlaying = true;
        }
        // Repeat is reset to OFF, while getPlaybackOrder reads the shuffle mode from the old
        // playlist before it is replaced.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist savedPlaylist = Podcast11629_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylistToService runs first, so the current track index is carried over before
          // the list and the saved file use the playlist.
          applyPlaylistToService(playlist);
          updateTrackList();
          // The loaded playlist is written back through the manager under the same file name.
          savePlaylistFile();
          if (playlistWasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Rebuilds the options menu so goto_current_track is checked again.
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was loaded, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistWasPlaying = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          playlistWasPlaying = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        // Same steps as LOADED except the save, which the expand request already asked for with
        // SAVE_AFTER_EXPANDING.
        Playlist expandedPlaylist = Podcast11629_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          updateTrackList();
          if (playlistWasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Runs even when the slot is empty, so the indicator stops after any expansion broadcast.
        stopRefreshIndicator();
      }
      else if ("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // valueOf turns the status name into the enum and throws IllegalArgumentException for a
        // name that is not a PlaylistStatus constant. Only ERROR_EXPANDING stops the indicator.
        String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
        PlaylistStatus ps;
        if (status != null)
        {
          ps = PlaylistStatus.valueOf(status);
          switch (ps)
          {
            case ERROR_EXPANDING: 
              stopRefreshIndicator();
              break;
            default: 
              break;
          }
        }
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected when possible.
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    // Without a service or a playlist nothing is handed over.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null)
    {
      Playlist.prepare();
      // The index is reconciled only when the service's playlist is not equal to the activity's
      // playlist field. It also needs the same identity as the new one; a different playlist
      // returns early and the service keeps its own.
      if (!audioPlaylist.isEqualTo(playlist))
      {
        if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service's own index is trusted when it points at the item the service is playing.
        // Otherwise the playing item is looked up in the new playlist, first as an item and then
        // by uri.
        int audioTrack = audioPlaylist.getCurrentIndex();
        if ((audioTrack == -1) || (!AudioItem.areSame(audioPlaylist.getItem(audioTrack), audioService.getCurrentItem())))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            audioTrack = newPlaylist.indexOf(currentItem);
            if (audioTrack == -1) {
              audioTrack = newPlaylist.indexOf(currentItem.uri);
            }
          }
          else
          {
            audioTrack = -1;
          }
        }
        // Example: the service is at index 3 but plays the episode now at index 5 of the new list,
        // so index 5 is selected. A failed lookup gives -1, which is not valid, so the new
        // playlist keeps its own index.
        if (newPlaylist.isValidIndex(audioTrack)) {
          newPlaylist.setCurrentIndex(audioTrack);
        }
      }
      // The service's playback state is copied so the context menu, which reads
      // playlist.playbackState, offers the right entries.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    // Reached whenever the service had no playlist or the reconciling above did not return early.
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }

  /**
   * Binding callbacks for AudioService. On connection the playlist is adopted or handed over, a
   * cache sync starts and any pending auto-play runs.
   */
  private final ServiceConnection audioServiceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds a reference to the service; the result is null-checked below before use.
      audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      serviceBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        // A non-empty service playlist of the same identity replaces this one, so the activity,
        // the adapter and the service share one instance and its current index. A non-empty
        // playlist of another identity is left alone.
        if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(audioPlaylist))
          {
            playlist = audioPlaylist;
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
              .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }
        else
        {
          // The service's playlist is null or empty, so it takes this one.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
        }
        // Restarted now that the service can report the current track.
        if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute(new Void[0]);
        }
        // An explicit track from the intent wins over the pending flag, and both are cleared once
        // used.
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
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared here. onStop still decides about unbinding from
      // serviceBound and serviceStartRequested.
      serviceBound = false;
    }
  };

  private final ServiceConnection audioCacheConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      audioCacheBound = true;

      // The cache file is selected before the podcast's cache is merged into it; the LOADED
      // broadcast for either name then restarts the sync.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast11629_cache.dat");
      // Auto-play is turned on only when the service is on this playlist.
      if ((audioService != null) && (playlist != null) &&
        (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setAutoPlay(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
        .getAdapter();
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute(new Void[0]);
      }
    }

    // Called only when the connection is lost, not on unbind; the adapter stops using the cache.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      audioCacheBound = false;
      cacheProvider = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
          adapter.setCacheService((AudioCacheApi) null);
        }
    }
  };

  private void savePlaybackState()
  {
    if (layoutManager == null) {
      return;
    }
    // NO_POSITION means no row is fully visible, such as an empty list, and is stored as 0.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (RecyclerView.NO_POSITION == index) {
      index = 0;
    }
    // This activity's own preferences file.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor ed = prefs.edit();
    if (ed == null) {
      return;
    }
    // listIndex is read back by restoreScrollPosition when the list is next filled.
    ed.putInt("listIndex", index);
    if (playlist != null)
    {
      // playlist.playbackState must not be null here, because name() is called on it.
      ed.putString("playerState", playlist.playbackState.name());
      ed.putInt("currentTrack", playlist.getCurrentIndex());
    }
    // commit writes synchronously, so the values are stored before onPause or the refresh
    // continues.
    ed.commit();
  }

  /**
   * Each run flips blinkVisible, so successive runs alternate the current-time text between hidden
   * and shown. Because blinkVisible starts false, the first run hides it.
   */
  private final BlinkController titleBlinker = new BlinkController(
    new Runnable()
    {
      @Override
      public void run()
      {
        if (currentTimeView == null) {
          return;
        }
        // INVISIBLE, not GONE, keeps the text's space in the layout, so the row does not shift
        // while blinking.
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    });
  private boolean blinkVisible = false;
  /**
   * Created with the constructing thread's looper, which for an activity is the main thread, so
   * posted runnables run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  
  private int displayRotation = -1;
  private int autoPlayTrack = -1;

  /**
   * Refreshes the seek bar and time text, and posts itself again after 1000 ms only while the
   * service is playing, so it stops by itself on pause or stop. It returns at once without a
   * service or seek bar. Example: position 125000 sets the bar to 125000 with the time text from
   * TimeFormatter, and position -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        if (currentTimeView == null) {
          currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
          currentTimeView.setText(TimeFormatter.formatTime(position));
        }
      }
      else
      {
        seekBar.setProgress(position);
        if (currentTimeView == null) {
          currentTimeView = ((TextView)findViewById(R.id.time_current));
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
   * Looks up the time view lazily; nothing is shown when the layout has no time_current view.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * maxAge goes out as MAX_AGE_MILLISECS: onCreate passes a day or 0, and onRestart a day. The
   * reply arrives at PlaylistManagerReceiver, which expands from resources on PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent i = new Intent("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.action.LOAD", null, Podcast11629.this, Podcast11629_PlaylistManager.class);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11629_playlist.json");
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(i);
  }

  /**
   * PendingIntents that differ only in extras count as the same one, so callers pass a fresh
   * request code to keep each track's intent and extras separate.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String albumName, int requestCode)
  {
    Intent i = createPlayIntent(context, playlist, trackNumber, albumName);
    return PendingIntent.getService(context, requestCode, i, 0);
  }

  /**
   * Builds a PLAY intent for AudioService with these values: the track index, player type 2, and
   * the playlist id when there is a playlist. It also carries the manager's action prefix, the
   * title when non-empty, and a nested PendingIntent for the manager's LOAD of the saved playlist
   * file.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackNumber, String albumName)
  {
    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackNumber);
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
    }
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast11629_PlaylistManager.getActionPrefix());
    if ((albumName != null) && (!albumName.isEmpty())) {
      i.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", albumName);
    }
    Intent loadIntent = Podcast11629_PlaylistManager.createLoadIntent(context, "Podcast11629_playlist.json");
    // A new request code keeps this load PendingIntent from matching one made earlier.
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return i;
  }

  /**
   * Formats an item as its title with optional parenthesised details and its uri, wrapped in the
   * listening_to string. Example: title "Ep 1" with artist "A", album "B" and a date gives "Ep 1
   * (A, B, <short date>) <uri>". Album alone gives "Ep 1 (B) <uri>", no details give "Ep 1 <uri>",
   * and no title gives the uri alone.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String pubDate = audioItem.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
        if (hasArtist || hasAlbum || hasDate)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate)
            {
              // The date string is parsed with DateParser and shown abbreviated, as a date only.
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (!hasAlbum)
          {
            // Without artist or album, the date follows the opening parenthesis directly, with no
            // comma.
            if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else
          {
            details = details + album;
            if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          title = details + ")";
        }
        // title is non-empty here, so a space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = audioItem.uri;
        }
      }
    }
    // The result is always wrapped, so empty text still yields the listening_to string.
    return getString(R.string.listening_to, text);
  }

  /**
   * Returns "podcast_event".
   */
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Puts a playlist shell, built without adding tracks, into the manager's shared slot; it carries
   * path, source, modes and item class. It then asks the manager to EXPAND from the four track
   * arrays and save to Podcast11629_playlist.json. The result comes back as PLAYLIST_EXPANDED or
   * ERROR, and the refresh indicator runs until then.
   */
  private void expandPlaylist()
  {
    Intent i = new Intent("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11629_PlaylistManager.class);
    Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
    e.path = "Podcast11629/podcast_playlist_21";
    e.source = Playlist.PlaylistSource.MANUAL;
    e.shuffleMode = getPlaybackOrder();
    e.repeatMode = Playlist.RepeatMode.OFF;
    e.itemClassName = "com.mivorio.dev430593.app453820.Podcast11629_Episode";
    // Set before startService, so it is in place when the manager handles the intent, which
    // carries only resource ids, the file name and the save flag.
    Podcast11629_PlaylistManager.setCurrentPlaylist(e.build());
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11629_track_files);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11629_track_titles);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11629_track_descriptions);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11629_track_types);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11629_playlist.json");
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(i);
    startRefreshIndicator();
  }

  /**
   * The SAVE intent names only the file, so the playlist reaches the manager through its shared
   * slot, set before startService.
   */
  private void savePlaylistFile()
  {
    Intent i = new Intent("com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.action.SAVE", null, this, Podcast11629_PlaylistManager.class);
    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11629_playlist.json");
    Podcast11629_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(i);
  }

  private void updateTrackList()
  {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with the current cache service, which may still be null.
    // Later calls swap in the playlist and, once connected, the cache service.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11629);

      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheService(audioCacheService);
        }
      }
    }
    // The scroll position is restored from listIndex each time the list is filled.
    restoreScrollPosition();
    if ((playlist == null) || (audioService == null)) {
      return;
    }
    // Auto-play runs only when the service is stopped, or paused on a different playlist, so a
    // paused episode of this playlist is not restarted. Example: autoPlayTrack 4 with the service
    // paused on this playlist plays nothing, yet autoPlayTrack is still reset to -1.
    if (autoPlayTrack >= 0)
    {
        boolean playlistWasPlaying = false;
      playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistWasPlaying))) {
            playTrack(autoPlayTrack);
        }
      autoPlayTrack = -1;

      autoPlayPending = false;
    }
    else if (autoPlayPending)
    {
        boolean playlistWasPlaying = false;
        playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistWasPlaying))) {
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Sources in order: this playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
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
   * Reads listIndex from this activity's own preferences, 0 when absent, and jumps there without
   * animation.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * The index is set before the lookup, so the playlist points at the track even when no service
   * is bound. The item comes from the adapter, so nothing plays before updateTrackList has created
   * it, or for an index it does not hold.
   */
  private void playTrack(int trackNumber)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackNumber);
        }
        if (audioItem == null) {
            return;
        }
        AudioService as = audioService;

        if (as != null) {
            as.setPlaylist(playlist);
            as.playerType = 2;
            as.setAutoPlay(true);
            Intent i = new Intent(as.getPlayAction(), null, this, as.getClass());
            i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackNumber);
            // A saved position of 0 or more from the cache becomes SEEK_TO, so playback resumes
            // where it stopped. Example: getProgress returning 90000 sends SEEK_TO 90000, while a
            // negative value sends no extra.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                }
            }
            startService(i);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;
            // When no connection exists yet, the play intent is reused to bind, and
            // serviceStartRequested marks the binding for onStop.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that this instance's state is being carried across a configuration change; onPause
    // clears the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, including the LastBad7Html spelling.
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog shows and has a scroll view;
        // otherwise the key is absent and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

  /**
   * The text is stored even when the title view cannot be found, so onSaveInstanceState still
   * saves it.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
      if (trackTitleView == null) {
        return;
      }
    }
    trackTitleView.setText(text);
  }

  /**
   * False without a service or playlist; otherwise compares identity with isSamePlaylist, not
   * object equality.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean isCurrent = false;
    if ((audioService == null) || (playlist == null)) {
      return isCurrent;
    }
    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
      isCurrent = true;
    }
    return isCurrent;
  }

  /**
   * Below API 23 there is no Settings.System.canWrite check, so true is returned.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing manager counts as having telephony.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // True when the given cached file name resolves to an existing file.
  private boolean cachedFileExists(String fileName)
  {
    // Null or empty names are false before any path is built.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // True when the url differs from the last one that returned bad track info.
  private boolean isNotLastBadUrl(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  private void setTrackInfo(AudioItem audioItem, StreamInfo metadata)
  {
    String info;
    // Metadata equal by reference to StreamInfo.empty() is treated like null: title only and
    // an empty metadata section.
    if ((metadata != null) && (metadata != StreamInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // Example: an item titled "Morning Show" with the stream song "Track X" gives "Morning
      // Show", two line separators, then "Track X". An empty song title leaves the item title
      // alone.
      trackTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
      // Five lines: online or offline from status (non-zero is online), current and unique
      // listeners, peak, maximum, and bitrate.
      info = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackTitle = audioItem.title;
      info = "";
    }
    // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
    // description comes from the item.
    trackShoutcast = info;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = audioItem.description;
  }

  /**
   * Clears the task and item at once, then posts the UI work to mainHandler, so the dialog switch
   * runs on the handler's thread. The progress dialog is removed before dialog 2 is shown, with
   * its scroll reset to the top.
   */
  void onTrackInfoReady(final AudioItem audioItem, final StreamInfo metadata)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null)
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBadUrl(audioItem.uri);
        }
      });
    }
  }

  /**
   * Checks run in this order: external storage is mounted, a playlist exists, the index is valid,
   * the item is not a live stream, and for TYPE_RINGTONE the device has telephony. ringType must be
   * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; getRingtoneTypeLabel throws for others.
   */
  private void setRingtoneForTrack(int itemId, int ringType)
  {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringType)}), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null)
    {
      AudioItem selection = null;
      if (playlist.isValidIndex(itemId)) {
        selection = playlist.getItem(itemId);
      }
      if (selection != null)
      {
        if (selection.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringType)}), Toast.LENGTH_LONG).show();
          return;
        }
        if ((!hasTelephony()) && (ringType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        // The service gets the item, the playlist folder and the type, and reports back with the
        // RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is registered for.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", selection);
        i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringType);
        startService(i);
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
  }

  private static boolean isExternalStorageMounted()
  {
    // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Maps the three RingtoneManager types to their label strings; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int ringType)
  {
    int labelId = R.string.ringtone;
    switch (ringType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      labelId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringType));
    }
    return getString(labelId);
  }

  /**
   * Parks the request first, so every path below can find it, including the asynchronous
   * permission prompt. When storage write access is already granted, the request is carried out at
   * once and the parked values are cleared.
   */
  private void setRingtoneWithStoragePermission(int requestCode, final int itemId)
  {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm. onRequestPermissionsResult
      // uses the same mapping.
      switch (requestCode)
      {
      case 1: 
        setRingtoneForTrack(itemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setRingtoneForTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setRingtoneForTrack(itemId, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
      return;
    }
    // After an earlier denial the rationale dialog comes first; OK requests the permission with
    // the parked request code, so onRequestPermissionsResult can map it back.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      String message = getString(R.string.file_save_permission_request);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
          // Any button other than these two, as well as cancelling, clears the pending request.
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            ActivityCompat
                    .requestPermissions(
                            Podcast11629.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRequestCode);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingItemId = -1;
            return;
          }
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dlg)
        {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      };
      showConfirmDialog(message, onClickListener, onCancelListener);
    }
    else
    {
      // Either the first request or the user chose not to be asked again; the request code is
      // passed straight through.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    }
  }

  /**
   * Parks the request and asks whether to open the system write-settings screen. OK starts it with
   * request code 50, which onActivityResult uses to continue to the storage step.
   */
  private void setRingtoneWithWriteSettings(final int requestCode, final int itemId)
  {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package uri selects this app's entry on the settings screen.
          intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
          startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = -1;
          pendingItemId = -1;
          return;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dlg)
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    };
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; cancelling goes
   * to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise sets startProgressOnReady
   * so onCreateOptionsMenu starts it later.
   */
  private void startRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressOnReady = false;
    }
    else
    {
      startProgressOnReady = true;
    }
  }

  /**
   * Always clears startProgressOnReady, so a later menu build does not restart the indicator.
   */
  private void stopRefreshIndicator()
  {
    if (null != refreshMenuItem) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressOnReady = false;
  }

  /**
   * Managed dialogs are built once per id and reused until removeDialog, and onPrepareDialog runs
   * on each show. Id 2 is the track info view and id 3 is the progress dialog whose preparation
   * starts the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dlg, int which)
          {
            // OK and cancel both clear showingTrackInfo, so it no longer counts toward the zero
            // load age after recreation or the saved scroll position.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dlg)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dlg)
          {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a new one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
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

  /**
   * For id 2, each section of the info view shows only when its text is non-empty, and its heading
   * and line hide with it. For id 3, the fetch for pendingTrackItem starts here, chosen by the
   * kind of item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title falls back to track_has_no_title.
          titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackArtist);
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackAlbum);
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackYear);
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackShoutcast);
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; before that the view
            // may be too short to reach trackInfoScrollY.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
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
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null)
      {
        // Live streams fetch stream info unless the uri matches lastBadHtml; a match goes straight
        // to onTrackInfoReady with StreamInfo.empty().
        if (audioItem.type.isLiveStream())
        {
          if (isNotLastBadUrl(audioItem.uri))
          {
            pendingTrackItem = audioItem;
            Downloader.DownloadListener listener = new Podcast11629TrackDownloadListener(this, audioItem);
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
            return;
          }
          onTrackInfoReady(audioItem, StreamInfo.empty());
          return;
        }
        pendingTrackItem = audioItem;
        TrackInfoCallback listener = new Podcast11629TrackInfoListener(this, audioItem);
        // Bundled assets are opened with openFd and read by AssetInfoTask.
        if (audioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "episodes" with uri "ep1.mp3" gives "episodes/ep1.mp3"; a null or
            // empty folder leaves "ep1.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // Opening failed, so the fetch state is cleared and Podcast11629ShowTrackInfoTask is
            // posted with the item instead.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null)
            {
              mainHandler.post(new Podcast11629ShowTrackInfoTask(this, audioItem));
            }
            return;
          }
        }
        // Every remaining item, such as a remote episode, is read through RemoteInfoTask.
        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{audioItem.uri});
        return;
      }
      // There is no item to fetch, so the removal is posted and runs after the current prepare
      // call returns.
      if (mainHandler != null)
      {
        mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Menu items are removed rather than hidden, so onPrepareOptionsMenu only sees the ones kept
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.podcast_list_options_menu, menu);
      // The share item is kept and pinned to the action bar with its icon only when shareAvailable
      // is set.
      boolean visible = shareAvailable;
      if (visible) {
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
    // refreshMenuItem is held only while the refresh action is wanted, and a start requested
    // before the menu existed is replayed.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        startRefreshIndicator();
      }
    }
    else
    {
      refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  // Show the "go to current track" action only while this playlist is playing.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enabled;
      if ((playlist != null) && (audioService != null))
      {
        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        // Example: this playlist is playing but its index is -1, so the item is hidden.
        enabled = (playlistIsPlaying) && (currentTrackIndex != -1);
      }
      else
      {
        enabled = false;
      }
      item.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
      // Opens the episode screen at the current index. The playlist reaches it through the
      // manager's shared slot, and CLEAR_TOP brings back an episode activity already in the task,
      // closing those above it.
      case R.id.goto_current_track:
      {
        boolean opened = false;
        if ((playlist != null) && (audioService != null))
        {
          boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrackIndex = playlist.getCurrentIndex();
          if ((playlistIsPlaying) && (currentTrackIndex != -1))
          {
            Intent intent = new Intent(this, Podcast11629_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            Podcast11629_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            opened = true;
          }
        }
        if (!opened) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.refresh:
        // save the current list position so it can be restored when the playlist is updated
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast11629");
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // The share text prefers the service's now-playing text, skipping the no_track
        // placeholder, followed by the current item's uri. Without an active service,
        // buildNowPlayingText formats the current playlist item.
        if ((audioService != null) && (audioService.isActive()))
        {
          String nowPlayingText = audioService.getNowPlayingText();
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, new Object[] { nowPlayingText });
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null)
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Empty text falls back to listening_to with the app name for podcastId.
        if (text.length() == 0) {
          String themeName = AppUtils.getAppName(this, podcastId);
          text = getString(R.string.listening_to, new Object[] { themeName });
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
      case R.id.repeat_mode_off: 
        // Repeat and shuffle items count as handled only when there is a playlist; without one
        // they fall through to the base class.
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single: 
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all: 
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on: 
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null)
        {
          setShuffleMode(shuffleMode, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: 
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null)
        {
          setShuffleMode(shuffleMode, null);
          handled = true;
        }
        break;
      }
      default: 
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and shows
   * the message only when it is non-empty. Menu calls pass null and show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Stored in the preferences file named after SoundBoardActivity, not this activity's own file
    // used by savePlaybackState.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (message != null) {
        if (message.length() > 0) {
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null)
          {
            toast.setText(message);
            toast.show();
          }
        }
      }
    }
  }

  // The shuffle mode goes to the service's playlist and to this playlist, with the repeat toast.
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Unlike setRepeatMode, nothing is written to preferences, and the service gets the mode only
    // through its playlist object.
    if ((audioService != null) && (audioService.getPlaylist() != null)) {
      audioService.getPlaylist().shuffleMode = shuffleMode;
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The group id selects the action and the item id carries the playlist position, as added in
    // onCreateItemContextMenu. Both sides must keep the same group numbers.
    int itemId = item.getItemId();
    // -1 means the entry carries no position, so it goes to the base class.
    if (itemId != -1) {
      int menuId = item.getGroupId();
      switch (menuId)
      {
      // Track info: the item is parked and showDialog(3) leads to onPrepareDialog, which starts
      // the fetch.
      case 6: 
        if (this.playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            this.pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 1: 
        // Ringtone, notification and alarm take the same path. Without write-settings access the
        // settings prompt comes first; otherwise the storage permission step runs.
        if (ringtonePermissionPending) {
          if (canWriteSettings()) {
            setRingtoneWithStoragePermission(1, itemId);
          } else {
            setRingtoneWithWriteSettings(1, itemId);
          }
        }
        break;
      case 2: 
        if (notificationPermissionPending) {
          if (canWriteSettings()) {
            setRingtoneWithStoragePermission(2, itemId);
          } else {
            setRingtoneWithWriteSettings(2, itemId);
          }
        }
        break;
      case 3: 
        if (alarmPermissionPending) {
          if (canWriteSettings()) {
            setRingtoneWithStoragePermission(3, itemId);
          } else {
            setRingtoneWithWriteSettings(3, itemId);
          }
        }
        break;
      case 4: 
        // Share builds text for the chosen item, not the one playing.
        if (shareEnabled)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0)
              {
                String themeName = AppUtils.getAppName(this, podcastId);
                text = getString(R.string.listening_to, new Object[] { themeName });
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      case 11: 
        // Download and play applies only to remote, non-live items. The play PendingIntent goes to
        // the cache service with the download request; without a bound service, a DOWNLOAD intent
        // carries the same values.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
            int requestCode = RequestCodes.next();
            PendingIntent actionIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
            if (actionIntent != null) {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(audioItem.uri, false, true, actionIntent);
              }
              else
              {
                Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", actionIntent);
                startService(i);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Podcast",
                           "Play",
                           "Podcast11629");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12: 
        // Download only, with autoplay false, for remote non-live items.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false);
            }
            else
            {
              Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
              i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
              startService(i);
            }
          }
        }
        break;
      case 13: 
        // Cancelling needs the bound service; there is no intent fallback.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14: 
      // Stream and play share one path through playTrack.
      case 15: 
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast11629");
        break;
      case 16: 
        // Pause and stop act only when the service is on this playlist and the item is its current
        // one.
        if ((audioService != null) && (playlist != null)) {
          boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playlistIsPlaying && playlist.isCurrent(itemId);
          if (isCurrent)
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
          }
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null)) {
          boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playlistIsPlaying && playlist.isCurrent(itemId);
          if (isCurrent)
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
          }
        }
        break;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playlistIsPlaying && playlist.isCurrent(itemId);
          boolean rewound = false;
          // Rewind seeks the current item to 0 and resets its saved progress. Any other item only
          // has its saved progress reset, which needs the cache service, and the rows redraw only
          // when something changed.
          if (isCurrent)
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            rewound = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            rewound = true;
          }
          if (rewound)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        // Delete goes to the bound service or, when it is unbound, to a DELETE intent.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null)
            {
              audioCacheService.deleteFile(audioItem.uri);
            }
            else
            {
              Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
              startService(i);
            }
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 map to ringtone, notification and alarm, as in
    // setRingtoneWithStoragePermission. Only the first grant result is checked, and the parked
    // request is cleared after every result, granted or not.
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

    /**
     * Negative positions are ignored. The playlist reaches the episode screen through the
     * manager's shared slot, and the launch intent is passed to AdLoader.showInterstitial wrapped
     * in an IntentLauncher.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent i = new Intent(this, Podcast11629_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);
        Podcast11629_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, i));
    }

  @Override
  protected void onToolbarSwatchReady(int imageColor, int accentColor)
  {
    // -1 leaves the previous swatch in place; accentColor is not kept.
    if (imageColor != -1) {
      toolbarSwatch = imageColor;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Loads the content ad again after the base class's delayed-load handling.
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView()
  {
    // The layout in which findViewById looks up recycler, contentAdLayout, time_current and
    // track_title.
    setContentView(R.layout.audio_main);
  }

    /**
     * The menu is built from the cache state. Remote items not yet downloaded get download, cancel
     * and stream entries, and all others get play, pause, stop and delete. Without a bound cache
     * service only track info and share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all.
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Group ids here match the cases in onContextItemSelected, and the item id carries the
        // position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        if (audioCacheService != null) {
            boolean isPlayingPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            // Remote and not yet downloaded: download, cancel and stream entries, plus pause, stop
            // and rewind when it is the playing item.
            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!audioCacheService.isDownloaded(audioItem.uri))) {
                if (downloadEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getState(audioItem.uri);
                        // Example: QUEUED blocks the download entries, while NONE or STOPPED allow
                        // both. STREAMING allows Download but not Download and play.
                        canDownload = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean showItem = (audioCacheService != null) && (audioCacheService.getState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING);
                if (showItem) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                boolean isCurrent = (isPlayingPlaylist) && (playlist.isCurrent(position));
                // Pause needs the service playing, and stop needs it playing or paused; rewind
                // then needs a position above 0. Otherwise a saved cache progress above 0 offers
                // rewind.
                if ((isCurrent) && (audioService.isPlaying())) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = (isPlayingPlaylist) && (playlist.isCurrent(position));
                // The state is read from playlist.playbackState, which applyPlaylistToService
                // copies from the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered unless this item is current and Playing. Pause appears when it
                // is Playing or Preparing, and stop unless it is Stopped.
                if (((!isCurrent) || (playbackState != AudioService.PlaybackState.Playing))) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache holds as downloaded.
                if ((audioItem != null) && (audioCacheService.isDownloaded(audioItem.uri))) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a worker thread. The fields are copied once at the start, so the loop keeps
         * using the same objects even if the activity replaces them.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            AudioService currentAudioService = audioService;
            boolean stateChanged = false;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // When checkFiles is false, each downloaded entry is treated as absent from disk.
                // Downloaded items lose their keep flag, and items with DOWNLOADED status fall
                // back to NONE.
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (currentAudioService != null) {
                    boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(currentAudioService.getPlaylist());
                    // When the service is on another playlist, items compare against
                    // AudioItem.empty() instead of the playing track.
                    AudioItem currentTrack = playlistIsPlaying ? currentAudioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    stateChanged = false;
                    // The loop checks isCancelled on each step, so a cancel from onStop or from a
                    // new sync ends it early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A downloaded entry whose file is gone loses its keep flag. A
                                // DOWNLOADED status without the downloaded flag gets
                                // setKeepFile(true) when the file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(checkFiles && fileExistsIn(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(fromUri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (checkFiles && fileExistsIn(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries restart their download when downloads are allowed
                                // and the item is remote and not live.
                                if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playlistIsPlaying) || (!isCurrent))) {
                                    cacheService.setState(fromUri, CacheItem.CacheStatus.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other state leaves
                            // the entry as it is.
                            if ((playlistIsPlaying) && (isCurrent)) {
                                CacheItem.CacheStatus state;
                                if (currentAudioService.isPlaying()) {
                                    if (currentAudioService.isStreaming()) {
                                        state = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        state = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (currentAudioService.isPaused()) {
                                    state = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(fromUri, state);
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // unchanged.
                    int trackCount = currentPlaylist.size();
                    stateChanged = false;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (checkFiles && fileExistsIn(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && fileExistsIn(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // True when any entry changed, telling onPostExecute to redraw.
            return Boolean.valueOf(stateChanged);
        }

        // True when the given cached file name resolves to an existing file in the given service.
        private boolean fileExistsIn(AudioCacheService service, String fileName) {
            return (fileName != null) && (fileName.length() > 0) && new File(service.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled or unchanged sync does not redraw.
            boolean stateChanged = ((Boolean) result).booleanValue();
            if ((isCancelled()) || (!stateChanged)) {
                return;
            }
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
