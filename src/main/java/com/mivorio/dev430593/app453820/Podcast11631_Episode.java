/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. onStart binds an audio playback service and an audio
 * cache service and registers three local broadcast receivers, and onStop undoes all of that, so
 * every service call is guarded against a null reference. The shown track is the index trackIndex
 * into playlist. loadTrack fills the views, and each broadcast handler first checks its file name
 * or index against getCurrentFile or trackIndex. Status text, seek bar, play/pause buttons and
 * menu items are then refreshed from service state through shared helpers.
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

/**
 * Hooks of MivorioActivity are overridden below: content view, options menu, toolbar colors,
 * analytics names and parent lookup. Everything else is driven by the two service connections and
 * the three receivers declared here.
 */
public class Podcast11631_Episode extends MivorioActivity {

    // podcast index

    int podcastId = -1;

    // members

    private Playlist playlist;
    /**
     * Holds -1 until loadTrack finds an item, or until onCreate reads the "Track" value saved by
     * onSaveInstanceState. Every receiver, menu rule and playback check compares service or
     * playlist indexes against this value.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected can only run while this is true.
     */
    private boolean shareEnabled = false;
    /**
     * STREAM is only the starting value. onStart replaces it with the preference from
     * PodcastPreferences, and the play button and context item 15 pass it to
     * startAudioServiceForMode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore that follows a DELETED broadcast from the cache service.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by applyTint and then used as the color filter for the play and pause icons and as
     * the text color of the time, status, track and date texts.
     */
    private int tintColor = 0xdfffffff;
    /**
     * The button area. updatePlayControls points its click listener at pause while playing and at
     * play otherwise, so a tap anywhere on it toggles playback.
     */
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private MenuItem gotoMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Each run of this Runnable shows or hides the current-time text and then flips blinkVisible,
     * so repeated runs alternate. It does nothing until setCurrentTime has looked up
     * timeCurrentView.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {

            // alternate visibility of currently playing item
            if (timeCurrentView != null) {
                // Visibility is read from the flag before the flip: with blinkVisible false the
                // view is hidden and the flag becomes true, so the next run shows it again.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * View references here are looked up lazily by the helpers that use them. onStop clears
     * statusView and seekBar, and the next use finds them again.
     */
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    // receivers

    private AudioServiceReceiver audioReceiver;
    /**
     * Handles broadcasts from the audio service for this screen. It only changes the UI when the
     * broadcast concerns the playlist and track shown here, and otherwise resets the controls to
     * the idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // verify that we are receiving messages for the current track
            //
            String action = intent.getAction();
            // STATE_CHANGED carries the state name, the sending player type and the service's
            // current item. All three feed the match test below.
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentTrack = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // All of these must hold: player type 2, a playlist, an item in the broadcast,
                // this playlist's current index equal to the shown index, and that item matching
                // this playlist's current item. Any failed test falls to the else branch, which
                // treats the broadcast as belonging to another track.
                if (playerType == 2
                        && playlist != null
                        && currentTrack != null
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentTrack.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf needs an exact constant name. A missing extra throws
                    // NullPointerException and an unknown name throws IllegalArgumentException, so
                    // the service must always send a valid state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        // resolveCacheState prefers the cache's own state for this file and falls
                        // back to PLAYING only when that state is NONE. For example, a downloaded
                        // file that starts playing shows the DOWNLOADED label, not PLAYING.
                        showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing keeps the time text blinking. "Buffering" appears only for
                        // remote items that the cache has not downloaded, and is also shown when
                        // the cache service is not bound.
                        startBlinking();

                        // show "buffering" if we have not downloaded the file
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || (! cacheService.isDownloaded(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused is the only state that stops the blinking, so the paused position
                        // stays visible.
                        stopBlinking();
                        showStatus(CacheItem.CacheStatus.PAUSED);
                    }

                    // update menu if we may have changed tracks
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // A broadcast for another track or player resets this screen to the idle look:
                    // progress 0:00, play button shown, time blinking.
                    resetProgress();
                    updatePlayControls(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {

                // update progress
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // POSITION_CHANGED names its file in the FILE extra. isCurrentFile rejects null
                // and empty names, so a position is applied only when it matches the shown item's
                // uri.
                if (isCurrentFile(filename)) {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the bar up if it was cleared. The time text uses the same
                    // value, so the bar and text stay in step.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    // Every position broadcast is also written into the cache entry for the file,
                    // so a later restoreProgress resumes near this point even after the service
                    // moves on.
                    if (cacheService != null) {
                        cacheService.setProgress(filename, pos);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // ignore for episode
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIdx = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The extra defaults to -1 when absent. Any other index differing from the shown
                // one makes this screen follow the service to that track, when the service holds
                // this playlist.
                if (trackIdx != trackIndex && isPlaylistActive()) {
                    // loadTrack only acts when the playlist has an item at this index. An index
                    // with no item leaves the screen on its current track.
                    loadTrack(trackIdx);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Error broadcasts change the status only while the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    private FileDownloaderReceiver downloadReceiver;
    /**
     * Handles progress, cancel and error broadcasts from the file downloader, but only for the
     * file in FROM_URI that equals the shown item's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long current = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar is
                    // updated. When the total is 0 or missing, only the byte count so far is shown
                    // and the bar is left as it is.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                current,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion, so the bar's max and
                        // progress share one unit and their ratio follows current/total.
                        int currentProgress = TimeFormatter.toProgressValue(current);
                        int totalProgress = TimeFormatter.toProgressValue(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalProgress);
                            downloadProgress.setProgress(currentProgress);
                            // The bar stays visible while current is below total and is hidden
                            // once the last chunk arrives, e.g. 10 of 10 MB hides it.
                            downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context,
                                current,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress broadcasts can mean that a download has started, so the download,
                    // cancel and delete menu items are re-evaluated on each one.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // A cancelled download clears the progress bar and restores menu items so that
                // download can be offered again.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown inside the error_message
                    // string, and otherwise the generic ERROR label is used. Either way the
                    // progress bar is hidden.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Mirrors the cache service's view of each file: load, download start and finish, delete,
     * cancel, error and explicit status changes. Each branch checks the file name before touching
     * the UI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {

                // update menu items (e.g. delete may have been enabled)
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Reacts only to the two cache files that cacheConnection and onStart load, so
                // loads for other podcasts do not refresh this menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11631_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: the
                // progress bar is hidden, the menu refreshed and DOWNLOADED shown.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // store the new state along with the playback position, if there is one
                    if (cacheService != null && playlist != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                        // A position of -1 stands for "the service is not on this track", in which
                        // case only the DOWNLOADED state is stored and any saved position is left as is.
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressWithState(filename, position, status);
                        }
                        else {
                            cacheService.setState(filename, status);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // The "deleted" text stays for 4500 ms, and then the runnable below replaces
                    // it with the current playback or cache state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable can fire after onStop has cleared both services, so
                                // each branch checks for null. With neither service bound, only
                                // the menu refresh runs.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as its context even though the receiver got its
                    // own, so it belongs to this screen.
                    Toast.makeText(Podcast11631_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in FILE, not FROM_URI like the other cache actions.
                // The status name must be a valid CacheStatus constant, or valueOf throws.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusStr != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // service binding

    private boolean audioBound;
    /**
     * Set as soon as binding is asked for, so a second onStart before onServiceConnected does not
     * bind again. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * On connection, the service and this screen agree on one playlist. The screen adopts the
     * service's playlist when it is the same, takes over the service when it is idle, or, with no
     * playlist of its own, adopts a playlist that another copy of this screen left.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // When the binder's reference yields null, audioBound stays false and nothing else is
            // synced.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // update seek bar
            updateSeekBar();

            // sync current playlist
            if (playlist != null) {
                Playlist theirPlaylist = audioService.getPlaylist();
                if (theirPlaylist != null && theirPlaylist.size() != 0) {
                    // Adopting the service's own instance means this screen reads the same current
                    // index and playback state that the service changes.
                    if (playlist.isSamePlaylist(theirPlaylist)) {
                        playlist = theirPlaylist;
                    } else if (theirPlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && theirPlaylist.playbackState != AudioService.PlaybackState.Playing
                            && theirPlaylist.playbackState != AudioService.PlaybackState.Paused) {

                        // playlist is stopped, so this one can take over
                        audioService.setPlaylist(playlist);
                        // playerType 2 is set wherever this screen hands its playlist to the
                        // service, in the same value as the player type it sends.
                        audioService.playerType = 2;
                    }
                } else {

                    // their playlist is empty, so this one can take over
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // refresh the options menu
                supportInvalidateOptionsMenu();

                // remove blinking if we are on the correct track
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (currentItem.isSameAs(audioItem)) {
                            stopBlinking();
                        }
                    }
                }
            } else {

                // do we have a current playlist to share? if so, use it
                Playlist thePlaylist = audioService.getPlaylist();
                // Without its own playlist, this screen adopts the service's playlist only when it
                // is non-empty and was last set with player type 2.
                if (thePlaylist != null
                        && thePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {

                    // only do this if the playlist belongs to this activity
                    String currentAlbumClassName = Podcast11631_Episode.this.getClass().getName();
                    // The playlist must name this activity's class exactly, or contain its
                    // className fragment. It is then shown at the service's current index.
                    if (currentAlbumClassName.equals(thePlaylist.className) || currentAlbumClassName.contains(thePlaylist.classNameFragment)) {
                        playlist = thePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the references are dropped. The bind-request flag stays set until onStop unbinds.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Download, download-and-play and the download menu items are offered only while this is true.
     * It is static, so its value is shared by all instances of this screen.
     */
    private static boolean downloadsEnabled;
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager localBroadcastManager; // Handle to a LocalBroadcastManager instance
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * After connecting, the cache first loads its data files and then shows the stored status and
     * position of the current item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {

                // load and merge
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11631_cache.dat");

                // initial display load status and progress
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // update seek progress
                        if (audioService == null
                                || ! playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    // update menu options
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // lifecycle overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout (see setContentView below), so view lookups are valid
        // after this call.
        super.onCreate(savedInstanceState);

        // save a handle to the LocalBroadcastManager (registered later)
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Podcast11631_activity_title);

        // lazy-load audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout. With View.NO_ID the inflated root
        // keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            // The inflated root is kept only in this local variable. The controlsView field is
            // looked up separately below by R.id.buttons.
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering play, pause and the button area for context menus makes a long press open
        // the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // buttons
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // podcast index
        if (podcastId == -1) {
            // Resolved once. loadTrack uses it to name the podcast in its analytics event.
            podcastId = AppUtils.getActivityIndex(this,"com.mivorio.dev430593.app453820.Podcast11631");
        }

        // check for saved instance
        if (savedInstanceState != null) {
            // A restored index is loaded here only if a playlist is already present. Otherwise
            // onStart fetches the playlist and loads this index, since trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // show track in intent, if there is one
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11631_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // load ad
        AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply default tint
        applyTint(0xffffffff);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote items that are not downloaded get download, cancel and stream choices. Local
            // or already downloaded items fall to the else branch, which offers play.
            if (audioItem != null && audioItem.isRemote() && (! cacheService.isDownloaded(getCurrentFile()))) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // offer streaming unless the file is already streaming, downloading, downloaded or in playback
                String fromUri = getCurrentFile();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus state = cacheService.getState(fromUri);
                    // Streaming is offered only from states that are neither active nor finished,
                    // e.g. NONE, CANCELLED or ERROR, but not STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED.
                    canStream = state != CacheItem.CacheStatus.STREAMING
                            && state != CacheItem.CacheStatus.DOWNLOADING
                            && state != CacheItem.CacheStatus.DOWNLOADED
                            && state != CacheItem.CacheStatus.PLAYING
                            && state != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingThisTrack is checked first, and because && short-circuits, it also
                // guarantees that audioService is non-null before isPlaying or isPaused is called.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Play appears unless this exact track is playing now, so a paused track offers
                // play, pause is omitted and stop remains.
                if (! isPlayingThisTrack() || ! audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on the cache having the file, not on the remote or local branch
            // above.
            if (cacheService.isDownloaded(getCurrentFile())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The item references kept here are later toggled by updateMenuItems and updateGotoMenuItem
     * without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // goto current track
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoMenuItem = menu.findItem(R.id.goto_current_track);

        // download
        downloadMenuItem = menu.findItem(R.id.download);

        // cancel download
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);

        // delete
        deleteMenuItem = menu.findItem(R.id.delete);

        // check if we have sharing turned on
        if (shareEnabled) {

            // always show "Share" as an action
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

        // The base class variant receives the inflater and a flag, and its result is returned as
        // this menu's result.
        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // update goto item state
        if (gotoMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // only display "Show current episode" if current episode is on a different track
                int currentIndex = playlist.getCurrentIndex();
                // Example: the service holds this playlist at index 4 while index 2 is shown, so
                // the item is visible. At index 2, or at -1, it is hidden.
                gotoMenuItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {

                // hide for now
                gotoMenuItem.setVisible(false);
            }
        }

        // download and delete items
        if (downloadsEnabled && cacheService !=null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadableItem = (audioItem != null && audioItem.isRemote() && (! cacheService.isDownloaded(fromUri)));
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isDownloadableItem && isDownloadable(fromUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isDownloadableItem && isQueuedOrDownloading(fromUri));
            }
            if (deleteMenuItem == null) {
                ;
            }
            else {
                deleteMenuItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // A bound cache service is called directly. Otherwise the same request goes as
                    // a DOWNLOAD intent with FROM_URI and AUTOPLAY false, which starts the
                    // service.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so another player's
                // playback is left alone.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",null,getApplicationContext(),AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and clears the saved position of the
                    // playlist's current item. The bar is reset only when the service is on the
                    // shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // The share text is "title (author, artist, date) uri". Both author and artist
                // read audioItem.artist, the date is formatted abbreviated when DateParser can
                // parse it, and an unparsable date that is the only field leaves empty
                // parentheses. Without a playlist, the activity title is sent without a uri.
                String shareTitle = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareTitle = audioItem.title;
                        String author = audioItem.artist;
                        String artist = audioItem.artist;
                        String date = audioItem.date; // pubDate
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasAuthor || hasArtist || hasDate) {
                            shareTitle += " (";
                            if (hasAuthor) {
                                shareTitle += author;
                                if (hasArtist) {
                                    shareTitle += ", " + artist;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasArtist) {
                                shareTitle += artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    shareTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }

                        // append the episode URI
                        shareTitle += " ";
                        shareTitle += audioItem.uri;
                    }
                }
                else {
                    shareTitle = title;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is placed into the listening_to string and sent as plain text
                // through the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to,shareTitle));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the preferences case reaches this point, with its intent already set.
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // create PendingIntent to start playing once the download is complete
                        int requestCode = RequestCodes.next();
                        // The system matches PendingIntents by request code and intent, so a code
                        // from RequestCodes.next keeps this one apart from earlier ones. The cache
                        // service fires it when the download completes.
                        PendingIntent playPendingIntent = Podcast11631.buildPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);

                        // download and play
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playPendingIntent);
                        }
                        else {
                            // Without a bound cache service, an intent carries the same request:
                            // FROM_URI, AUTOPLAY true and the PendingIntent to fire after the
                            // download.
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 14: // stream
                startAudioServiceForMode(PlayMode.STREAM);
                break;
            case 15: // play
                startAudioServiceForMode(playMode);
                break;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",null,getApplicationContext(),AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // Same rewind steps as the options menu: service to 0, the playlist's current
                    // item reset in the cache, and the bar reset only when the service is on this
                    // track.
                    audioService.seekTo(0);

                    // also reset if we have the cache item
                    if (cacheService != null && playlist != null) {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null) {
                            cacheService.setProgress(cacheItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only play, stream and download-and-play reach this point.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast11631");
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // share playlist
            Playlist thePlaylist = Podcast11631_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null) {
                playlist = thePlaylist;
            }

            // show current track
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as "Track" in onCreate. It is -1 when no track was loaded.
        outState.putInt("Track",trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters here. First the playlist and track are set, then the play mode is read,
        // then both services are bound, and the receivers are registered last, so that broadcasts
        // arriving early find a loaded track.
        super.onStart();

        // make sure we have a playlist to work with
        if (playlist == null) {
            playlist = Podcast11631_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A known trackIndex (from saved state or an earlier start) wins over the intent's
            // TRACK_INDEX. The intent is used only when nothing is loaded yet.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // stream vs. download
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind service
        if (! audioBound && ! audioBindRequested) {
            audioBindRequested = true;

            // The service is bound, not started, with the START action and player type 2 on the
            // intent. startAudioService starts it later when playback begins.
            Intent intentService = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intentService.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intentService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat the binding as important to this
            // client.
            Intent intentService = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START",null,getApplicationContext(), AudioCacheService.class);
            startService(intentService);
            bindService(intentService,cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11631_cache.dat");
            } }

        // prepare receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver,filter);
            }
        }

        // prepare download receiver
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloadReceiver,filter);
            }
        }

        // prepare cache receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver,filter);
            }
        }

        // update seek bar
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save cache
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinding also covers a request that has not connected yet, so no connection is left
        // behind. The flags are cleared so that the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // release receiver
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // release object references
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ui

    private int toolbarColor;

    /**
     * Given 0xffffffff, the tint comes from the text color of the toolbar theme. If that theme
     * attribute resolves to 0, tintColor keeps its previous value. Any other color is used as
     * given, and the same tint is then applied to both icons and five texts.
     */
    private void applyTint(int color) {

        // resolve the tint from the toolbar theme if none was given
        if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));

                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {

        // sync toolbar color with bottom bar
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }

