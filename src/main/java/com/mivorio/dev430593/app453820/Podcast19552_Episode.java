/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services: an audio player service and an audio cache service. The shown episode is the
 * playlist item at trackIndex, and most decisions compare that playlist and index with the
 * player's playlist and current track to tell whether the player is on this episode. onStart
 * fetches the playlist, shows the track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so that pairing must stay
 * balanced. Player, cache and downloader broadcasts then drive the seek bar, time labels, status
 * text, play/pause buttons and menu visibility. User actions come from the play/pause buttons, the
 * options menu and a long-press context menu.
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

public class Podcast19552_Episode extends MivorioActivity {
    /**
     * Starts at -1 and is filled from AppUtils.getActivityIndex in onCreate while still -1; it is
     * used only to label the "Show Track" analytics event.
     */
    int podcastId = -1;

    /**
     * Either taken from the playlist manager (onStart, onNewIntent) or adopted from the player in
     * audioConnection; it stays null until one of those runs, so most methods check it before use.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode, -1 meaning none; it is changed only by showTrack when the index
     * has an item and by restoring the "Track" value in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Set when the player connection succeeds; audioBindRequested is set before bindService so
     * onStart does not bind again while a connection is pending, and onStop unbinds when either
     * flag is set, then clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pairing as the audio flags but for the cache service; cacheBound is set on connect even
     * if the service reference comes back null.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Read and then flipped by the blink runnable, so each run shows the current-time label on one
     * tick and hides it on the next.
     */
    private boolean statusVisible;

    private boolean shareEnabled = true;
    /**
     * Play mode used by the Play button and the context menu's default Play; onStart overwrites it
     * from PodcastPreferences each time, so STREAM holds only before the first onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private TextView statusText;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeTotal;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor with a runnable that toggles the current-time label; started when
     * playback is paused and stopped when it plays, stops or prepares.
     */
    private BlinkController blinker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Tint for the play/pause icons and the time, status, track and date labels;
     * applyControlsColor replaces it with the theme's or the toolbar swatch's text colour.
     */
    private int controlsColor = -536870913;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so none is
     * registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Gates the download, cancel and delete entries in onPrepareOptionsMenu and the download
     * entries of the context menu.
     */
    private static boolean canDownload;
    private int toolbarSwatchColor;

    /**
     * Both service references are set in the connection callbacks and cleared on disconnect and in
     * onStop, so they are null whenever the service is not bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate; every receiver in this class is registered with it, so they only
     * receive broadcasts sent through the same local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The blinker is made before any view exists; its runnable does nothing until timeCurrent has
     * been looked up by setCurrentTime.
     */
    public Podcast19552_Episode() {
        blinker = new BlinkController(
            new Runnable() {
                public void run() {
                    if (timeCurrent != null) {
                        timeCurrent.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                        statusVisible = !statusVisible;
                    }
                }
            });
    }

