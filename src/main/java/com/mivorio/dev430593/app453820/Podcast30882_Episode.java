/*
 * Shows one episode of a loaded podcast playlist with play and pause controls, a seek bar, a
 * download progress bar and a status line, and lets the user stream, download, delete or share it.
 * onStart binds an AudioService and an AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. The
 * playlist, currentIndex and the two service references are shared by every handler. The receivers
 * act only when a broadcast's URI equals the URL of the track at currentIndex. Playback starts
 * with a PLAY intent to AudioService carrying the track index, player type 2 and a seek position.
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
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

/**
 * One episode is shown at a time, identified by currentIndex within playlist. The methods below
 * check audioService and audioCacheService for null because either binding may still be pending,
 * or may already have been released in onStop, when a click, menu or broadcast arrives.
 */
public class Podcast30882_Episode extends MivorioActivity {
    // Context menu item ids
    private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids 11 to 19 are added to the context menu through addMenuItem and dispatched in
     * onContextItemSelected. They must stay distinct from one another, because addMenuItem skips
     * an id that is already in the menu.
     */
    private static final int ITEM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL = 13;
    private static final int ITEM_STREAM = 14;
    private static final int ITEM_PLAY = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_REWIND = 18;
    private static final int ITEM_DELETE = 19;

    /**
     * Stays at -1 until onCreate resolves it with AppUtils.getActivityIndex; showTrack passes it
     * to AppUtils.getAppName to build the analytics category for the shown track.
     */
    int podcastId = -1;