            // episode info header
            controlsContainer = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        // update tint color
        applyTint(tintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // override from base class to get right layout

    protected void setContentView() {
        // Called by the base class to choose this screen's layout. Every view id used in this
        // class must exist in it.
        setContentView(R.layout.audio_episode_main);
    }

    // helpers

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11631_activity_title);
    }

    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared ParentChecker for the "material" variant.
        return parentChecker.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * An id already in the menu is not added again, so each action appears at most once per menu.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Looks the bar up only when the cached reference is null, for example after onStop cleared
     * it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Binding with the same play intent lets this screen watch playback when it was not bound yet.
     * When already bound, only the seek bar is synced.
     */
    private void startAudioService(Intent intent) {

        // start the service for playback
        startService(intent);

        // if we are not already bound, bind so that we can
        // monitor playback
        //
        if (! audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {

            // already bound, so just sync the seek bar
            updateSeekBar();
        }
    }

    /**
     * The bar is looked up again on every call. With the service prepared on this exact track, the
     * bar shows the service's duration and position. Otherwise it shows the position saved in the
     * cache. The listener and the play/pause controls are reset in both cases.
     */
    private void updateSeekBar() {

        // update seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // "Current track" means the same playlist and the service's currentTrackIndex equal to
            // the shown index. Without a playlist it is false.
            final boolean isCurrentTrack = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                }
                else {
                    setTotalTime("0:00");
                }

                // are we playing?
                if (audioService.isPlaying()) {
                    // A one-second progressUpdater is scheduled only while playing. It keeps
                    // rescheduling itself for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null) {
                    if (audioItem != null) {
                        int currentPos = cacheService.getProgress(audioItem.uri);
                        if (currentPos > 0) {
                            // The max is raised so that the saved position is not clamped. For
                            // example, a bar with max 100 and a saved 5000 gets max 5000 before
                            // setProgress.
                            seekBar.setMax(Math.max(seekBar.getMax(), currentPos));
                            seekBar.setProgress(currentPos);
                            setCurrentTime(TimeFormatter.formatTime(currentPos));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call. A user drag seeks the service only when it is
            // on this track, but it always updates the time text and the saved cache position, so
            // a drag before play sets the resume point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // sync controls
            updatePlayControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Runs while the service is playing or paused. Once onStop clears seekBar or the
            // service, or playback stops, the loop ends without rescheduling.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;
                if (isCurrentTrack) {
                    int currentPos = audioService.getPosition();
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // are we still playing?
                if (audioService.isPlaying()) {
                    // Reschedules even when the service has moved to another track, but only
                    // updates the bar while the track matches.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play or pause is visible. The button area's click handler is set to the
     * opposite action of what is currently playing.
     */
    private void updatePlayControls(boolean playing) {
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
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the playlist has no item at position, nothing changes, including trackIndex. Otherwise
     * every header view, the status, progress, menus and playback state are refreshed for the new
     * track.
     */
    private void loadTrack(int position) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                trackIndex = position;

                // track values
                String title = audioItem.title;
                String description = audioItem.description;
                String artist = "";
                String date = "";
                // A parsable date is shown relative to now, with minute resolution and
                // abbreviated. An unparsable one is shown as the raw text.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date foundDate = DateParser.parse(audioItem.date);
                    Date rightNow = new Date();
                    if (foundDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(foundDate.getTime(), rightNow.getTime(), DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }

                // title
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // track
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a 12-item playlist gives x_of_y
                    // with 1 and 12.
                    String trackText = getString(R.string.x_of_y,trackIndex+1,playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // date
                textView = (TextView)findViewById(R.id.date_text);
                if (date==null || date.length() == 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // description
                String descriptionText;
                if (description == null) {
                    descriptionText = getString(R.string.no_description);
                }
                else {
                    descriptionText = description;
                }
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(descriptionText);
                }

                // artist
                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // update cache status
                updateCacheStatus(audioItem.uri);

                // hide download progress meter when using a new track
                if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // total track time
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // update seek progress
                restoreProgress(audioItem.uri);

                // update goto menu item
                updateGotoMenuItem();

                // update download and delete menu items if necessary
                updateMenuItems();

                // update playback state
                updatePlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this,podcastId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Pauses only when the service is on this exact track. The PAUSED state is written to the
     * cache first, and then the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Play order: local files, resources and live streams play directly. For remote, non-live items, a
     * downloaded file plays from cache, STREAM mode streams, and otherwise a download is started
     * if the state allows it.
     */
    private void startAudioServiceForMode(PlayMode mode) {

        // are we on the right playlist and have a valid track?
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // make sure that we override whatever is running in the background
            if (audioService != null) {
                // The service receives this playlist before the PLAY intent, so the TRACK_INDEX in
                // the intent refers to this playlist. This replaces whatever was playing in the
                // background.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // verify cache state to pick correct start mode
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

                // directly playable item (or a live stream)?
                if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",2);

                    // resume from the current seek position
                    int pos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", pos);

                    // remember the seek position in the cache
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, pos);
                    }

                    // set user status
                    showStatus(audioItem.isLiveStream() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                }

                // downloadable item?
                else if (! audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        // Downloaded remote files are played from the cache. The status says
                        // STREAMING only when the service is already streaming this same file.
                        if (cacheService.isDownloaded(audioItem.uri))
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",2);

                            // resume from the current seek position
                            int pos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", pos);

                            // remember the seek position in the cache
                            cacheService.setProgress(audioItem.uri, pos);

                            // set user status
                            CacheItem.CacheStatus toStatus = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                toStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            showStatus(toStatus);

                            startAudioService(intent);
                        }
                        else if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",2);

                            // resume from the current seek position
                            int pos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", pos);

                            // remember the seek position in the cache
                            cacheService.setProgress(audioItem.uri, pos);

                            // set user status
                            CacheItem.CacheStatus toStatus = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isCached()) {
                                toStatus = CacheItem.CacheStatus.PLAYING;
                            }
                            else {
                                toStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            showStatus(toStatus);

                            startAudioService(intent);
                        }
                        else if (isDownloadable(audioItem.uri)) {
                            String fromUri = audioItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {

                                // ensure we have external storage
                                if (StorageUtils.isExternalStorageAvailable()) {

                                    // remember the seek position in the cache
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    boolean bStatus = cacheService.download(fromUri, true);
                                    if (! bStatus) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar can be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Only positive stored positions are applied. A zero or missing position resets the seek bar
     * to 0.
     */
    private void restoreProgress(String audioFile) {
        // Without a cache service, the bar is left untouched.
        if (cacheService != null) {
            int currentPos = cacheService.getProgress(audioFile);
            if (currentPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), currentPos));
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
            }
            else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * The time text is reset even when the bar cannot be found.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
     * and the receivers reject empty names, so such a state never matches a broadcast.
     */
    private String getCurrentFile() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fromUri = item.uri;
            }
        }
        return fromUri;
    }

    private boolean isCurrentFile(String filename) {
        return filename != null
                && filename.length() > 0
                && filename.equals(getCurrentFile());
    }

    /**
     * True whenever the service holds this playlist, on any track. isPlayingThisTrack additionally
     * requires the service's track index to equal the shown one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private CacheItem.CacheStatus getCacheState(String audioFile) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(audioFile);
        }
        return cacheState;
    }

    /**
     * Example: the cache reports DOWNLOADED, so DOWNLOADED is returned. When it reports NONE, or
     * there is no cache service, the fallback, e.g. PLAYING, is returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus fallbackState) {
        CacheItem.CacheStatus cacheState = cacheService != null
                ? cacheService.getState(file)
                : CacheItem.CacheStatus.NONE;

        return cacheState != CacheItem.CacheStatus.NONE
                ? cacheState
                : fallbackState;
    }

    /**
     * Returns false without a cache service. PAUSED, STREAMING, CANCELLED and ERROR still allow a
     * new download.
     */
    private boolean isDownloadable(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus state = cacheService.getState(file);
        return state != CacheItem.CacheStatus.QUEUED
                && state != CacheItem.CacheStatus.DOWNLOADING
                && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloading(String file) {
        // Counts only DOWNLOADING, unlike isQueuedOrDownloading below, which also counts QUEUED.
        return cacheService != null && cacheService.getState(file) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus state = cacheService.getState(file);
        return state == CacheItem.CacheStatus.QUEUED
                || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, whereas isPlayingThisTrack compares the service's
     * currentTrackIndex.
     */
    private boolean isCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has found the time view. The view is made visible when
     * blinking starts.
     */
    private void startBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the goto item only when the service holds this playlist and the playlist's current
     * index differs from the shown one. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoMenuItem() {
        if (gotoMenuItem != null) {
            boolean newState = false;
            boolean currentState = gotoMenuItem.isVisible();
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackIndex()) {
                newState = true;
            }
            if (currentState != newState) {
                gotoMenuItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Each item's visibility is compared with its new value, and the menu is invalidated once when
     * any item changed. That invalidation runs onPrepareOptionsMenu, which applies its own rules,
     * including downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean resetMenu = false;
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadableItem = (item != null && item.isRemote() && (! cacheService.isDownloaded(fromUri)));
            if (downloadMenuItem != null) {
                boolean wasVisible = downloadMenuItem.isVisible();
                boolean visible = isDownloadableItem && isDownloadable(fromUri);
                if (wasVisible != visible) {
                    downloadMenuItem.setVisible(visible);
                    resetMenu = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean wasVisible = cancelDownloadMenuItem.isVisible();
                boolean visible = isDownloadableItem && isDownloading(fromUri);
                if (wasVisible != visible) {
                    cancelDownloadMenuItem.setVisible(visible);
                    resetMenu = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean wasVisible = deleteMenuItem.isVisible();
                boolean visible = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
                if (wasVisible != visible) {
                    deleteMenuItem.setVisible(visible);
                    resetMenu = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                resetMenu = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                resetMenu = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                resetMenu = true;
            }
        }
        if (resetMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    // update methods

    private void setCurrentTime(String timeStr) {
        // Text is set only once the view is found. startBlinking depends on this lookup having
        // happened.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its label from getLabel.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            }
            else {
                String statusStr = status.getLabel(this);
                statusView.setText(statusStr);
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void updateCacheStatus(String audioFile) {
        // Does nothing without a cache service, so the status line keeps its previous text.
        if (cacheService != null) {
            showStatus(cacheService.getState(audioFile));
        }
    }

    /**
     * Applies the same per-state display as the STATE_CHANGED handler, but reads the state from
     * the service directly. loadTrack uses it to show the state at once.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisTrack()) {

            // determine playback status
            boolean isPlaying = audioService.isPlaying();

            // sync playback controls based on current state
            updatePlayControls(isPlaying);

            // update status based on audio service state
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();

                // show "buffering" if we are streaming
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || (!cacheService.isDownloaded(item.uri)))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showStatus(CacheItem.CacheStatus.PAUSED);
            }
        }
        else if (audioService != null) {
            updatePlayControls(false);
            startBlinking();
        }
    }

    // button actions

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays in the preferred mode, then records the same play event as the context menu.
         */
        @Override
        public void onClick(View view) {
            startAudioServiceForMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11631");
        }
    };

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts only when the service is on this track, see pausePlayback.
            pausePlayback();
        }
    };
}