    /**
     * Handles the player's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts and maps them onto the controls of the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                boolean valid = false;
                // A state change is applied only when it carries player type 2 (the type this
                // class sets on the player and puts in its play intents), the playlist's current
                // index is the shown track, and the broadcast item matches the playlist's current
                // item; anything else resets the controls to not playing.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    valid = true;
                }
                if (valid) {
                    // valueOf throws if the state extra is null or is not the name of a
                    // PlaybackState constant, so the sender must pass the exact enum name.
                    AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = pbState == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);

                    CacheItem.CacheStatus cacheState;
                    if (pbState == AudioService.PlaybackState.Playing) {
                        // setupSeekBar also restarts the one-second progress updater, which stops
                        // reposting itself once playback pauses.
                        setupSeekBar();
                        stopBlinking();
                        // The cache state wins over PLAYING unless it is NONE; for example a
                        // downloaded file that starts playing keeps showing DOWNLOADED.
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (pbState == AudioService.PlaybackState.Paused) {
                        // Blinking the current time is the only pause indicator besides the button
                        // swap.
                        startBlinking();
                        cacheState = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (pbState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (pbState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // Buffering is shown only for a remote track that is not yet in the cache;
                        // the early return keeps that message from being replaced by a status
                        // label and skips the goto-track update.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                if (trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri))) {
                                    setStatusMessageText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }
                    else {
                        // Any other playback state leaves the status text and menu untouched.
                        return;
                    }

                    updateStatusText(cacheState);

                    if (pbState == AudioService.PlaybackState.Playing) {
                        // The goto-current-track item is rechecked only when playback starts,
                        // since that is when the player's current track can differ from the shown
                        // one.
                        updateGotoTrackItem();
                    }
                }
                else {
                    // The broadcast is for another player type, playlist or track, so this screen
                    // shows its episode as not playing.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Positions for other files are ignored; isCurrentFile also rejects a null or
                // empty name.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Storing each reported position in the cache lets restoreDownloadProgress
                        // and the next play intent resume from it.
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int item = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The screen follows the player to its new track only while the player holds this
                // playlist; showTrack leaves trackIndex alone if the index has no item, including
                // the -1 default.
                if (item != trackIndex && isPlaylistPlayingHere()) {
                    showTrack(item);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts; every branch except LOADED first compares the broadcast's uri with
     * the shown episode's file and ignores other episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    // Matches the two cache files selected and merged in cacheConnection and
                    // onStart; once either has loaded, download and delete visibility can be
                    // recomputed from its contents.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast19552_cache.dat")) {
                        refreshOptionsMenu();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // The length check matters because getCurrentFile returns "" when nothing is
                // shown, and an empty uri must not count as a match.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    refreshOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The same handling covers a fresh download and a file that was already
                    // cached, since both leave the episode available offline.
                    hideDownloadProgress();
                    refreshOptionsMenu();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Stores the player position together with the DOWNLOADED state. progress
                    // keeps its -1 start value when the audio service is not on this track, and
                    // then only the state is written.
                    if (audioCacheService != null && playlist != null) {
                        int progress = -1;
                        if (isCurrentTrackPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressWithState(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The "deleted" message stays for 4500 ms, after which the runnable replaces
                    // it with the player's state or, failing that, the cache's state for the
                    // current file.
                    setStatusMessageText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads the service fields when it runs, not when
                                    // it was posted, so if the services were unbound in the
                                    // meantime it only refreshes the menu, which then hides the
                                    // download items.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                    refreshOptionsMenu();
                                }
                            }, 4500);
                    }
                    // The toast appears immediately, while the status text change above is
                    // delayed.
                    Toast.makeText(Podcast19552_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED and re-enables the download menu
                    // entries through refreshOptionsMenu.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    refreshOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty error message from the cache service is shown inside the
                    // error_message format; otherwise the generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessageText(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    refreshOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache branches, this one reads the file from the FILE extra
                // instead of FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for a status name that is not a CacheStatus constant, so
                        // the sender must use the exact enum name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        refreshOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the shown
     * episode's file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // A total of 0 (also the default when the extra is missing) means the size is
                    // unknown, so only the byte count is shown and the progress bar is left as it
                    // is.
                    if (totalBytes > 0) {
                        setStatusMessageText(TimeFormatter.formatProgress(
                            context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKb = TimeFormatter.toProgressValue(progressBytes);
                        int totalKb = TimeFormatter.toProgressValue(totalBytes);
                        // Both values go through toProgressValue before reaching the bar, so the
                        // bar's max and progress use the same units as each other.
                        updateDownloadProgress(progressKb, totalKb);
                    }
                    else {
                        setStatusMessageText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    // The progress bar is hidden on cancel and on error because no further
                    // progress broadcast will arrive to hide it.
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessageText(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            }
        }
    }

    /**
     * Starts the shown episode in the play mode read from preferences and records a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);

            // Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19552");
        }
    }

    /**
     * Sends a pause only when the player is on the shown episode, via pausePlayback.
     */
    final class PausePlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
     * listener between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PausePlayClickListener pauseClickListener = new PausePlayClickListener();

