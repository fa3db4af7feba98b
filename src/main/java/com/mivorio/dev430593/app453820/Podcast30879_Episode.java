/*
 * Shows one podcast episode from a shared playlist, playing it through a bound audio service and
 * downloading it through a bound cache service. onStart picks the track (the kept index, else the
 * TRACK_INDEX extra), binds both services and registers three local broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters them. When the audio service connects, the
 * activity either hands its playlist to the service or adopts the service's playlist; when the
 * cache service connects, it loads the cache files and restores the saved position. Broadcasts
 * about playback, position, track changes, downloads and cache status update the seek bar,
 * play/pause buttons, status text and menu items, but only when they concern the shown file or
 * track. The fields playlist and trackIndex are the state that most checks compare against the
 * audio service's playlist and currentTrackIndex.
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;

import java.util.Date;

public class Podcast30879_Episode extends MivorioActivity {
    /**
     * Static flag shared by all instances; onPrepareOptionsMenu shows the download, cancel and
     * delete items only when it is true, and onCreateContextMenu needs it to offer the two
     * download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * One checker shared across instances, queried by isParentReachable with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not resolved yet; onCreate looks the index up once, and showTrack passes it to
     * AppUtils.getAppName for the analytics category.
     */
    int podcastId = -1;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Set true only in onServiceConnected once the binder yields a live service reference.
     */
    private boolean audioServiceBound;
    /**
     * Set when bindService is requested, before the connection arrives; with audioServiceBound it
     * stops onStart from binding twice and tells onStop that an unbind is owed.
     */
    private boolean audioServiceBinding;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service; onStop unbinds when either this or
     * cacheServiceBound is set, then clears both so the next onStart binds again.
     */
    private boolean cacheServiceStarted;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the controls container's click
     * handler between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Index into playlist of the episode on screen; -1 means none chosen yet. It is saved under
     * "Track" and compared with the audio service's currentTrackIndex to tell whether this
     * screen's track is the one loaded in the player.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Mode used by the Play button and the PLAY context entry; onStart replaces it with the
     * preference default on each start, so STREAM holds only until then.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Playlist playlist;
    private BlinkController blinkController;
    /**
     * Visibility that the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;

    /**
     * Menu items cached by onCreateOptionsMenu; they stay null until the options menu is first
     * inflated, so updateMenuItems and updateGotoTrackItem skip them until then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper;
     * used to restore the status text 4500 ms after a deletion message.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied to the play/pause icons and to the time, status, track and date texts;
     * applyToolbarColor replaces it from the theme or the swatch callback.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Polls the audio service once a second and copies its position into the seek bar and the
     * current-time text, but only when the service holds this playlist and is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a pending run after the screen stops returns here
            // and the loop ends.
            if (seekBar != null && audioService != null) {
                // Returns without reposting when the player is neither playing nor paused, so a
                // stopped player ends the polling loop; setupSeekBar must post it again to restart
                // it.
                if (!audioService.isPlaying() && !audioService.isPaused()) {
                    return;
                }

                // Update seek bar only if we're playing this playlist and track
                boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.currentTrackIndex == trackIndex));
                if (isPlaying) {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or below is shown as 0:00 with the bar at the start.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reposts only while playing; when paused the position is drawn once and the loop
                // stops. Posting on the seek bar runs the next tick on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the shared checker reports it for the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity classes come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour was found; the control and header backgrounds then keep their
        // layout colours and only the text colour is applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Both lookups are null-checked because either container may be missing from the
            // inflated layout; when present it takes the swatch as its background.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }

        // bodyTextColor is passed on unchanged; a value of -1 makes applyToolbarColor derive the
        // colour from the toolbar theme instead.
        applyToolbarColor(bodyTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the same manager registers and unregisters
        // the three receivers in onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30879_activity_title);

        // The blink runnable toggles the current-time text. Since blinkVisible starts false, the
        // first tick hides the text and the second shows it, and so on; startBlink forces the text
        // visible when blinking begins.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // The controls stub is inflated with episode_controls; View.NO_ID keeps the inflated
        // root's own id instead of giving it the stub's id. If inflation yields nothing, the stub
        // is hidden so it takes no space.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE); // inflate failed - try to remove from layout
            }
        }

        // Buttons are looked up only if not cached; registering them and the container for context
        // menus makes a long press open onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Runs when the audio service binds: it stores the service, sets up the seek bar, and then
        // reconciles this screen's playlist with the service's.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceReference.get();
                // The binder holds only a reference to the service; when that reference is empty
                // the service is not marked bound, while audioServiceBinding stays true so onStop
                // still unbinds.
                if (audioService == null) return;
                audioServiceBound = true;

                setupSeekBar();
                // With a playlist of our own: an empty service gets ours with player type 2; the
                // same playlist means adopting the service's instance so current index and state
                // match it; a different playlist is replaced only when it is not preparing,
                // playing or paused, so another list in use is left alone.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Player service has no playlist - send the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        PlaybackState playbackState = servicePlaylist.playbackState;
                        if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
                            // Some other playlist is playing
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // The menu is rebuilt because the goto-track item depends on whether the
                    // service now holds this playlist.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // If the shown track is the service's paused current item, the blink stops
                        // so the paused time stays steady.
                        if (playlist.getCurrentIndex() == trackIndex &&
                                audioService.state == PlaybackState.Paused) {
                            AudioItem selectedItem = playlist.getCurrentItem();
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (selectedItem != null && selectedItem.isSameAs(playingItem)) {
                                stopBlink();
                            }
                        }
                    }
                } else {
                    // Receive the player's playlist and display if it belongs to this activity
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a playlist of our own, the service's list is adopted only when it is
                    // non-empty, was set with player type 2, and names this activity by full class
                    // name or by a fragment of it; the service's current track is then shown.
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            // Check if the player's playlist is this one
                            String activityName = Podcast30879_Episode.this.getClass().getName();
                            if (activityName.equals(servicePlaylist.className) ||
                                    activityName.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the reference and the bound flag are cleared; audioServiceBinding stays
                // set, so onStop still calls unbindService.
                audioServiceBound = false;
                audioService = null;
            }
        };

        // Runs when the cache service binds: it selects the global cache file, merges the episode
        // cache into it, and then shows the cache status and saved position of the shown track.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                cacheService = (AudioCacheService)binder.serviceReference.get();
                // Marked bound even when the reference is empty; the following steps then do
                // nothing until a later connection.
                cacheServiceBound = true;
                if (cacheService != null) {
                    String globalCacheName = "audio_cache.dat";
                    cacheService.setCurrentFile(globalCacheName);
                    String localCacheName = "Podcast30879_cache.dat";
                    cacheService.loadAndMerge(localCacheName);

                    if (playlist != null) {
                        // playlist.getItem returns null for an index with no item, for instance -1
                        // before a track is chosen, and then only the menu items are refreshed.
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            updateStatusFor(currentItem.uri);

                            // If we are not playing this file, restore saved position
                            boolean isPlaying = false;
                            // While the audio service is on this playlist and track, its live
                            // position wins and the saved position is not restored over it.
                            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex)) {
                                isPlaying = true;
                            }
                            if (!isPlaying) {
                                restoreProgress(currentItem.uri);
                            }
                        }
                        // Menu items depend on cache state, so they are recomputed once the cache
                        // is available.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

        // Resolved once per instance; the key names the podcast activity whose index AppUtils
        // looks up.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast30879");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The track is shown here only if a
            // playlist is already set; otherwise onStart shows it once it has loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // With a playlist but no chosen track, the TRACK_INDEX extra picks the track and the
        // playlist is reloaded from the manager first. The local trackIndex shadows the field;
        // showTrack sets the field only if the index has an item.
        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30879_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        // setVolumeControlStream makes the hardware volume keys adjust media volume while this
        // screen is in front.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With -1 the colour is the text colour of a context themed with the toolbar_theme attribute;
     * if that attribute does not resolve (0), toolbarColor keeps its previous value. Any other
     * value is used directly. The chosen colour then tints the icons and colours the text views
     * that exist.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            // PorterDuff SRC_IN keeps the icon's shape and alpha and replaces its colour with
            // toolbarColor.
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared manager only when this instance has none yet, so an
        // adopted service playlist is kept across stop and start.
        if (playlist == null) {
            playlist = Podcast30879_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // An already chosen index takes precedence over the intent extra, so a restarted
            // screen keeps the track that was shown, even after a TRACK_CHANGED broadcast moved
            // it.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // The default play mode is reread on each start, so preference changes apply when
        // returning to the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Player type 2 is the value this screen tags its playlist with; onServiceConnected and
        // the STATE_CHANGED handler compare against it.
        int defaultPlayerType = 2;
        if (!audioServiceBound && !audioServiceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", defaultPlayerType);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start AudioCache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Using episode-specific cache
            cacheService.setCurrentFile("audio_cache.dat");
            String localCacheName = "Podcast30879_cache.dat";
            cacheService.loadAndMerge(localCacheName);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
                broadcastManager.registerReceiver(downloadReceiver, filter);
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Set up last so the bar reflects the service when it is already bound; when not,
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved before unbinding, while cacheService still refers to the service.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinds when a bind was requested even if the connection never arrived, then clears both
        // flags so onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart; a null seekBar
        // also ends the progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * startService delivers the action in the intent every time; the bind happens only when not
     * bound, and in that case onServiceConnected sets up the seek bar, otherwise it is set up here
     * right away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void pausePlayback() {
        // Pauses only when the service holds this playlist and is on the shown track; a tap on
        // pause for another track does nothing.
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex));
        if (isPlaying) {

            // Don't wait for the playback service to broadcast its state - change the status immediately
            if (cacheService != null) {
                // The cache record for the shown file is marked PAUSED before the service
                // confirms, so the status does not lag behind the tap.
                cacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            // Tell player service to pause
            Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(player);
        }
    }

    /**
     * The progress bar is looked up lazily and kept for later calls.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the
     * options menu only when at least one of them changed. A file is cacheable when its item is
     * downloadable and not yet downloaded; download needs canDownload, cancel needs state
     * DOWNLOADING, and delete needs the file downloaded. Without a cache service or playlist all
     * three are hidden.
     */
    private void updateMenuItems() {
        boolean needInvalidate = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean cacheable = (currentItem != null && currentItem.isDownloadable() && !cacheService.isDownloaded(currentFile));

            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean isVisible = (cacheable && canDownload(currentFile));
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                final boolean isVisible = (cacheable && isDownloading(currentFile));
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean isVisible = (currentItem != null && currentItem.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean isVisible = false;
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                final boolean isVisible = false;
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean isVisible = false;
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
        }
        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, which recomputes the
        // items with its own rules.
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentFile(String filename) {
        // Null or empty names never match, so broadcasts without a file name are ignored even when
        // getCurrentFile returns "" for a missing item.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    /**
     * Prefers the cache service's state and uses the fallback only when it reports NONE or there
     * is no service; for example NONE with fallback PLAYING gives PLAYING, while DOWNLOADED stays
     * DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallbackStatus) {
        CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getState(filename) : CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE) {
            cacheStatus = fallbackStatus;
        }
        return cacheStatus;
    }

    /**
     * NONE without a bound cache service.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        return cacheService != null ? cacheService.getState(filename) : CacheItem.CacheStatus.NONE;
    }

    /**
     * True for QUEUED or DOWNLOADING; false without a bound cache service.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(filename);
            result = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return result;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file gives false here.
     */
    private boolean isDownloading(String filename) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(filename);
            result = (status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return result;
    }

    /**
     * The URI of the shown item is the key for cache state, saved positions and broadcast
     * matching; it is "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.uri;
            }
        }
        return filename;
    }

    /**
     * False without a bound cache service; otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so for instance NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(String filename) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(filename);
            result = !(status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED ||
                    status == CacheItem.CacheStatus.PLAYING);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are cached here for updateMenuItems and updateGotoTrackItem; they are the same
        // objects onPrepareOptionsMenu later adjusts.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown in the toolbar with its icon; otherwise
        // it is removed from this menu.
        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is visible only when the service holds this playlist, the playlist has a
        // current index and that index differs from the shown one; for example shown 2 and current
        // 5 make it visible, current -1 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSamePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete appear only with downloads enabled and the cache service and
        // playlist present. Here cancel also covers a QUEUED file.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = (item != null && item.isDownloadable() && !cacheService.isDownloaded(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(cacheable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current index; with no playlist, or a current index of -1, a
            // toast explains why nothing changed.
            case R.id.goto_current_track:
                int currentTrack = -1;
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // Builds the shared line as title, then in parentheses whichever of artist, album and
            // date are present, then the URI. For example title "Ep 1", no artist, album "Show"
            // and a parsable date give "Ep 1 (Show, date) uri"; with none of the three it is "Ep 1
            // uri". A date that does not parse is left out.
            case R.id.share:
                String listeningTo = "";
                String nameAndTimeAndFileName = getTitle().toString();
                // Without a playlist the activity title is shared; with a playlist but no item at
                // trackIndex the name becomes empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasPubDate) {
                            nameAndTimeAndFileName = title + " (";
                            if (hasArtist) {
                                nameAndTimeAndFileName += artist;
                                if (hasAlbum) {
                                    nameAndTimeAndFileName += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        nameAndTimeAndFileName += ", " + DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                nameAndTimeAndFileName += album;
                                if (hasPubDate) {
                                    Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        nameAndTimeAndFileName += ", " + DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date pubDateObj = DateParser.parse(pubDate);
                                if (pubDateObj != null) {
                                    nameAndTimeAndFileName += DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            nameAndTimeAndFileName = nameAndTimeAndFileName + ")";
                        } else {
                            nameAndTimeAndFileName = title;
                        }
                        nameAndTimeAndFileName += " ";
                        nameAndTimeAndFileName += audioItem.uri;
                        listeningTo = nameAndTimeAndFileName;
                    }
                    nameAndTimeAndFileName = listeningTo;
                }
                // Share is the only case that breaks out of the switch; the intent is started
                // after it, while the other cases return directly.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nameAndTimeAndFileName));
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // A bound cache service downloads directly; otherwise a DOWNLOAD intent with FROM_URI
            // and AUTOPLAY false starts the service to do it.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; there is no intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Acts only when the service holds this playlist. It seeks to 0 and clears the saved
            // position of the playlist's current item, which may differ from the shown one; the
            // bar is reset only when the shown track is the one in the player.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                // The STOP intent is sent when the service holds this playlist, whichever track of
                // it is playing.
                if (isPlaylistPlaying()) {
                    Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(player);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Looked up lazily; onStop clears the field, so it is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    private void setCurrentTime(String minutesAndSeconds) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(minutesAndSeconds);
        }
    }

    private void setTotalTime(String minutesAndSeconds) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(minutesAndSeconds);
        }
    }

    /**
     * The bar's progress is the start offset for playback; 0 when there is no bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private void startBlink() {
        // Needs the time text, since the blink toggles it; the text is made visible as blinking
        // begins.
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Plays the shown track. The playlist goes to the service with autoplay before the PLAY intent
     * is sent. Local or playable items, live streams and other items that can't be downloaded play
     * directly. Cacheable, non-streamed items play from cache, stream in STREAM mode, or otherwise
     * download and then play.
     */
    private void startPlayback(PlayMode mode) {
        // Does nothing unless the playlist has an item at trackIndex.
        boolean fileAvailable = (playlist != null && playlist.isValidIndex(trackIndex));
        if (fileAvailable) {
            // The playlist and autoplay go to the service before any PLAY intent, so the service
            // plays from this playlist; if the service is not bound yet, only the intent carries
            // the track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            } else if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
                Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                player.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                player.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                player.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekTo);
                }

                updateStatusText(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAudioService(player);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                if (cacheService != null) {
                    // A downloaded file plays from cache; the status says STREAMING only when the
                    // service is already streaming this same file, otherwise PLAYING.
                    if (cacheService.isDownloaded(item.uri)) {
                        // Play from cache
                        Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        player.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        player.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        player.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(item.uri, seekTo);

                        CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        updateStatusText(status);
                        startAudioService(player);
                    } else if (mode == PlayMode.STREAM) {
                        // Play by streaming
                        Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        player.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        player.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        player.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(item.uri, seekTo);

                        CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                        updateStatusText(status);
                        startAudioService(player);
                    } else if (canDownload(item.uri)) {
                        // Download then play
                        String currentFile = item.uri;
                        if (currentFile != null && currentFile.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setProgress(item.uri, getSeekPosition());
                                if (!cacheService.download(currentFile, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Couldn't get access to the cache service
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity is reused, so setIntent lets later getIntent calls see the new extra. The
        // playlist is replaced only when the manager has one, and the track changes only for an
        // extra other than -1.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast30879_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the whole controls container gets the click
     * action of the visible button; views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preference mode from onStart, then records a Play analytics event.
            startPlayback(playerType);
            final String activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30879");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Compares only with the playlist's own current index; it does not check whether the service
     * holds this playlist.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist and is on the shown track, including while
     * paused, stopped or preparing, not only while playing.
     */
    private boolean isPlayingThisTrack() {
        final boolean isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex));
        return isPlaying;
    }

    /**
     * True whenever the service holds this playlist, whichever track and whatever state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            // Visible when the service holds this playlist and the shown track is not the
            // playlist's current one; the menu is invalidated only on a change.
            boolean isVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Rebuilt from current state on every long press, after the base class has added its
        // entries.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are offered only with the cache service and playlist present. For a cacheable
        // file: download entries need downloads enabled and canDownload, cancel needs QUEUED or
        // DOWNLOADING, stream is offered unless the state shows it is already streaming,
        // downloading, downloaded, playing or paused, and pause or stop appear when the player is
        // on this track.
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean cacheable = (currentItem != null && currentItem.isDownloadable() && !cacheService.isDownloaded(getCurrentFile()));
            if (cacheable) {
                if (downloadsEnabled && canDownload(currentFile)) {
                    addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(currentFile)) {
                    addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String fileToTest = getCurrentFile();
                CacheItem.CacheStatus statusToTest = cacheService != null ? cacheService.getState(fileToTest) : CacheItem.CacheStatus.STREAMING;
                boolean mayPlayOrStream = (statusToTest != CacheItem.CacheStatus.STREAMING &&
                        statusToTest != CacheItem.CacheStatus.DOWNLOADING &&
                        statusToTest != CacheItem.CacheStatus.DOWNLOADED &&
                        statusToTest != CacheItem.CacheStatus.PLAYING &&
                        statusToTest != CacheItem.CacheStatus.PAUSED);
                if (mayPlayOrStream) {
                    addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Not cacheable
                if (audioService == null) {
                    // For a file that is not cacheable, Play is offered unless the player is
                    // already playing this track.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Player context menu is applicable
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs the bar past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }

            // Additional cache management
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Looks the id up first, so an entry that the same menu already has is not added twice; new
     * entries go in with no group or order.
     */
    private static void addMenuItem(ContextMenu menu, int commandId, int resourceId) {
        MenuItem item = menu.findItem(commandId);
        if (item == null) {
            item = menu.add(Menu.NONE, commandId, Menu.NONE, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu item selection
        Intent intent;
        // Stream, Play and Download-and-play break out of the switch and log a Play analytics
        // event; the other cases return without logging.
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_STREAM:
                startPlayback(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_ID_PLAY:
                startPlayback(playerType);
                break;
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
                // Builds a pending intent that reopens this track when the download finishes; a
                // fresh request code from RequestCodes.next keeps it distinct from earlier pending
                // intents. Without the bound service, the same request goes as a DOWNLOAD intent
                // with AUTOPLAY true. With no playlist or item it returns without logging.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        final String notificationTitle = trackItem.title;
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayPendingIntent = Podcast30879.buildPendingIntent(this, playlist, trackIndex, notificationTitle, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, autoplayPendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_MENU_ID_PAUSE:
                // Pauses only when the player is on the shown track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ID_STOP:
                if (isPlaylistPlaying()) {
                    Intent player = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(player);
                }
                return true;
            case CONTEXT_MENU_ID_REWIND:
                // Same steps as the Rewind option: seek to 0, clear the saved position of the
                // playlist's current item, and reset the bar only when the shown track is the
                // playing one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_MENU_ID_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        final String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30879");
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is reloaded when the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Only a saved position greater than 0 is applied. 0 or nothing saved resets the bar to 0.
     */
    private void restoreProgress(String filename) {
        // Does nothing without a cache service. The bar's max is raised to at least the saved
        // position so the progress is not clamped; for example max 100000 and saved 150000 give
        // max 150000.
        if (cacheService != null) {
            int position = cacheService.getProgress(filename);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows the cache state of the given file as the status text; nothing changes without a cache
     * service.
     */
    private void updateStatusFor(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(filename);
            updateStatusText(status);
        }
    }

    private void showTrack(int index) {
        // An index with no item leaves trackIndex and the screen unchanged; otherwise trackIndex
        // is set first so later steps use the new track.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                final String name = item.title;
                final String description = item.description;
                final String artist = "";
                String publicationDate = item.date;

                // A parsable date becomes a relative span at minute resolution with abbreviated
                // units; a date that does not parse is shown as written.
                if (publicationDate != null && publicationDate.length() > 0) {
                    Date date = DateParser.parse(publicationDate);
                    Date currentDate = new Date();
                    if (date != null) {
                        publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }

                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(name);
                }
                tv = (TextView)findViewById(R.id.track_text);
                String trackOfTrack = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based; index 0 in a list of 10 formats x_of_y with 1 and
                    // 10.
                    trackOfTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackOfTrack);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView)findViewById(R.id.date_text);
                if (publicationDate != null && publicationDate.length() > 0) {
                    if (tv != null) {
                        tv.setText(publicationDate);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    tv.setText((description == null) ? getString(R.string.no_description) : description);
                }
                TextView tvHeading = (TextView)findViewById(R.id.artist_heading);
                View headingLine = findViewById(R.id.artist_line);
                tv = (TextView)findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether artist has text.
                if (artist.length() > 0) {
                    if (tvHeading != null) {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvHeading != null) {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);

                // The download progress bar stays only while this file is downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is multiplied by 1000 to set the bar's max, for example 1800
                // gives 1800000; with no duration the max stays as it was.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restored after the max is set so the saved position is not clamped by an old
                // max.
                restoreProgress(item.uri);

                updateGotoTrackItem();

                updateMenuItems();

                // Resume blinking if needed
                refreshPlaybackState();

                final String activityTitle = getActivityTitleForAnalytics();
                // The analytics category carries the app name for podcastId; the action is Show
                // Track and the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", name);
            }
        }
    }

    private void setupSeekBar() {
        // Looked up again on each call. Nothing happens without both the bar and the audio
        // service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            final boolean isPlaying = (samePlaylist && (audioService.currentTrackIndex == trackIndex));
            // When the player is prepared and on this track, the bar mirrors its duration and
            // position, and the poll loop restarts if it is playing.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Check if we have saved progress in the cache service - signs of a playlist loaded but not yet playing
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && audioItem != null) {
                    final int savedPosition = cacheService.getProgress(audioItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), savedPosition));
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act, so setProgress calls from code do not loop back into
                    // the player. The drag seeks the player only when it is on this track, but the
                    // time text and the saved position are updated in either case.
                    if (fromUser) {
                        if (audioService != null) {
                            // Inform player only if we're playing this playlist and track
                            boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex));
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }

                            // Always show what the user expects
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            // Save progress for later
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // nothing to do
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // nothing to do
                }
            });

            // Pause shows only when the player is playing and is on this playlist and track.
            updatePlayPauseButtons((audioService.isPlaying() && isPlaying));
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText((status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) ? "" : status.getLabel(this));
        }
    }

    /**
     * Applies the player's current state the way the STATE_CHANGED handler does: playing sets up
     * the bar and blinks, paused stops the blink, stopped resets the progress, preparing shows
     * buffering for a file not yet downloaded. If the player is on another track, the play button
     * shows and the time blinks.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingThisTrack()) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                setupSeekBar();

                startBlink();

                String filename = getCurrentFile();
                CacheItem.CacheStatus fallbackStatus = CacheItem.CacheStatus.PLAYING;
                // The cache state wins unless it is NONE; then PLAYING is shown.
                CacheItem.CacheStatus status = resolveCacheStatus(filename, fallbackStatus);
                updateStatusText(status);
            } else if (playbackState == PlaybackState.Paused) {
                stopBlink();

                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                updateStatusText(status);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlink();

                String filename = getCurrentFile();
                CacheItem.CacheStatus fallbackStatus = CacheItem.CacheStatus.STOPPED;
                CacheItem.CacheStatus status = resolveCacheStatus(filename, fallbackStatus);
                updateStatusText(status);
            } else if (playbackState == PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for downloadable items that are not in the cache,
                    // since cached files load locally.
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                        // BUFFERING
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            startBlink();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the player's local broadcasts; each branch checks that the broadcast
            // concerns this screen's file or track.
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int moduleType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // A state change applies only when it has player type 2, the broadcast item
                // matches the playlist's current item, and that item is the one shown. Otherwise
                // this screen shows an idle track: progress reset, play button, blinking time.
                if (moduleType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other string.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    boolean isPlaying = (playbackState == PlaybackState.Playing);

                    updatePlayPauseButtons(isPlaying);

                    String filename;
                    CacheItem.CacheStatus fallbackStatus;
                    CacheItem.CacheStatus status;

                    if (playbackState == PlaybackState.Playing) {
                        setupSeekBar();

                        startBlink();
                        filename = getCurrentFile();
                        fallbackStatus = CacheItem.CacheStatus.PLAYING;
                        status = resolveCacheStatus(filename, fallbackStatus);
                        updateStatusText(status);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                        updateStatusText(status);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();

                        filename = getCurrentFile();
                        fallbackStatus = CacheItem.CacheStatus.STOPPED;
                        status = resolveCacheStatus(filename, fallbackStatus);
                        updateStatusText(status);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                                // BUFFERING
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto item is refreshed only when playback starts.
                    PlaybackState playbackState1 = PlaybackState.valueOf(state);
                    if (playbackState1 == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the bar and the time text and is saved as progress, but
                // only when the FILE extra names the shown file.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Ignore if the position change isn't about the current file
                boolean currentFile = isCurrentFile(filename);

                if (currentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 when the extra is missing; showTrack ignores an index with no item.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // A broadcast for the track already shown, or from another playlist, is ignored.
                if (trackIndex != Podcast30879_Episode.this.trackIndex && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Download progress is shown only for the shown file. With a known total, the status
            // reads loaded of total and the bar is scaled through toProgressValue, so the bar's
            // int range holds the byte counts; the bar hides once loaded reaches total. With an
            // unknown total, only the loaded bytes are shown.
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Ignore if the progress isn't about the current file
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());

                if (currentFile) {
                    long bytesLoaded = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesLoaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        final int downloaded = TimeFormatter.toProgressValue(bytesLoaded);
                        final int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(downloaded);
                            downloadProgress.setVisibility((downloaded < total) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, bytesLoaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download for the shown file sets the status, hides the bar and
                // refreshes the menu.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
                if (currentFile) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
                if (currentFile) {
                    // The message from the extra is shown when present; otherwise the generic
                    // ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    } else {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files this screen loads trigger a menu refresh when loaded.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30879_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown file can change which menu items apply.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Extract the filename
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Ignore if the download isn't meant for the current file
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());

                // Completion or an already-cached result for the shown file hides the bar, updates
                // the menu and status, and marks the file DOWNLOADED in the cache.
                if (currentFile) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // A position of -1 marks "the audio service is not on this track". In that
                        // case only the DOWNLOADED state is stored, and any saved position is left
                        // untouched.
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressWithState(filename, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setState(filename, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // Extract the filename
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Ignore if the deletion isn't meant for the current file
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());

                // The deletion message shows for 4500 ms, then the real status is restored:
                // PLAYING or PAUSED from the player when it is bound and in that state, otherwise
                // the shown file's cache state. A toast confirms the deletion.
                if (currentFile) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // Show the deletion message for a few seconds then show real status
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                        updateStatusText(status);

                                    } else if (audioService.isPaused()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                        updateStatusText(status);
                                    } else {
                                        if (cacheService != null) {
                                            CacheItem.CacheStatus status = cacheService.getState(getCurrentFile());
                                            updateStatusText(status);
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        CacheItem.CacheStatus status = cacheService.getState(getCurrentFile());
                                        updateStatusText(status);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast30879_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Extract the filename
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Ignore if the download isn't meant for the current file
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());

                // Cancellation through the cache service updates the status and menu for the shown
                // file.
                if (currentFile) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Extract the filename
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Ignore if the download isn't meant for the current file
                boolean currentFile = filename != null && filename.length() > 0 && filename.equals(getCurrentFile());

                // The message from the extra is shown when present; otherwise the generic ERROR
                // label.
                if (currentFile) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    } else {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Extract the filename and status
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Ignore if the status change isn't about the current file
                boolean currentFile = (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
                if (currentFile) {
                    // The STATUS extra must name a CacheStatus constant, since Enum.valueOf throws
                    // for any other string; a missing extra changes nothing.
                    String statusCode = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusCode != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusCode);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Context menu command ids, 11 to 19, one per action; addMenuItem uses them to avoid duplicate
     * entries and onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_STREAM = 14;
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REWIND = 18;
    private static final int CONTEXT_MENU_ID_DELETE = 19;
}
