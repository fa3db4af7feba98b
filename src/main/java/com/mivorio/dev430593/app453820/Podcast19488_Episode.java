/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds the playback service (AudioService) and the cache
 * service (AudioCacheService) and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers, so the service fields are null
 * outside that window and each use checks for null first. showTrack fills the header, seek bar and
 * menus for the index held in currentIndex, and playEpisode chooses between playing from the
 * cache, streaming and starting a download. Broadcasts about playback state, position, track
 * changes, downloads and cache status update the seek bar, status text, play/pause buttons and
 * menu items, but only when they match the shown track by index or by file URI.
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

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. Most of its state lives in the service references, the bound
 * and requested flags, and currentIndex, and the lifecycle callbacks below keep these consistent.
 */
public class Podcast19488_Episode extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * uses it to build the analytics category name.
     */
    int podcastId = -1;

    private Playlist playlist;
    /**
     * Set true only after audioConnection receives a non-null service. onStop and
     * onServiceDisconnected clear it again.
     */
    private boolean serviceBound;
    /**
     * cacheConnection sets this true even when the binder yields no service, so audioCacheService
     * can still be null while this is true.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index into playlist of the episode on screen, or -1 for none. It is compared with
     * audioService.currentTrackIndex and playlist.getCurrentIndex() to decide whether service
     * events concern this screen, and it is saved under "Track" across recreation.
     */
    private int currentIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19488_activity_title);
    }

    /**
     * Static, so one value is shared by every instance of this screen. While it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items and the context menu offers
     * no download entries.
     */
    private static boolean downloadEnabled;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created while the activity is constructed, so it posts to the main thread. The DELETED
     * handler uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back with getInt("Track") and passes it to showTrack when a playlist
        // is present.
        outState.putInt("Track", currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onBackPressed() {
        // finish() runs before the superclass handler, so the screen closes even if the superclass
        // does something else on back.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean shareEnabled = true;

    /**
     * Default tint for the play/pause icons and time texts. applyToolbarColor replaces it with a
     * theme colour or a swatch colour.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Starts as STREAM. onStart overwrites it with the user's preference, and the play button and
     * context item 15 both pass it to playEpisode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Single shared instances, so updatePlayButtons can swap which one the whole buttons area uses
     * without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Adds an item only if its id is not already in the menu, so no id appears twice even when
     * several conditions lead to the same entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int text) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, text);
    }

    /**
     * The cache state wins over the default whenever it is anything but NONE. For example, a
     * DOWNLOADED file shows DOWNLOADED while it plays. NONE, or a missing cache service, gives
     * defaultState, such as PLAYING or STOPPED.
     */
    private CacheStatus resolveCacheStatus(String currentFilePath, CacheStatus defaultState) {
        CacheStatus cacheState = audioCacheService != null
                ? audioCacheService.getState(currentFilePath)
                : CacheStatus.NONE;

        if (cacheState != CacheStatus.NONE)
            return cacheState;

        return defaultState;
    }

    /**
     * Looks the view up lazily and caches it. onStop nulls seekBar, so the lookup runs again after
     * a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The service is always started with the intent so it can keep running after this screen
     * unbinds. If not yet bound, it is also bound, and the requested flag tells onStop to unbind;
     * onServiceConnected then refreshes the seek bar. If already bound, the seek bar is refreshed
     * right away.
     */
    private void startAudioService(final Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of play or pause and points a click anywhere on the buttons area at the
     * matching action: pause while playing, play otherwise. Views are looked up once and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without a cache service. Otherwise it allows a download for any state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and NONE counts as allowed.
     */
    private boolean canStartDownload(String currentFilePath) {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getState(currentFilePath);
        return state != CacheStatus.QUEUED
                && state != CacheStatus.DOWNLOADING
                && state != CacheStatus.DOWNLOADED
                && state != CacheStatus.PLAYING;
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label, so an idle episode shows
     * no status text. Every other state shows the label that CacheStatus.getLabel returns.
     */
    private void showCacheStatus(CacheStatus state) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView == null)
            return;

        // The status view is cached after the first lookup, and the method returns quietly if the
        // layout has no such view.
        if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
            statusTextView.setText("");
        } else {
            statusTextView.setText(state.getLabel(this));
        }
    }

    /**
     * Does nothing when there is no playlist or getItem gives null, and in that case currentIndex
     * keeps its old value. currentIndex is set before any view work, so getCurrentFilePath and the
     * other helpers called below already see the new track.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        currentIndex = trackIndex;
        final String title = track.title;
        final String description = track.description;
        // artist is a fixed empty string here, so the artist branch below always takes the GONE
        // path.
        final String artist = "";
        String date = "";
        // An empty or missing date leaves date empty, and the date view is then hidden further
        // down.
        if (track.date != null && track.date.length() > 0) {
            Date dateTime = DateParser.parse(track.date);
            Date now = new Date();
            // The relative time has minute resolution. A date that DateParser cannot
            // read is shown as the raw string.
            if (dateTime != null)
                date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            else
                date = track.date;
        }

        TextView headingView = (TextView)findViewById(R.id.title_text);
        if (headingView != null)
            headingView.setText(title);

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            // Builds the position label from the 1-based position and the list size. For example,
            // index 2 in a playlist of 10 formats the string with 3 and 10.
            final String curOfTot = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(curOfTot);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null)
                trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string. An empty description is shown as it
        // is.
        if (descriptionView != null)
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        // The download progress bar is hidden unless this track is downloading right now, so a bar
        // left over from the previous track does not stay on screen.
        updateStatusFor(track.uri);
        if (getCacheState(track.uri) != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // track.duration is multiplied by 1000 for the seek bar maximum, and the bar's progress
        // takes values from audioService.getPosition. For example, a duration of 1800 sets the
        // maximum to 1800000. A duration of 0 or less leaves both the total time and the maximum
        // unchanged.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(track.duration));
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }

        // Order matters: first the saved progress, then the menus, and syncWithService last, so
        // live service state overrides the stored position when the service is on this track.
        restoreProgress(track.uri);

        updateGotoItemVisibility();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
    }

    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * True whenever the service holds this playlist and sits on the shown index, whether it is
     * playing, paused or stopped. Its name does not mean audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex;
    }

    /**
     * Compares against the playlist's own current index, not the service's. After
     * onServiceConnected the playlist may be the same object the service uses.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentIndex;
    }

    private boolean isCurrentFile(String audioFilePath) {
        // A null or empty path never matches, even when getCurrentFilePath also returns an empty
        // string.
        return audioFilePath != null && audioFilePath.length() > 0 && audioFilePath.equals(getCurrentFilePath());
    }

    /**
     * Branch order matters. Cached or stream-only items play at once. Live streams and other
     * items that are not downloadable are streamed. Downloaded files play from the cache. STREAM
     * mode streams. Anything else starts a download.
     */
    private void playEpisode(PlayMode playMode) {
        // The playlist is handed to the service before any intent is sent, and playerType 2 is
        // set. AudioServiceReceiver ignores state broadcasts whose PLAYER_TYPE is not 2.
        if (playlist == null || !playlist.isValidIndex(currentIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(currentIndex);
        if (audioItem == null)
            return;

        // Local files, assets, live streams and items that cannot be downloaded are sent straight
        // to the player. This branch runs even when the cache service is not bound.
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream() || !audioItem.isDownloadable()) {
            final Intent playIntent = new Intent(
                    "com.mivorio.dev430593.app453820.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The current seek bar position becomes the start point and is also stored in the
            // cache, so a position the user dragged to while stopped is used. For example, a bar
            // at 65000 sends SEEK_TO 65000.
            int seekTo = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(audioItem.uri, seekTo);
            // Remote items get the STREAMING label and local ones get PLAYING. The label is shown
            // before the service reports back.
            showCacheStatus(audioItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // Every branch below needs the cache service, so without it the user sees an error toast
        // and nothing plays.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(audioItem.uri)) {
            final Intent playIntent = new Intent(
                    "com.mivorio.dev430593.app453820.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.uri, seekTo);
            // PLAYING is the default. STREAMING is shown only when the service is already on this
            // same file and reports that it is streaming.
            CacheStatus defaultState = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
            showCacheStatus(defaultState);
            startAudioService(playIntent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            final Intent playIntent = new Intent(
                    "com.mivorio.dev430593.app453820.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.uri, seekTo);
            // The opposite default to the branch above: STREAMING unless the service is already on
            // this file and reports that it plays from the cache.
            CacheStatus defaultState = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
            showCacheStatus(defaultState);
            startAudioService(playIntent);
            return;
        }

        // Used in any mode other than STREAM when the file is not downloaded. It starts a download
        // with the second argument true. Nothing happens if canStartDownload refuses, for example
        // when the file is already queued, or if the URI is empty.
        if (canStartDownload(audioItem.uri)) {
            String filePath = audioItem.uri;
            if (filePath != null && filePath.length() > 0) {
                if (!StorageUtils.isExternalStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                } else {
                    // The progress is saved first so that playback after the download can start
                    // from the bar's position.
                    audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                    if (!audioCacheService.download(filePath, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void pausePlayback() {
        // Ignores the request unless the service holds this playlist and is on the shown index, so
        // pausing from this screen never affects another track.
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != currentIndex)
            return;

        // The cache state is marked PAUSED before the PAUSE intent is sent, so the stored state
        // already reads PAUSED when the service's state broadcast arrives.
        if (audioCacheService != null)
            audioCacheService.setState(getCurrentFilePath(), CacheStatus.PAUSED);

        final Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Puts the bar back to the start and shows "0:00". This is used when playback stops or a
     * broadcast concerns another track.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setStatusText(String text) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(text);
    }

    private void updateGotoItemVisibility() {
        if (gotoTrackItem == null)
            return;

        boolean visible = gotoTrackItem.isVisible();

        // The item should show only when the service holds this playlist and the playlist's
        // current index differs from the shown one, that is, when the screen shows a track other
        // than the one being played.
        final boolean sameAsCurrentTrack = audioService != null && currentIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
        boolean shouldBeVisible = sameAsCurrentTrack;

        // The options menu is invalidated only when visibility actually changes, which avoids
        // rebuilding the menu on every call.
        if (visible != shouldBeVisible) {
            gotoTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current playback state to the controls. The STATE_CHANGED branch of
     * AudioServiceReceiver does the same mapping, so the two should be changed together.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        // When the service is elsewhere, the controls show play and no blinking.
        if (!isCurrentTrackPlaying()) {
            updatePlayButtons(false);
            stopBlink();
            return;
        }

        updatePlayButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        // Playing refreshes the bar and the cache label. Paused blinks the time. Stopped resets
        // the bar. Preparing shows "buffering" only for a downloadable item that is not yet
        // downloaded.
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null)
                return;
            AudioItem audioItem = playlist.getItem(currentIndex);
            if (audioItem == null || !audioItem.isDownloadable() || (audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri)))
                return;
            setStatusText(getString(R.string.buffering));
        }
    }

    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for QUEUED and DOWNLOADING. onPrepareOptionsMenu and the context menu use it to offer
     * cancel.
     */
    private boolean isQueuedOrDownloading(String currentFilePath) {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getState(currentFilePath);
        return state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
    }

    /**
     * True for DOWNLOADING only. updateMenuItems uses it for the cancel item's visibility.
     */
    private boolean isDownloading(String currentFilePath) {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getState(currentFilePath);
        return state == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns an empty string when there is no playlist or no item at currentIndex. The receivers
     * reject empty URIs, so nothing matches in that case.
     */
    private String getCurrentFilePath() {
        String filePath = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentIndex);
            if (audioItem != null)
                filePath = audioItem.uri;
        }
        return filePath;
    }

    /**
     * Reports NONE when the cache service is not bound, the same fallback resolveCacheStatus uses.
     */
    private CacheStatus getCacheState(String filePath) {
        return audioCacheService != null
                ? audioCacheService.getState(filePath)
                : CacheStatus.NONE;
    }

    /**
     * Makes the time visible after stopping the blinker, so the text is not left hidden halfway
     * through a blink. It acts only once timeCurrentView has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Next visibility the blink tick applies. Each tick flips it, so the time alternates between
     * shown and hidden.
     */
    private boolean blinkVisible;
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Updates the bar once a second while playing. Paused still gets one update per run, but only
     * Playing posts the next run, so the loop ends by itself on pause or stop. Positions are
     * applied only when the service is on the shown track.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                return;
            boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
            if (isCurrentFile) {
                int seekPos = audioService.getPosition();
                // A position of 0 or less shows "0:00" instead of formatting the value.
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Always looks up the seek bar again. When the service is prepared and on this track, the bar
     * uses the service's duration and position. Otherwise it uses the progress saved in the cache
     * for the shown item.
     */
    private void updateSeekBar() {
        int seekPos;
        int totalTime;
        final String curTime;
        final String totalTimeText;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean servicePlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
            if (audioService.isPrepared() && servicePlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    curTime = TimeFormatter.formatTime(seekPos);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }
                setCurrentTime(curTime);
                totalTime = audioService.getDuration();
                totalTimeText = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
                setTotalTime(totalTimeText);
                // Starts the one-second refresh loop only while playing. A paused service gets
                // this single update.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
                if (audioCacheService != null && item != null) {
                    seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        // The maximum is only ever widened, so a saved position fits before the
                        // duration is known. For example, a maximum of 0 and a saved 45000 become
                        // maximum 45000 with progress 45000.
                        seekBar.setMax(Math.max(seekBar.getMax(), seekPos));
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every call. It reacts only to user drags. It
            // seeks the service only when the service is on this track, and always stores the
            // position so a later playEpisode starts from it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null)
                        return;
                    boolean servicePlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
                    if (servicePlayingCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFilePath(), progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Set the correct state of the play/pause button
            updatePlayButtons(audioService.isPlaying() && servicePlayingCurrentTrack);
        }
    }

    /**
     * These are set as soon as a bind is requested, before the connection arrives, so onStop knows
     * to unbind even if onServiceConnected never ran.
     */
    private boolean cacheServiceStartRequested;
    private boolean serviceStartRequested;
    private int toolbarColor;

    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from before the stop is reused. Otherwise the manager's current playlist
        // is taken.
        if (playlist == null)
            playlist = Podcast19488_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            final Intent intent = getIntent();
            final int index;
            // An index kept from before the stop wins over the TRACK_INDEX extra, so returning to
            // the screen keeps the episode the user last saw.
            if (currentIndex != -1) {
                index = currentIndex;
                showTrack(index);
            } else if(intent != null) {
                index = intent.getIntExtra("TRACK_INDEX", -1);
                if (index != -1)
                    showTrack(index);
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with a START intent and not started, so binding
        // alone keeps it alive while this screen is visible.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev430593.app453820.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT. If it is already
        // bound, its cache files are reloaded directly, because no new connection callback will
        // come.
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev430593.app453820.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(playIntent);
            bindService(playIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                // The shared cache file is set as current and the podcast-specific file is merged
                // in. cacheConnection runs the same two calls in the same order.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast19488_cache.dat");
            }
        }

        // Each receiver is created and registered only if onStop has cleared it. This relies on
        // onCreate having set localBroadcastManager.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }

        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }

        // Refreshes the bar from whatever is bound now. Both service references may still be null,
        // and their connection callbacks refresh again later.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache while audioCacheService is still set, because it is nulled a few lines
        // below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds when either flag is set, covering a bind that was requested but not yet
        // connected. Both flags and the reference are then cleared so onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStartRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, and takes the manager's
     * current playlist if there is one. A missing or -1 TRACK_INDEX keeps the track already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast19488_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Playback service connection. It decides which playlist the screen and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            // When serviceReference yields no service, serviceBound is left false and the screen keeps
            // running without playback state.
            audioService = (AudioService) ((ServiceBinder)ibinder).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;
            updateSeekBar();

            if (playlist != null) {
                // We have a given playlist

                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist is adopted when it matches, so indexes and current item
                // line up. A different playlist is replaced only when the service is idle, and an
                // empty or missing service playlist is always replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has the same playlist - update playlist to use the service playlist
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            // Service is busy with another playlist - leave it alone
                        } else {
                            // Service is idle - hand it our playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so that the go-to-track and download items reflect the
                // now-bound service.
                supportInvalidateOptionsMenu();

                // Blinking starts here only when the service is paused on exactly the item this
                // screen shows, matched by index and by isSameAs.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(serviceItem))
                        startBlink();
                }

            } else {
                // With no playlist of its own, the screen takes the service's playlist only if the
                // player type is 2 and this class matches the playlist's className exactly or
                // contains its classNameFragment. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String className = getClass().getName();
                    final String classNameSuffix = servicePlaylist.classNameFragment;
                    if (!className.equals(servicePlaylist.className) && !className.contains(classNameSuffix))
                        return;

                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing serviceBound lets a later startAudioService bind again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Cache service connection. It loads the cache files, then shows the stored status, progress
     * and menu state for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)ibinder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast19488_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // The stored progress is restored only when the service is not on this
                        // track, so a live playback position on the bar is not overwritten.
                        boolean servicePlayingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
                        if (!servicePlayingCurrentTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The progress bar is looked up once and then cached.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a cache service, so the status line keeps its previous text.
     */
    private void updateStatusFor(String currentFilePath) {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getState(currentFilePath));
    }

    /**
     * A saved progress of 0 or less resets the bar to 0.
     */
    private void restoreProgress(String filePath) {
        if (audioCacheService == null)
            return;

        int progress = audioCacheService.getProgress(filePath);
        if (progress <= 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            return;
        }

        if (getSeekBar() != null) {
            seekBar.setMax(Math.max(seekBar.getMax(), progress));
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    /**
     * This shows the download and cancel items for a downloadable file that is not yet
     * downloaded, and the delete item once it is downloaded. The options menu is invalidated only
     * when a visibility changes. With no cache
     * service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem track = playlist.getItem(currentIndex);
            // A track counts as downloadable here only if it is marked downloadable and its file
            // is not already in the cache. download and cancel both depend on this.
            boolean canDownloadFile = track != null && track.isDownloadable () && !audioCacheService.isDownloaded(filePath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownloadFile && canStartDownload(filePath);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownloadFile && isDownloading(filePath);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = track != null && track.isDownloadable() && audioCacheService.isDownloaded(filePath);
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // One invalidation covers all three items, however many of them changed.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads an ad into the same container onCreate already uses.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19488_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // it has in its own layout. If inflation returns null, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Play, pause and the whole buttons area each open the context menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, Podcast19488.class.getName());

        if (savedInstanceState != null) {
            // onSaveInstanceState always writes "Track", so this reads the index the screen showed
            // before. A saved -1 skips showTrack.
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1)
                showTrack(currentIndex);
        }

        // With a playlist but no index yet, the TRACK_INDEX extra chooses the track, and the
        // playlist is refreshed from the manager first.
        if (playlist != null && currentIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19488_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * -1 takes the text colour of the toolbar_theme attribute and keeps the previous iconColor if
     * that attribute resolves to 0. Any other value is used directly as the colour. The result
     * tints the play and pause icons and sets the colour of the time, status, track and date
     * texts.
     */
    private void applyToolbarColor(int index) {
        if (index == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = index;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(iconColor);

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(iconColor);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(iconColor);

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(iconColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(iconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no swatch title colour, so the controls and header backgrounds are left
        // unchanged. The body colour is applied either way, and a body colour of -1 falls back to
        // the theme.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            int bkColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(bkColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(bkColor);
        }
        applyToolbarColor(bodyTextColor);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays in the user's default mode, then logs a Play event.
            playEpisode(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19488");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // pausePlayback itself checks that the service is on this track.
            pausePlayback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references are what updateMenuItems, updateGotoItemVisibility and
        // onPrepareOptionsMenu change later. They stay null until the menu is created.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared, which supportInvalidateOptionsMenu triggers.
        // Go-to shows when the service holds this playlist and the playlist's current index is set
        // and differs from the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && playlistIndex != -1 && playlistIndex != currentIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Visibility is decided again here from downloadEnabled and the cache state. Cancel uses
        // isQueuedOrDownloading, so a queued download can be cancelled from this menu.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem track = playlist.getItem(currentIndex);
            boolean canDownloadFile = track != null && track.isDownloadable() && !audioCacheService.isDownloaded(filePath);
            if (downloadItem != null)
                downloadItem.setVisible(canDownloadFile && canStartDownload(filePath));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownloadFile && isQueuedOrDownloading(filePath));
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isDownloaded(filePath));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only preferences and share set intent and break out of the switch to startActivity.
        // Every other case returns on its own.
        Intent intent;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.delete:
                // Delete and download call the bound cache service directly. Without it, they send
                // the matching action intent to AudioCacheService with the file URI. Cancel has no
                // such fallback and does nothing while unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        // Jumps to the playlist's current track. When there is no current track or
                        // no playlist, the user gets a toast explaining which.
                        showTrack(playlistIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Acts only when the service holds this playlist. The stored progress is cleared
                // for the playlist's current item, and the on-screen bar is reset only when that
                // item is the one shown.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // If there is no playlist, the activity title is shared. If the item is missing,
                // listeningTo becomes an empty string.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Details go in parentheses after the title. For example, title "Ep 5",
                        // artist "Ann", no album and a date DateParser can read gives "Ep 5 (Ann,
                        // " plus the formatted date plus ")", followed by a space and the URI.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum)
                                    details = details + ", " + album;
                                if (hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if (dateTime != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if (dateTime != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date dateTime = DateParser.parse(date);
                                if (dateTime != null)
                                    details = details + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    listeningTo = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            }
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    // Stop is sent only when the service holds this playlist, so another screen's
                    // playback is not stopped.
                    startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Entries use fixed ids 11 to 19, which onContextItemSelected switches on. Items that cannot
     * be downloaded, or are already downloaded, get play, pause and stop. Others get download,
     * cancel and stream choices. Rewind and delete are added last in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu shows only its header title.
        if (audioCacheService == null || playlist == null)
            return;

        AudioItem track = playlist.getItem(currentIndex);
        if (track == null || !track.isDownloadable() || audioCacheService.isDownloaded(getCurrentFilePath())) {
            if (audioService == null) {
                // With no audio service, isCurrentTrackPlaying is false, so this condition is true
                // and play is the only entry added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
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
        } else {
            if (downloadEnabled && canStartDownload(getCurrentFilePath())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFilePath())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheStatus cacheState = audioCacheService != null ? audioCacheService.getState(getCurrentFilePath()) : CacheStatus.NONE;
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = cacheState != CacheStatus.STREAMING && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING && cacheState != CacheStatus.PAUSED;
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

        // Rewind is offered only once the bar has moved off zero.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        if (audioCacheService.isDownloaded(getCurrentFilePath())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that break out of the switch (11 with an item, 14 and 15) fall through to the Play
        // analytics event. The others return without logging.
        Intent intent;

        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        // Each use gets a fresh request code, so the PendingIntent for this track
                        // is not matched to an earlier one. The cache service uses it to start
                        // playback when the download finishes.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent =Podcast19488.createPlayPendingIntent(this, playlist, currentIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With no bound service, the same request is sent as a DOWNLOAD intent
                            // with AUTOPLAY set to true and the play intent attached.
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case 14:
                // Forces streaming whatever the default mode is. Item 15 uses the default mode
                // instead.
                playEpisode(PlayMode.STREAM);
                break;
            case 15:
                playEpisode(playMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // The delete intent is built every time but sent only when the cache service is
                // not bound.
                final Intent deleteIntent =
                        new Intent(
                                "com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFilePath());
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19488");

        return true;
    }

    /**
     * Receives playback broadcasts from AudioService. State changes are applied only when they are
     * for player type 2 and for the item this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // The broadcast counts only when its item is the playlist's current item and that
                // index is the shown one. Anything else resets the controls to the idle look.
                if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != currentIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                    return;
                }
                // newState has to be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for any other string or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                updatePlayButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheStatus.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                    showCacheStatus(CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheStatus.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist == null)
                        return;
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item == null || !item.isDownloadable() || (audioCacheService != null && audioCacheService.isDownloaded(item.uri)))
                        return;
                    setStatusText(getString(R.string.buffering));
                    return;
                } else {
                    return;
                }

                // Only Playing reaches this check, because Preparing and the unknown case return
                // above and Paused and Stopped do not match. So the go-to item is refreshed only
                // once playback starts.
                if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                    updateGotoItemVisibility();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                final String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Positions for other files are ignored. A matching position moves the bar and is
                // also stored in the cache so it survives a restart.
                if (isCurrentFile(filePath)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(filePath, seekPos);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index gives -1, which differs from any shown index. showTrack then
                // finds no item for it and changes nothing.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service is on this
                // playlist and that track differs from the one shown.
                if (isServicePlayingPlaylist() && trackIndex != currentIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService == null)
                    return;
                showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error broadcasts. Each one is dropped unless its
     * FROM_URI equals the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                // An unknown total (0 or less) shows only the byte count and leaves the progress
                // bar as it is.
                if (totalBytes > 0) {
                    setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both values go through toProgressValue to fit the bar's int range. The bar hides
                    // once progress reaches the total.
                    int progressBytesScaled = TimeFormatter.toProgressValue(progressBytes);
                    int totalBytesScaled = TimeFormatter.toProgressValue(totalBytes);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalBytesScaled);
                        downloadProgress.setProgress(progressBytesScaled);
                        // For example, scaled values of 5 and 10 show the bar at half. When both
                        // are equal, the bar hides.
                        downloadProgress.setVisibility(progressBytesScaled < totalBytesScaled ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                showCacheStatus(CacheStatus.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                // A non-empty ERROR_MESSAGE is shown inside the error_message string. Without one,
                // the generic ERROR label is shown.
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    setStatusText(context.getString(R.string.error_message, message));
                else
                    showCacheStatus(CacheStatus.ERROR);
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Receives cache service broadcasts. Apart from LOADED, each one is acted on only when its URI
     * matches the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache file has been loaded, refresh the menu
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two cache files this screen loads in onStart and cacheConnection
                // trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19488_cache.dat")))
                    updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar hides, the
                // menu switches to delete, and the status reads DOWNLOADED.
                hideDownloadProgress();
                updateMenuItems();
                showCacheStatus(CacheStatus.DOWNLOADED);
                if (audioCacheService != null && playlist != null) {
                    // When the service is on this track, its current position is stored with the
                    // DOWNLOADED state; otherwise -1 is used, and then only the state is set.
                    int seekPos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                    if (seekPos != -1)
                        audioCacheService.setProgressWithState(fromUri, seekPos, CacheStatus.DOWNLOADED);
                    else
                        audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
                }
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                setStatusText(context.getString(R.string.status_deleted));
                // "Deleted" stays on screen for 4500 ms. After that the status shows the live
                // playback state, or the file's cache state, and the menu is refreshed.
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheStatus.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheStatus(CacheStatus.PAUSED);
                                else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getState(getCurrentFilePath()));
                            } else if (audioCacheService != null) {
                                showCacheStatus(audioCacheService.getState(getCurrentFilePath()));
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }
                // The toast appears at once, independent of the delayed status update.
                Toast.makeText(Podcast19488_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                showCacheStatus(CacheStatus.CANCELLED);
                updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFilePath()))
                    return;
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                // Same message rule as the downloader's ERROR broadcast, but the progress bar is
                // left alone.
                if (message != null && message.length() > 0)
                    setStatusText(context.getString(R.string.error_message, message));
                else
                    showCacheStatus(CacheStatus.ERROR);
                updateMenuItems();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (filePath == null || filePath.length() <= 0 || !filePath.equals(getCurrentFilePath()))
                    return;
                // A missing STATUS extra is ignored. Otherwise it has to be the exact name of a
                // CacheStatus constant, because valueOf throws for any other string.
                String cacheState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                if (cacheState != null) {
                    CacheStatus state = CacheStatus.valueOf(cacheState);
                    showCacheStatus(state);
                    updateMenuItems();
                }
            }
        }
    }
}