    /**
     * On connect, either adopts the player's playlist when this screen has none, or hands this
     * screen's playlist to the player when that does not interrupt other playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; if get() yields null, the
            // method returns before audioBound is set, so the service counts as unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            setupSeekBar();
            if (playlist == null) {
                Playlist serviceList = Podcast19552_Episode.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    // A playlist is adopted only if it is non-empty, belongs to player type 2 and
                    // names this class, either exactly by className or through classNameFragment;
                    // then its current track is shown.
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast19552_Episode.this.getClass().getName();
                        if (className.equals(serviceList.className) || className.contains(serviceList.classNameFragment)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
            else {
                // This local playlist is the player's, which shadows the field; the field is
                // reached through Podcast19552_Episode.this.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // An empty player simply takes this playlist, with player type 2 so later
                    // state broadcasts pass the receiver's check.
                    audioService.setPlaylist(Podcast19552_Episode.this.playlist);
                    audioService.playerType = 2;
                }
                else if (Podcast19552_Episode.this.playlist.isSamePlaylist(playlist)) {
                    // For the same playlist, the player's instance replaces ours so both read the
                    // same current index and playback state.
                    Podcast19552_Episode.this.playlist = playlist;
                }
                else {
                    // the player has a playlist but it's not ours
                    if (!(playlist.playbackState == AudioService.PlaybackState.Preparing || playlist.playbackState == AudioService.PlaybackState.Playing || playlist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(Podcast19552_Episode.this.playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilding the menu lets onPrepareOptionsMenu recompute goto-track visibility
                // against the player's playlist.
                supportInvalidateOptionsMenu();
                // If the player is paused on the shown track, blinking starts at once instead of
                // waiting for the next state broadcast.
                if (audioService != null && Podcast19552_Episode.this.playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem serviceItem = Podcast19552_Episode.this.playlist.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
        }

        // The system calls this only when the service process goes away; onStop performs the
        // normal teardown.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads the cache data, shows the shown episode's cache status and restores its
     * saved position when the player is not on it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            AudioItem item;
            if (audioCacheService != null) {
                // setCurrentFile and loadAndMerge run in this order on each connect and again in
                // onStart when already bound; their LOADED broadcasts trigger a menu refresh in
                // the cache receiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast19552_cache.dat");
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean showing = false;
                        // When the player is on this track, setupSeekBar and the progress updater
                        // already own the seek bar, so the saved position is not applied over
                        // them.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            // our track is playing
                            showing = true;
                        }
                        if (!showing) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    refreshOptionsMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Copies the player's position into the seek bar once per second for the shown track, and
     * reposts itself only while the player is playing, so pausing ends the loop until setupSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean showing = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        // our track is playing
                        showing = true;
                    }
                    if (showing) {
                        // The value goes to formatTime and to a seek bar whose max is a duration
                        // in milliseconds, so it is a millisecond position.
                        int currentSeconds = audioService.getPosition();
                        // A zero or negative position is shown as 0:00 with the bar at its start.
                        if (currentSeconds > 0) {
                            seekBar.setProgress(currentSeconds);
                            setCurrentTime(TimeFormatter.formatTime(currentSeconds));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // The repost does not depend on the shown track, so the loop keeps running
                    // while the player plays any track, updating nothing until it is on this one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics; the click handlers call it before tracking events.
        return getString(R.string.Podcast19552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns the uri of the shown item, or "" when there is no playlist or no item at trackIndex;
     * callers treat "" as matching no broadcast.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    /**
     * Shows the cache's stored status for filename; without the cache service the status text is
     * left as it is.
     */
    private void updateStatusFor(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(filename);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label. The view is
     * found lazily because onStop drops the cached reference.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, progress or error messages, bypassing status labels.
     */
    private void setStatusMessageText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Hides the download bar; the view is looked up lazily the first time it is needed.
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
     * The bar stays visible only while amount is below total: with amount 512 and total 1024 it
     * shows half full, and at 1024 of 1024 it is hidden.
     */
    private void updateDownloadProgress(int amount, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(amount);
            downloadProgress.setVisibility(amount < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both time labels are found lazily so they work before and after the controls stub is
     * inflated in onCreate.
     */
    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * startService delivers the play command; binding happens only when not yet bound, and when
     * already bound the seek bar is resynced here because no connection callback will run to do
     * it.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons container triggers the
     * opposite action, so tapping anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without the player. When the player is prepared and on this track the bar
     * follows the player's duration and position; otherwise it shows the position saved in the
     * cache. It always looks up the bar again and installs a fresh change listener.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean ourTrackIsPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                    ourTrackIsPlaying = true;
                }
                if (audioService.isPrepared() && ourTrackIsPlaying) {
                    // Max and position both come from the player, in the same millisecond units
                    // the progress updater uses.
                    seekBar.setMax(audioService.getDuration());
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds > 0) {
                        seekBar.setProgress(currentSeconds);
                        setCurrentTime(TimeFormatter.formatTime(currentSeconds));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalSeconds = audioService.getDuration();
                    setTotalTime((totalSeconds > 0) ? TimeFormatter.formatTime(totalSeconds) : "0:00");
                    if (audioService.isPlaying()) {
                        // The updater is started only while playing; a paused player keeps the bar
                        // where it is.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && item != null) {
                        int currentSeconds = audioCacheService.getProgress(item.uri);
                        if (currentSeconds > 0) {
                            // The max is only ever raised so a saved position fits: with the
                            // default max of 100 and a saved position of 30000, the max becomes
                            // 30000 and the thumb sits at the end.
                            seekBar.setMax(Math.max(seekBar.getMax(), currentSeconds));
                            seekBar.setProgress(currentSeconds);
                            setCurrentTime(TimeFormatter.formatTime(currentSeconds));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    // Only user drags count. The player seeks only when it is on this track, but
                    // the label and the cached position always update, so a later Play starts from
                    // the dragged point through getSeekPosition.
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean ourTrackIsPlaying = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                ourTrackIsPlaying = true;
                            }
                            if (ourTrackIsPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                });
                // The pause button appears only when the player is playing and on this track;
                // playing some other track shows play here.
                boolean playing = audioService.isPlaying();
                if (playing) {
                    playing = ourTrackIsPlaying;
                }
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Rewinds the bar and the label only; the player and the cached position are not touched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The bar's progress becomes the SEEK_TO extra of each play intent, and 0 when the bar is
     * missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Does nothing unless the shown index exists in the playlist. Local files, resources and live
     * streams play directly. Another remote item plays from the cache if it is there, streams in
     * STREAM mode, and is otherwise downloaded with autoplay if the cache reports it downloadable.
     */
    private void startPlayback(PlayMode mode) {
        // The playlist is pushed to the player before any play intent, so the intent's TRACK_INDEX
        // refers to this playlist, and autoplay is turned on.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, assets and live streams play at once; only a remote one of them is
                // labelled STREAMING.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                    Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    // The start position is saved to the cache before playing so it survives even
                    // if playback never reports a position.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    updateStatusText(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(playIntent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // A downloaded episode plays from the cache; the label is STREAMING only
                        // if the player is already on this file and reports streaming.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // already downloaded, play the cached file
                            Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAndBindAudio(playIntent);
                        }
                        else if (mode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAndBindAudio(playIntent);
                        }
                        else if (isDownloadable(item.uri)) {
                            // download first, playback starts when it is done
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The current position is saved first so playback after the
                                    // download resumes from it.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // A false result from download means it could not start, which
                                    // is reported in a toast.
                                    if (!audioCacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Without the cache service a remote episode can neither stream nor
                        // download, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pulls the same state mapping the STATE_CHANGED receiver uses straight from the player;
     * showTrack calls it so the controls are right after switching tracks. With the player on
     * another track the controls show not playing, and without the player nothing changes.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isCurrentTrackPlaying()) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // As in the receiver, buffering is shown only for a remote track not yet
                        // in the cache, and the early return keeps that message on screen.
                        if (trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri))) {
                            setStatusMessageText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            else {
                return;
            }

            updateStatusText(status);
        }
        else if (audioService != null) {
            updatePlayPauseButtons(false);
            stopBlinking();
        }
    }

    /**
     * Returns the cache's state for file unless it is NONE or the cache is unbound, in which case
     * notStopped is used; for example NONE with PLAYING yields PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus notStopped) {
        CacheItem.CacheStatus cacheState;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getState(file);
            if (cacheState == CacheItem.CacheStatus.NONE) {
                cacheState = notStopped;
            }
        }
        else {
            cacheState = notStopped;
        }
        return cacheState;
    }

    /**
     * Pauses only when the player is on this track, first marking the file PAUSED in the cache,
     * then sending the PAUSE command.
     */
    private void pausePlayback() {
        boolean ourTrackIsPlaying = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            ourTrackIsPlaying = true;
        }
        if (ourTrackIsPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Starts blinking the current-time label while playback is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only once timeCurrent is known, and the label is forced visible
     * because a blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing if the index has no item, leaving trackIndex unchanged. Otherwise it fills the
     * header, restores the seek bar from the cache, refreshes menus and syncs with the player.
     */
    private void showTrack(int item) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(item);
            if (track != null) {
                trackIndex = item;
                String title = track.title;
                String description = track.description;
                String when = "";
                if (track.date != null && track.date.length() > 0) {
                    // A date that parses becomes a relative span such as minutes or days ago; one
                    // that does not parse is shown as its raw text.
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null) {
                        when = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        when = track.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: trackIndex 2 in a playlist of 10 is passed
                    // as 3 and 10.
                    String count = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(count);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (when != null && when.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(when);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText((description != null) ? description : getString(R.string.no_description));
                }
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistInfo = (TextView) findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistInfo != null) {
                        artistInfo.setText(artistText);
                        artistInfo.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistInfo != null) {
                        artistInfo.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(track.uri);
                // The download bar is left visible only while this episode is still downloading,
                // so switching tracks hides a bar left over from another file.
                if (getCacheState(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        // The duration is multiplied by 1000 to match the millisecond positions
                        // the player reports: 1800 gives a max of 1800000.
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                restoreDownloadProgress(track.uri);
                updateGotoTrackItem();
                refreshOptionsMenu();
                // Syncing with the player comes last so its state overrides the cache status and
                // seek position set above when the player is on this track.
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                // The category includes the app name looked up by podcastId, and the label is the
                // episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Moves the seek bar to the position saved in the cache for file, raising its max if needed;
     * zero or less resets it to 0:00, and nothing happens without the cache service.
     */
    private void restoreDownloadProgress(String file) {
        if (audioCacheService != null) {
            int currentSeconds = audioCacheService.getProgress(file);
            if (currentSeconds > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), currentSeconds));
                    seekBar.setProgress(currentSeconds);
                    setCurrentTime(TimeFormatter.formatTime(currentSeconds));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Reports NONE when the cache is unbound, so callers treat the file as unknown.
     */
    private CacheItem.CacheStatus getCacheState(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(file);
            return state;
        }
        else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * True when the player holds this playlist and its current track index equals the shown one,
     * whatever its play state; paused or stopped still counts.
     */
    private boolean isCurrentTrackPlaying() {
        boolean currentTrackPlaying = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            currentTrackPlaying = true;
        }
        return currentTrackPlaying;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false without the cache service.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(file);
            if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
                queuedOrDownloading = true;
            }
        }
        return queuedOrDownloading;
    }

    /**
     * Shows the goto item only while the player holds this playlist and its current index differs
     * from the shown track; the menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wantGotoItem = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistPlayingHere()) {
                        if (!isCurrentTrack()) {
                            wantGotoItem = true;
                        }
                    }
                }
            }
            if (gotoTrackItem.isVisible() != wantGotoItem) {
                gotoTrackItem.setVisible(wantGotoItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares playlists only, not tracks, so it is also true when the player is on another
     * episode of this playlist.
     */
    private boolean isPlaylistPlayingHere() {
        boolean playing = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Uses the playlist's own current index rather than the player's currentTrackIndex; these
     * agree when the playlist instance was adopted from the player.
     */
    private boolean isCurrentTrack() {
        boolean isCurrentItem = false;
        if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
            isCurrentItem = true;
        }
        return isCurrentItem;
    }

    /**
     * Downloadable means the cache knows of no queued, running, finished or playing copy; without
     * the cache service nothing is downloadable.
     */
    private boolean isDownloadable(String filename) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheState = audioCacheService.getState(filename);
            downloadable = cacheState != CacheItem.CacheStatus.QUEUED && cacheState != CacheItem.CacheStatus.DOWNLOADING && cacheState != CacheItem.CacheStatus.DOWNLOADED && cacheState != CacheItem.CacheStatus.PLAYING;
        }
        return downloadable;
    }

    private boolean isDownloading(String filename) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheState = audioCacheService.getState(filename);
            downloading = cacheState == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Empty and null names never match, so broadcasts without a uri are ignored.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and invalidates the menu
     * only if one changed, so repeated broadcasts do not keep rebuilding it. Here cancel appears
     * only while DOWNLOADING; onPrepareOptionsMenu also shows it for QUEUED.
     */
    private void refreshOptionsMenu() {
        boolean refresh = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownloadEpisode = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean wantDownload = canDownloadEpisode && isDownloadable(filename);
                if (downloadItem.isVisible() != wantDownload) {
                    downloadItem.setVisible(wantDownload);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wantCancel = canDownloadEpisode && isDownloading(filename);
                if (cancelDownloadItem.isVisible() != wantCancel) {
                    cancelDownloadItem.setVisible(wantCancel);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean wantDelete = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != wantDelete) {
                    deleteItem.setVisible(wantDelete);
                    refresh = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refresh = true;
                }
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Skips ids already present, so rebuilding the context menu cannot add the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, resId);
        }
    }