    /**
     * Turns cache-service broadcasts into status text, progress bar and menu changes. Every branch
     * except LOADED first compares the broadcast's URI with getCurrentUrl, so events for other
     * episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED carries a cache file name rather than a track URI. Only the two files that
            // cacheServiceConnection and onStart load refresh the menu, because after a load the
            // download, cancel and delete items may need different visibility.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast30882_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Empty URIs are rejected before the comparison. getCurrentUrl returns an empty
                // string when no track is shown, so an empty extra would otherwise match.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Now download progress is complete
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A finished download or a file already in the cache ends the progress
                        // display. The status is set before the cache state is written, so the
                        // screen changes even when the cache service is not bound.
                        hideDownloadProgress();
                        //Menu items
                        updateMenuItems();
                        // Status text
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null
                                && playlist != null) {
                            int position = -1;
                            // isPlayingCurrentTrack is true only when the service holds this same
                            // playlist and its track index equals currentIndex. For example, with
                            // the service on track 3 while track 3 is shown, the position comes
                            // from the service (say 42000) and is stored together with DOWNLOADED.
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }
                            // When the player reports a position, it is written together with
                            // DOWNLOADED so the saved resume point is not lost. A position of -1
                            // means the AudioService is not on this track, and only the state is
                            // updated.
                            if (position != -1) {
                                // We know the position,  don't mess up saving that
                                audioCacheService.setProgressWithState(fromUri, position, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A deleted file shows a short message. Then, after 4500 ms, the status is
                        // rebuilt: PLAYING or PAUSED if the service reports that, otherwise the
                        // cache state for the current URL, or nothing new if neither service is
                        // bound.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The delayed task reads getCurrentUrl when it runs, not when it is
                            // posted. So if the user moved to another track in the meantime, the
                            // status and menu shown belong to the new track.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        // Audio service is active
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is shown at once, independent of the delayed status restore
                        // above.
                        Toast.makeText(Podcast30882_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // For a cache-side cancel only the status label and the menu change here.
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Download failed
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        // An error that arrives with a message is shown through the error_message
                        // format string. Without one, the generic label of CacheStatus.ERROR is
                        // shown instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status on a file has changed,  get it so that we can check if the current item has an updated status
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (filename != null && filename.length() > 0) { // The filename should be the URI
                    if (filename.equals(getCurrentUrl())) {
                        final String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusString != null) {
                            // The status extra must be the exact name of a CacheStatus constant.
                            // Enum valueOf throws IllegalArgumentException for any other text, and
                            // then the rest of this handler does not run.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the byte-level download progress, cancellation and failure of the current track's
     * file and mirrors them into the status line and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (uriFrom.equals(getCurrentUrl())) {
                        long currentProgress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
                        long totalSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);
                        // With a known size the status reads as bytes so far of total, and the bar
                        // is driven. With a total of 0, which is also the default when the extra
                        // is missing, only the byte count is shown and the bar is left as it was.
                        if (totalSize > 0) {
                            String status = TimeFormatter.formatProgress(context, currentProgress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);
                            // Note: We have double/long values but we only have one progress bar, API won't allow doubles, so scale to int
                            totalSize = TimeFormatter.toProgressValue(totalSize);
                            currentProgress = TimeFormatter.toProgressValue(currentProgress);
                            // The bar is looked up once and kept in the downloadProgress field,
                            // which hideDownloadProgress shares.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax((int) totalSize);
                                downloadProgress.setProgress((int) currentProgress);
                                // The bar stays visible while the scaled progress is below the
                                // scaled total. Once they are equal, for example 5 of 5, it is
                                // hidden.
                                if (currentProgress < totalSize) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            String status = TimeFormatter.formatBytes(context, currentProgress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // The menu is refreshed on every progress event, so the cancel item
                        // appears as soon as the cache reports DOWNLOADING.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (uriFrom.equals(getCurrentUrl())) {
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uriFrom = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (uriFrom.equals(getCurrentUrl())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's state, position, track changes and errors onto this screen. State
     * changes apply only when they concern the episode currently shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2, a playlist is
                // loaded, the playlist's current index equals the shown index, and the broadcast
                // item is the playlist's current item. In any other case the controls are reset to
                // not playing. For example, with the service on track 4 while track 2 is shown,
                // the seek bar goes to 0 and the play button shows.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == currentIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws for a missing or unknown state name, so the service must
                    // send the exact PlaybackState constant name.
                    final PlaybackState state = PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    CacheStatus cacheStatus;
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // Status shows play
                        cacheStatus = CacheStatus.PLAYING;
                        // For example, if the cache reports DOWNLOADED for this URL, DOWNLOADED is
                        // shown instead of PLAYING. If the cache reports NONE or is not bound,
                        // PLAYING stays.
                        cacheStatus = resolveStatus(getCurrentUrl(), cacheStatus); // Don't show Playing if not downloaded etc.
                    } else if (state == PlaybackState.Paused) {
                        // While paused, the current-time text blinks through blinkController until
                        // a Playing or Stopped state calls stopBlink.
                        startBlink();
                        // Status shows paused
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        // Show the stored state
                        cacheStatus = CacheStatus.STOPPED;
                        cacheStatus = resolveStatus(getCurrentUrl(), cacheStatus); // Don't show stopped if not downloaded etc.
                    } else {
                        // Preparing shows buffering only for a downloadable item that is not yet
                        // in the cache. The early return keeps the status line as it was for
                        // Preparing and for any other state not listed above, though the buttons
                        // were already updated.
                        if (state == PlaybackState.Preparing) {
                            stopBlink();
                            // Don't show buffering if we have the file already
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(currentIndex);
                                if (audioItem != null
                                        && audioItem.isDownloadable()
                                        && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }
                    // Show status text
                    setStatusText(cacheStatus);
                    // The go-to-current-track item is only rechecked on Playing, since its
                    // visibility depends on the service playing this playlist.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra holds the track URI. isCurrentUrl rejects null and empty values,
                // so positions for other tracks are dropped.
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentUrl(filename)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    // Only the seek bar and time text depend on the view being found. The position
                    // is stored in the cache either way, so a later playTrack or
                    // restoreDownloadProgress resumes from it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    // Save the position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, currentPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for this broadcast
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // The index is -1 when the extra is missing.
                final int currentTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The screen only redraws when the service moved, in this playlist, to an index
                // other than the one shown.
                if (currentTrackIndex != currentIndex && isPlaylistPlaying()) {
                    showTrack(currentTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Handle error reporting
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Starts the shown track in the preferred play mode and logs a play event. It is attached to
     * the play button in onCreate, and updatePlayPauseButtons attaches it to the buttons area when
     * nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play",
                    "Podcast30882");
        }
    }

    /**
     * Pauses only if the service is on this playlist and track, as pausePlayback checks; otherwise
     * the click has no effect.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single listener instances are kept so that updatePlayPauseButtons can swap the buttons-area
     * listener back and forth without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * A background colour of -1 means no swatch colour, and the controls and header keep their
     * background. The text colour is applied in both cases, and applyColors resolves a -1 text
     * colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    /**
     * A text colour of -1 means use the toolbar theme's text colour. If the toolbar_theme
     * attribute does not resolve (resource id 0), textColor keeps its previous value, which is the
     * field default on first use.
     */
    private void applyColors(int pTextColor) {
        if (pTextColor == -1) {
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
            }
        } else {
            textColor = pTextColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // PorterDuff SRC_IN paints the colour only where the icon has pixels, so the play and
            // pause icons take the text colour while keeping their shapes.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Both service references are null until their ServiceConnection reports the service, and they
     * are cleared again on disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * -1 means no track is shown. Only showTrack changes it, and only for an index whose item
     * exists. onSaveInstanceState stores it under the key "Track".
     */
    private int currentIndex = -1;
    /**
     * Unless set, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The bound and binding flags track each service connection. binding is true from bindService
     * until onStop, and bound is true once connected. onStart binds only when both are false, and
     * onStop unbinds when either is true, so a bind still pending at stop time is released too.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * This is only a starting value; onStart replaces it with the user's preference each time the
     * screen becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created on the activity's thread, so the delayed status restore in the DELETED branch runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrentView;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    private View buttonsView;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Static, so one value holds for all instances. It gates the download items in both the
     * context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;

    /**
     * The default text colour; applyColors replaces it with the theme's or the toolbar swatch's
     * text colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the visibility that the next blink tick will apply, and it flips after each tick.
     */
    private boolean blinkVisible;

    //UI stuff
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The runnable only flips the current-time view's visibility and does nothing before
            // that view has been looked up. Scheduling the ticks is left to BlinkController.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connects this screen to the player service. On connect it reconciles the screen's playlist
     * with the one the service holds, so both work on the same track list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // If the reference comes back null the connection is ignored, and audioServiceBound
            // stays false.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // The seek bar is refreshed at once, before the playlist is reconciled.
            updateSeekBar();
            if (playlist != null) {
                // Compare playlists
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // isSamePlaylist compares the URIs. When they match, the screen adopts the
                    // service's instance, so both refer to one object and share its current index.
                    if (playlist.isSamePlaylist(currentPlaylist) == false) {
                        // A different playlist that the service is preparing, playing or paused on
                        // is left alone. In any other state the service takes this screen's
                        // playlist, tagged with player type 2.
                        if (currentPlaylist.playbackState == PlaybackState.Preparing
                                || currentPlaylist.playbackState == PlaybackState.Playing
                                || currentPlaylist.playbackState == PlaybackState.Paused) {
                            // Don't change playlist if buffering or playing
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Same URIs as in the playlist (which may be the same object)
                        playlist = currentPlaylist;
                    }
                } else {
                    // No playlist exists, set the current
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Invalidating the menu makes onPrepareOptionsMenu re-check the
                // go-to-current-track item against the now connected service.
                supportInvalidateOptionsMenu();
                // Update status on existing playlist
                if (audioService != null
                        && playlist.getCurrentIndex() == currentIndex
                        && audioService.state == PlaybackState.Paused) {
                    // When the service is paused on the shown track, the time starts blinking
                    // right away. A screen opened on a paused episode therefore shows that state
                    // without waiting for a new state broadcast.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only for
                // player type 2. The playlist's className must equal this class or contain its
                // classNameFragment, so a playlist loaded by a different screen is not shown here.
                final Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null
                        && loadedPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // Prevent non-loaded playlist from showing up on the wrong page
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(loadedPlaylist.className)
                            || thisClassName.contains(loadedPlaylist.classNameFragment)) {
                        playlist = loadedPlaylist;
                        // Show the track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // audioServiceBinding is left as it is, so onStop still calls unbindService for this
            // connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set before the null check, so onStop unbinds even when the reference
            // came back null.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first, and then this podcast's file is merged
                // into it. LOADED broadcasts for either file name refresh the menu in
                // AudioCacheServiceReceiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast30882_cache.dat");
                // Set the status text if the playlist is loaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        // The status comes from the cache state. The saved seek position is
                        // restored only when the service is not on this same playlist and track,
                        // because a playing service supplies the live position through
                        // updateSeekBar and POSITION_CHANGED.
                        updateStatusFor(audioItem.uri);
                        // If this items has a service playing we will update the progress later
                        boolean audioServiceActive = false;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                if (audioService.currentTrackIndex == currentIndex) {
                                    audioServiceActive = true;
                                }
                            }
                        }
                        if (audioServiceActive == false) {
                            // Update the download progress if there is no active
                            // AudioService
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    // Set menu items after we have a service
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Refreshes the seek bar and time while the service is playing or paused, but only moves them
     * when the service is on the shown track. It reposts itself every 1000 ms only while playing,
     * so a pause ends the loop until updateSeekBar posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean tracksSame = false;
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (audioService.currentTrackIndex == currentIndex) {
                            tracksSame = true;
                        }
                    }
                }
                if (tracksSame) {
                    int currentPos = audioService.getPosition();
                    // A position of 0 or below shows "0:00" with the bar at its start.
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Don't keep calling if paused or stopped
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up lazily. onStop clears the field, so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The service is started before it is bound, so it keeps running after onStop unbinds. When
     * already bound, only the seek bar is refreshed, since the existing connection won't call
     * onServiceConnected again.
     */
    private void startAndBindAudioService(final Intent intent) {
        // ******Starting AudioService******
        startService(intent);
        // ******Binding AudioService******
        if (audioServiceBound == false) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id the menu already holds, so an item that onCreateContextMenu adds in two places
     * (pause or stop) appears once.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemNumber, int menuItemText) {
        if (menu.findItem(menuItemNumber) == null) {
            menu.add(Menu.NONE, menuItemNumber, Menu.NONE, menuItemText);
        }
    }

    /**
     * Prefers the cache state over the given fallback. For example, with PLAYING as the fallback,
     * a cached DOWNLOADED returns DOWNLOADED, while NONE or an unbound cache returns PLAYING.
     */
    private CacheStatus resolveStatus(String filename, CacheStatus alternateStatus) {
        // Returns the cache status or the alternate status if check fails
        CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getState(filename);
        } else {
            status = CacheStatus.NONE;
        }
        if (status == CacheStatus.NONE) {
            return alternateStatus;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label. Every other status shows
     * the label that getLabel returns.
     */
    private void setStatusText(CacheStatus cacheStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                // Don't show stopped or ready;
                statusView.setText("");
            } else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. The buttons area gets the pause listener while
     * playing and the play listener otherwise, so a tap anywhere in it toggles playback.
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
        // Clicking the button area pauses while playing and plays otherwise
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
     * Does nothing unless the shown index is valid. A bound service first receives the playlist,
     * player type 2 and autoplay. The branches are tried in order: items that can't be downloaded,
     * downloaded files, stream mode, and then download-then-play.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                // Local files, bundled resources, live streams and other items that can't be
                // downloaded skip the cache. They play at the seek bar position, and that position
                // is saved as the resume point first.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
                    // Local audio is played directly, remote audio is streamed
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    // The seek bar holds either the restored resume point or where the user
                    // dragged it. That value is sent as SEEK_TO and also stored as the cache
                    // progress, so the two agree.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    // A remote item that cannot be downloaded is labelled STREAMING; local files
                    // and bundled assets are labelled PLAYING.
                    setStatusText(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAndBindAudioService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService == null) {
                        // With the cache service unbound, a downloadable item cannot be checked or
                        // fetched, so only a toast is shown and nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (audioCacheService.isDownloaded(item.uri)) {
                        // Play the downloaded file
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // STREAMING is shown only when the service's current item is this URL and
                        // it reports streaming; otherwise PLAYING is shown.
                        setStatusText(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri)
                                && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAndBindAudioService(intent);
                    } else if (mode == PlayMode.STREAM) {
                        // Stream the file
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // Here the label is reversed: PLAYING when the service on this URL reports
                        // cached data, and STREAMING otherwise.
                        setStatusText(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri)
                                && audioService.isCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAndBindAudioService(intent);
                    } else if (canBeDownloaded(item.uri)) {
                        // Download first, then play
                        String url = item.uri;
                        if (url != null && url.length() > 0) {
                            // Downloading needs external storage. The seek position is stored
                            // first, so playback after the download starts there. download(url,
                            // true) returning false means the download was not started and a toast
                            // is shown.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekProgress());
                                if (!audioCacheService.download(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for
     * example NONE, ERROR or CANCELLED. Without a bound cache service it returns false.
     */
    private boolean canBeDownloaded(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getState(filename);
        if (status == CacheStatus.QUEUED
                || status == CacheStatus.DOWNLOADING
                || status == CacheStatus.DOWNLOADED
                || status == CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Fills the screen for the given index and makes it the current one. An index whose item is
     * null leaves currentIndex and all views unchanged.
     */
    private void showTrack(int currentTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                currentIndex = currentTrackIndex;
                String title = item.title;
                String description = item.description;
                String artist = "";
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // A parsed date is shown relative to now with minute resolution and
                        // abbreviated units and months. A date that cannot be parsed is shown as
                        // its raw string.
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                // Set title text
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                // Set the track position
                textView = (TextView) findViewById(R.id.track_text);
                if (currentIndex != -1 && playlist != null) {
                    // The position is one-based; for example, currentIndex 2 in a list of 10
                    // formats x_of_y with 3 and 10.
                    String trackInfo = getString(R.string.x_of_y, (currentIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Set the date text
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Set the description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // Only a null description is replaced by the no_description text; an empty
                    // string is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                // Artist section
                TextView textViewHeader = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (textViewHeader != null) {
                        textViewHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewHeader != null) {
                        textViewHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Update the status
                updateStatusFor(item.uri);
                // Only hide the progress bar if background DOWNLOADING is not
                // running,  we might have progress
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Set the total time info
                if (item.duration > 0) {
                    // A duration of 0 or less leaves the total time text and the seek bar maximum
                    // as they were. Otherwise the maximum is the duration times 1000; for example,
                    // 125 gives 125000.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved playback position from Audio Cache Service
                restoreDownloadProgress(item.uri);
                updateGoToCurrentTrackItem();
                updateMenuItems();
                // Update UI (we may have an existing session)
                syncWithService();
                // Send an analytics message
                getActivityTitleForAnalytics();
                // AppUtils.getAppName resolves podcastId to the label used in the analytics
                // category.
                String className = AppUtils.getAppName(this, podcastId);
                Analytics.trackEvent("Podcast (" + className + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Narrower than isQueuedOrDownloading: it returns true only for DOWNLOADING, and false when
     * the cache service is not bound.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getState(filename);
        if (status == CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the service holds this same playlist, whether or not it is playing. Stop,
     * rewind and TRACK_CHANGED depend on it.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null
                && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the playlist's own current index with the shown index; the service is not
     * consulted.
     */
    private boolean isCurrentTrackIndex() {
        if (playlist != null
                && playlist.getCurrentIndex() == currentIndex) {
            return true;
        }
        return false;
    }

    /**
     * Used for the context menu's cancel item and by onPrepareOptionsMenu, so a download that is
     * only queued can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getState(filename);
        if (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Null and empty URLs never match, since getCurrentUrl returns an empty string when nothing is
     * shown.
     */
    private boolean isCurrentUrl(String url) {
        if (url != null && url.length() > 0) {
            if (url.equals(getCurrentUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE without a bound cache service, the same value resolveStatus treats as unknown.
     */
    private CacheStatus getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getState(filename);
        }
        return CacheStatus.NONE;
    }

    /**
     * Requires both the same playlist and the same track index on the service. Being on this
     * playlist with another track is not enough.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)
                    && audioService.currentTrackIndex == currentIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the service is on this playlist and track; otherwise nothing happens. The
     * cache state is set to PAUSED before the PAUSE intent, so the stored state is already PAUSED
     * when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)
                    && audioService.currentTrackIndex == currentIndex) {
                // Just pause the current track
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheStatus.PAUSED);
                }
                final Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar can't be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns an empty string rather than null when no playlist or item exists, which lets callers
     * use equals without null checks.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a bound cache service the status line is left unchanged.
     */
    private void updateStatusFor(String url) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(url));
        }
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
     * Moves the seek bar to the saved playback position for the URL. Positions of zero or less
     * reset the bar to zero.
     */
    private void restoreDownloadProgress(String url) {
        // A positive saved position moves the bar and raises its maximum if needed. For example,
        // with a maximum of 60000 and a saved 75000, the maximum becomes 75000, so the progress is
        // not cut short. Zero or below resets to "0:00".
        if (audioCacheService != null) {
            int progressPos = audioCacheService.getProgress(url);
            if (progressPos > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), progressPos));
                seekBar.setProgress(progressPos);
                setCurrentTime(TimeFormatter.formatTime(progressPos));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * The item is shown only when the service holds this playlist, a track is shown, and the
     * playlist's current track is a different one. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            // We only show the menu item if this playlist is playing and the playing track is not the one shown
            boolean makeVisible = audioService != null
                    && currentIndex != -1
                    && isPlaylistPlaying()
                    && isCurrentTrackIndex() == false;
            if (isVisible != makeVisible) {
                goToCurrentTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the download, cancel and delete items from the shown item's cache state. For example, a
     * downloadable item in state NONE shows download only. While DOWNLOADING, canBeDownloaded is
     * false and isDownloading is true, so cancel shows and download hides. A downloaded item shows
     * delete only.
     */
    private void updateMenuItems() {
        boolean update = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            boolean downloadableItem = false;
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url)) {
                downloadableItem = true;
            }

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = downloadableItem && canBeDownloaded(url);
                if (isVisible != show) {
                    update = true;
                    downloadItem.setVisible(show);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean show = downloadableItem && isDownloading(url);
                if (isVisible != show) {
                    update = true;
                    cancelDownloadItem.setVisible(show);
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl());
                if (isVisible != show) {
                    update = true;
                    deleteItem.setVisible(show);
                }
            }
        } else {
            // Without a bound cache service or a playlist, all three download-related items are
            // hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                update = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                update = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                update = true;
                deleteItem.setVisible(false);
            }
        }
        // The menu is rebuilt only when at least one visibility changed, so frequent callers such
        // as download progress events don't redraw it each time.
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Pulls state directly from the service instead of waiting for a broadcast, using the same
     * mapping as the STATE_CHANGED branch. It applies only when the service is on this track. A
     * bound service on another track resets the buttons and stops the blink.
     */
    private void syncWithService() {
        if (audioService != null && isPlayingCurrentTrack()) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            final PlaybackState state = audioService.getPlaybackState();
            CacheStatus cacheStatus;
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                cacheStatus = CacheStatus.PLAYING;
                // Don't display Playing if not downloaded
                cacheStatus = resolveStatus(getCurrentUrl(), cacheStatus);
            } else if (state == PlaybackState.Paused) {
                startBlink();
                cacheStatus = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                cacheStatus = CacheStatus.STOPPED;
                // Don't show stopped if not downloaded
                cacheStatus = resolveStatus(getCurrentUrl(), cacheStatus);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                // Don't show buffering if we have the file already
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                // Preparing returns without a status label, like the receiver, so the buffering
                // message or the previous status stays.
                return;
            } else {
                return;
            }
            setStatusText(cacheStatus);
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            stopBlink();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // This looks up the seek bar itself instead of calling getSeekBar; the current time is
            // reset even when the bar is missing.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Updates the seekbar given an already existing service
    private void updateSeekBar() {
        // Unlike getSeekBar, this always looks the view up again, which also picks up a view
        // re-created after onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean tracksSame = false;
            if (playlist != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    if (audioService.currentTrackIndex == currentIndex) {
                        tracksSame = true;
                    }
                }
            }
            // With a prepared service on the shown track, the maximum and position come from the
            // service. In any other case the saved cache progress is shown, or 0 without a cache
            // service or item.
            if (audioService.isPrepared() && tracksSame) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-per-second seekUpdater loop, which ends by itself when
                    // playback stops or pauses.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int currentPos = audioCacheService.getProgress(currentItem.uri);
                    if (currentPos > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), currentPos));
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only one exists at a time, and it reads the
            // current fields when a change happens.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only drags by the user count, so calls to setProgress from the code don't
                    // trigger seeks. The service seeks only when it is on this track, but the time
                    // text and the stored resume point always follow the drag.
                    if (fromUser && audioService != null) {
                        boolean tracksSame = false;
                        if (playlist != null) {
                            final Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                if (audioService.currentTrackIndex == currentIndex) {
                                    tracksSame = true;
                                }
                            }
                        }
                        // Seek to location
                        if (tracksSame) {
                            audioService.seekTo(progress);
                        }
                        // Update current time
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // Save to persisted data
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });
            // Only show the correct state if the current track is the same
            updatePlayPauseButtons(audioService.isPlaying() && tracksSame);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlink() {
        // Does nothing, not even stopping the controller, until timeCurrentView has been looked up
        // by setCurrentTime. After stopping, the time is left visible.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case ITEM_STOP:
                // Stop is sent only when the service holds this playlist, whichever of its tracks
                // is playing.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ITEM_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case ITEM_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                        "Play",
                        "Podcast30882");
                return true;
            case ITEM_PLAY:
                playTrack(playMode); // Playback mode from preferences
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                        "Play",
                        "Podcast30882");
                return true;
            case ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        // Android treats PendingIntents that differ only in extras as the same
                        // unless their request codes differ. A request code from RequestCodes.next
                        // goes with this one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast30882.createPlayPendingIntent(this, playlist, currentIndex, audioItem.title, requestCode);
                        // Download
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUrl(), false, true, playPendingIntent);
                        } else {
                            // When the cache service isn't bound, the same download with autoplay
                            // is requested through a DOWNLOAD intent carrying the URI and the
                            // pending play intent.
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode",
                                "Play",
                                "Podcast30882");
                    }
                }
                return true;
            case ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false); //no start play
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ITEM_CANCEL:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case ITEM_REWIND:
                if (isPlaylistPlaying()) {
                    // The service seeks to 0 on whichever track of this playlist it is playing.
                    // The saved progress reset goes to the playlist's current item, but the seek
                    // bar moves only if that track is the one shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // Set saved progress position
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    // Update seekbar if playing
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case ITEM_DELETE:
                // A bound cache service deletes directly. Otherwise a DELETE intent starts the
                // service, and the DELETED broadcast then updates the screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30882_activity_title);
        // The control strip is inflated into the stub. NO_ID keeps the layout's own ids, so
        // R.id.play, R.id.pause and R.id.buttons can be found below. A null inflate result hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View episodeControlsView = stub.inflate();
            if (episodeControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The context menu is registered on both buttons and the buttons area, so a long press
            // anywhere on the controls opens the same menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // Set context menu on buttons area
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast30882");
        }
        // Restore
        if (savedInstanceState != null) {
            // The index saved under "Track" is restored here, and onStart shows that track because
            // currentIndex is no longer -1.
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
        }
        // Get the selected track
        if (playlist != null && currentIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                // The TRACK_INDEX extra chooses the track, with -1 when it is absent; the playlist
                // comes from Podcast30882_PlaylistManager.
                final int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30882_PlaylistManager.getLoadedPlaylist();
                showTrack(currentTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Allow the Volume Up/Down buttons to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set default text and background coloring
        applyColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // The header is always set, but no items are added until both the cache service and the
        // playlist exist.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(currentIndex);
        // A downloadable item that is not yet downloaded offers download, cancel, stream, pause
        // and stop depending on its state. Any other item offers play, pause and stop.
        if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUrl())) {
            // !Downloaded
            if (downloadEnabled && canBeDownloaded(getCurrentUrl())) {
                addMenuItem(menu, ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, ITEM_CANCEL, R.string.audio_context_menu_cancel_download);
            }
            CacheStatus cacheStatus;
            boolean showStream = false;
            String url = getCurrentUrl();
            // Get the cache status
            if (audioCacheService == null) {
                showStream = false;
            } else {
                cacheStatus = audioCacheService.getState(url);
                showStream = true;
                // Stream is hidden while the item is streaming, downloading, downloaded, playing
                // or paused.
                if (cacheStatus == CacheStatus.STREAMING
                        || cacheStatus == CacheStatus.DOWNLOADING
                        || cacheStatus == CacheStatus.DOWNLOADED
                        || cacheStatus == CacheStatus.PLAYING
                        || cacheStatus == CacheStatus.PAUSED) {
                    showStream = false;
                }
            }
            if (showStream) {
                addMenuItem(menu, ITEM_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // The file is not downloadable or has been downloaded,  so show the play item
            if (audioService == null) {
                // isPlayingCurrentTrack returns false when audioService is null, so in this branch
                // the play item is always added.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Don't add it
                } else {
                    addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Don't add it
                } else {
                    addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind menu
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete currently cached files
        if (audioCacheService.isDownloaded(getCurrentUrl())) {
            addMenuItem(menu, ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields, so updateMenuItems and updateGoToCurrentTrackItem can
        // change their visibility without the menu object.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem itemToHide = menu.findItem(R.id.share);
            if (itemToHide != null) {
                itemToHide.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemToHide != null) {
                    itemToHide.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemToHide.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * This hook is called whenever an item in the options menu is selected.
     *
     * @param item The selected menu item.
     * @return True to consume event,  false to propagate to other events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.delete:
                // Delete the file if downloaded
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                // Download the file if not already in the cache
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false); // No autoplay
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel downloading the file
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.rewind:
                // Seek to zero
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // Set saved progress position
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    // Update seekbar if playing
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stop playing the currently loaded audio
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Show the current track
                int resultId = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        resultId = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, resultId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                // Show the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Show the share dialog
                String message = "";
                // The activity title is the fallback message when no playlist is loaded. With a
                // playlist but no item at currentIndex, the message stays empty.
                final String titleFree = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        final String title = audioItem.title;
                        final String description = audioItem.artist;
                        final String descriptionOrArtist = audioItem.artist;
                        final String pubDate = audioItem.date;
                        boolean hasDescription = description != null && description.length() > 0;
                        boolean hasArtist = descriptionOrArtist != null && descriptionOrArtist.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // The message is the title, then optional details in parentheses with a
                        // date formatted as an abbreviated date, then a space and the item's URI.
                        // A date that can't be parsed is left out.
                        message = title;
                        if (hasDescription || hasArtist || hasPubDate) {
                            message += " (";
                            if (hasDescription) {
                                message += description;
                                if (hasArtist) {
                                    message += ", " + descriptionOrArtist;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                message += descriptionOrArtist;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            message += ")";
                        }
                        message += " ";
                        message += audioItem.uri; // URL
                    }
                } else {
                    message = titleFree;
                }
                // A plain-text ACTION_SEND lets the system offer the apps that can share text, and
                // the message is wrapped by the listening_to format.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                message = getString(R.string.listening_to, message);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new track
            // index. The playlist is refreshed only when the manager has one.
            setIntent(intent);
            Playlist newPlaylist = Podcast30882_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int currentTrackIndex = intent.getIntExtra("TRACK_INDEX",
                    -1);
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is shown when the service holds this playlist and the playlist's current
        // index is set and differs from the shown one.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean playingThis = playlist.isSamePlaylist(currentPlaylist);
                final int currentPlaylistIndex = playlist.getCurrentIndex();
                final boolean makeVisible = playingThis && currentPlaylistIndex != -1
                        && currentPlaylistIndex != currentIndex;
                goToCurrentTrackItem.setVisible(makeVisible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Without downloadEnabled, a bound cache service and a playlist, all three
        // download-related items are hidden. Here, unlike updateMenuItems, cancel also shows for a
        // queued download.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            boolean downloadableItem = false;
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url)) {
                downloadableItem = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadableItem && canBeDownloaded(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadableItem && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back as "Track" in onCreate.
        savedInstanceState.putInt("Track", currentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load the playlist if needed
        if (playlist == null) {
            // The playlist is loaded only once; after the first load the same playlist stays until
            // onNewIntent or a service connection replaces it.
            playlist = Podcast30882_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            // A known index (from saved state or an earlier visit) wins over the intent's
            // TRACK_INDEX.
            if (currentIndex != -1) { //Existing
                trackIndex = currentIndex;
                showTrack(trackIndex);
            } else { //New
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Get the user's choice each time we show the activity
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // ******Binding AudioService******
        if (audioServiceBound == false && audioServiceBinding == false) {
            // The audio service is only bound here, not started. It gets started later by
            // startAndBindAudioService when playback begins.
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } // Otherwise we have already bound the service

        // ******Binding AudioCacheService******
        if (cacheBound == false && cacheBinding == false) {
            // The cache service is started and then bound with BIND_IMPORTANT. When it is already
            // bound, the cache files are selected and merged again, as on a first connection.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                //Cache file
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast30882_cache.dat");
            }
        }

        // Register for AudioService events
        if (audioServiceReceiver == null) {
            // Each receiver is registered once and its field is cleared in onStop, so returning to
            // the screen registers fresh receivers without duplicates.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for FileDownloader events
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Register for AudioCacheService events
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // This has an effect only when audioService is already set; otherwise onServiceConnected
        // refreshes the seek bar when the service connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save cache
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Disconnect from audio service
        if (audioServiceBound || audioServiceBinding) {
            // unbindService is also called for a bind still in progress, and both flags are reset
            // so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        // Disconnect from cache service
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // Stop receiving events from AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop receiving events from FileDownloader
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Stop receiving events from CacheService
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Make sure we update views
        statusView = null;
        // Clearing the cached views makes setStatusText and the seek bar helpers look them up
        // again.
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        // The layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
}