    // MivorioActivity overrides
    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static checker for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity uses this array of class names to find the parent screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity inflates; the controls are added later from a
        // ViewStub in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19552_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // Inflating the stub puts the play, pause, seek bar and time views in place; the
            // lookups below depend on it having run.
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast19552");
        }

        if (savedInstanceState != null) {
            // The restored index is shown by onStart, which prefers trackIndex over the intent's
            // TRACK_INDEX once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent clickIntent = getIntent();
                if (clickIntent != null) {
                    int trackToShow = clickIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast19552_PlaylistManager.getLastPlaylist();
                    showTrack(trackToShow);
                }
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 selects the toolbar theme's text colour until a swatch colour arrives.
        applyControlsColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under "Track" and read back in onCreate so a recreated screen reopens the same
        // episode.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means no swatch, so backgrounds stay as they are, but the text colour is
        // still applied.
        if (color != -1) {
            this.toolbarSwatchColor = color;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyControlsColor(textColor);
    }

    /**
     * With -1 the colour comes from the toolbar theme; if that theme attribute resolves to 0, the
     * previous controlsColor is kept. The views are looked up again here rather than through the
     * cached fields.
     */
    private void applyControlsColor(int controlColor) {
        if (controlColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                controlsColor = defaultTextColor;
            }
        }
        else {
            controlsColor = controlColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlsColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(controlsColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlsColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(controlsColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(controlsColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept so refreshOptionsMenu and updateGotoTrackItem can toggle
        // visibility without searching the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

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
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // The goto item is shown only when the player holds this playlist, has a current
                // track and that track is not the shown one.
                gotoTrackItem.setVisible(thisPlaylistIsPlaying && currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download entries need canDownload, the cache service and a playlist; otherwise all three
        // are hidden.
        if (canDownload && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownloadEpisode = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownloadEpisode && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                // Unlike refreshOptionsMenu, cancel is offered for a queued download too.
                cancelDownloadItem.setVisible(canDownloadEpisode && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.download: {
                if (audioCacheService != null) {
                    // With the cache bound the download starts directly; otherwise a DOWNLOAD
                    // command is sent to the cache service, and in both cases autoplay is off.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancel works only while the cache is bound; there is no command fallback.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            }

            // Jumps to the playlist's current track; if there is none, a toast says whether the
            // playlist or the current track is missing.
            case R.id.goto_current_track: {
                int trackToShow = -1;
                if (playlist != null) {
                    trackToShow = playlist.getCurrentIndex();
                    if (trackToShow != -1) {
                        showTrack(trackToShow);
                        return true;
                    }
                }
                String message;
                if (playlist == null) {
                    message = getString(R.string.error_no_playlist);
                }
                else {
                    message = getString(R.string.no_current_track);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                return true;
            }

            case R.id.rewind: {
                if (isPlaylistPlayingHere()) {
                    // Rewinds the player and clears the saved position of the playlist's current
                    // item, which may differ from the shown one; the seek bar is reset only when
                    // the player is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null) {
                                audioCacheService.setProgress(playingItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.stop: {
                if (isPlaylistPlayingHere()) {
                    // Stop is sent whenever the player holds this playlist, even if it is on
                    // another episode.
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.share: {
                String text = "";
                String titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String trackTitle = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String date = playlistItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds "title (artist, album, date) uri" from the parts present: with
                        // artist "A", no album and a parseable date it becomes "title (A, date)
                        // uri", and with none of them just "title uri".
                        text = trackTitle;
                        if (hasArtist || hasAlbum || hasDate) {
                            text = trackTitle + " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    text += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text += ")"; // end artist/album/published
                        }
                        text += " "; // end trackname
                        text += playlistItem.uri;
                    }
                    titleText = text;
                }
                // The text is shared through a plain-text ACTION_SEND intent wrapped in the
                // listening_to string; with no playlist the window title is used instead.
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                startActivity(i);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lazily finds the seek bar; onStop clears the field so it is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when the cache is bound and a playlist exists; ids 11 to 19 must
        // match the cases in onContextItemSelected.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownloadEpisode = item != null && item.isRemote();
            boolean streamingOnly = !audioCacheService.isDownloaded(getCurrentFile());
            // A remote episode not yet in the cache offers download, cancel, stream, pause and
            // stop, but no plain Play.
            if (canDownloadEpisode && streamingOnly) {
                if (canDownload && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus state = (audioCacheService != null) ? audioCacheService.getState(getCurrentFile()) : CacheItem.CacheStatus.NONE;
                boolean canStream = audioCacheService != null
                    && state != CacheItem.CacheStatus.STREAMING
                    && state != CacheItem.CacheStatus.DOWNLOADING
                    && state != CacheItem.CacheStatus.DOWNLOADED
                    && state != CacheItem.CacheStatus.PLAYING
                    && state != CacheItem.CacheStatus.PAUSED;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    // With the player unbound, isCurrentTrackPlaying is false, so the condition
                    // short-circuits and Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar has moved; the field, not getSeekBar, is read
            // here, so it needs to have been set already.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem == null) {
                    return true;
                }
                // A fresh request code keeps this pending intent from being matched with an
                // earlier one for another episode, so autoplay opens the right track.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast19552.buildPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                }
                else {
                    // When the cache is unbound, the pending intent travels as AUTOPLAY_INTENT in
                    // the DOWNLOAD command, with autoplay set to true.
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(i);
                }

                // Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19552");

                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {
                // stream
                startPlayback(PlayMode.STREAM);

                // Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19552");

                return true;
            }
            case 15: {
                // play default
                startPlayback(playerType);

                // Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19552");

                return true;
            }
            case 16: {
                // pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // stop
                if (isPlaylistPlayingHere()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Same rewind as the options menu: player to 0, cached position of the playlist's
            // current item cleared, bar reset only when on the shown track.
            case 18: {
                // rewind
                if (isPlaylistPlayingHere()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null) {
                                audioCacheService.setProgress(playingItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Delete goes through the bound cache or, when unbound, a DELETE command; the DELETED
            // broadcast then updates the status and menu.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart see this intent's TRACK_INDEX.
            setIntent(intent);

            // The playlist is replaced before showTrack so the new index refers to the new list; a
            // null from the manager keeps the current one.
            Playlist listFromService = Podcast19552_PlaylistManager.getLastPlaylist();
            if (listFromService != null) {
                playlist = listFromService;
            }

            int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToShow != -1) {
                showTrack(trackToShow);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist must be in place before any showTrack call, since showTrack does nothing
        // without it.
        if (playlist == null) {
            // fetch the last playlist from the Playlist Manager
            playlist = Podcast19552_PlaylistManager.getLastPlaylist();
        }

        if (playlist != null) {
            int trackToShow = -1;
            // A track already shown or restored wins over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                trackToShow = trackIndex;
                showTrack(trackToShow);
            }
            else {
                Intent clickIntent = getIntent();
                if (clickIntent != null) {
                    trackToShow = clickIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToShow != -1) {
                        showTrack(trackToShow);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, not started; startService is sent later by
        // startAndBindAudio when playback begins.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio Cache
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, and bound as important, so it keeps
            // running for downloads after onStop unbinds.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (audioCacheService != null) {
                // When already bound, no connection callback will run, so the cache files are
                // reloaded here instead.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast19552_cache.dat");
            }
        }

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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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

        // Binding is asynchronous, so right after a fresh bind the player field is still null and
        // this does nothing; the connection callback calls setupSeekBar again once connected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before its reference is cleared below, since saving needs the
        // service.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (audioBound || audioBindRequested) {
            // Unbinding also covers a bind still pending, which is why either flag triggers it.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Audio Cache
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are off while stopped, so broadcasts sent then are missed; onStart catches up
        // through showTrack and refreshPlaybackState.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so later lookups find them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate once the base activity signals a
        // delayed load.
        AdLoader.loadAd(Podcast19552_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
