/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. The activity binds to an audio playback service and an
 * audio cache service in onStart and unbinds from both in onStop. The service connections, three
 * local broadcast receivers and the menu handlers all redraw the screen through becomeCurrent,
 * refreshPlaybackUi, syncPlaybackState and refreshMenuItems, which read the shared fields
 * playlist, trackIndex, audioService and cacheService. Playback is requested with intents to the
 * audio service tagged with player type 2, and the cache service keeps each episode URI's download
 * state and saved position. While the track plays, a runnable moves the seek bar once a second,
 * and while it is paused a blink controller flashes the elapsed time.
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

public class Podcast18260_Episode extends MivorioActivity {

    // context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Static, so every instance shares one checker; isParentReachable is its only use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set just before bindService is called for the audio service. audioBound is set only once
     * onServiceConnected gets a live service, and onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private ServiceConnection audioConnection;
    /**
     * The play and pause buttons are looked up lazily and reused. updatePlayControls keeps exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the controls and the
     * episode header.
     */
    private int swatchColor;
    /**
     * Tint for the buttons and the time, status, track and date texts. applyToolbarColor(-1)
     * replaces it with the toolbar theme's text colour and keeps this initial value only when no
     * toolbar theme attribute resolves.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * cacheStarted is set when the cache service is started and a bind is requested. cacheBound is
     * set when the connection arrives. onStop clears both after unbinding, so the next onStart
     * binds again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private ServiceConnection cacheConnection;

    /**
     * The playlist this screen shows. It may be replaced by the audio service's own instance when
     * both describe the same playlist, so the two share one current index.
     */
    private Playlist playlist;
    /**
     * Default play mode used by the play button and the context menu's play entry. onStart reloads
     * it from the preferences every time.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Live reference to the bound playback service, or null while unbound. Every use must check it
     * or follow a check that implies it, such as isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * Index of the shown episode in playlist, or -1 before any episode has been shown. It is saved
     * under "Track" in onSaveInstanceState and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * -1 until onCreate looks up this activity's index. It is used to build the analytics category
     * in becomeCurrent.
     */
    int podcastId = -1;
    /**
     * Static flag shared by all instances. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu adds no download entries.
     */
    private static boolean downloadEnabled;
    private AudioCacheService cacheService;
    /**
     * Options menu items cached by onCreateOptionsMenu. They stay null until the menu exists, so
     * every reader checks for null first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity on the main thread. The DELETED handler uses it to restore the
     * status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor because it refers to the instance fields. It reposts itself on the
     * seek bar every 1000 ms while the service is playing.
     */
    private Runnable progressUpdater;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Visibility to apply on the next blink tick. It flips on each run.
     */
    private boolean blinkVisible;
    /**
     * Each run shows or hides the elapsed-time label and flips blinkVisible, so repeated runs make
     * the label flash. The run is skipped until the label has been looked up. stopBlink stops the
     * controller and forces the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public Podcast18260_Episode() {
        // Moves the seek bar and elapsed time from the service's position. It does this only while
        // the service is playing or paused.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // The bar is only touched when the service plays this playlist at this index,
                    // so another episode's position never shows here.
                    boolean isCurrent = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
                    if (isCurrent) {
                        int position = audioService.getPosition();
                        // A position of zero or less is shown as 0:00 with the bar at its start.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Reposting only while playing means a pause lets the loop end after its
                    // current run. refreshPlaybackUi starts it again on the next Playing state.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

        // Connection to the playback service. It reconciles this screen's playlist with the one
        // the service already holds.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // When the binder's reference yields null, the connection is ignored and
                // audioBound stays false.
                audioService = (AudioService) binder.serviceReference.get();
                if (audioService == null)
                    return;

                audioBound = true;

                // update the UI
                refreshPlaybackUi();

                // if we have a playlist and the service doesn't have one, set ours
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 tags the playlist as this screen's. AudioServiceReceiver
                        // ignores state broadcasts from other player types, and the else branch
                        // below adopts only type-2 playlists.
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of the same playlist
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // otherwise use our playlist, unless the service is busy with its own
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the go-to-current-track item reflects the reconciled
                    // playlist.
                    supportInvalidateOptionsMenu();

                    // if the service is paused on this track, blink the current time
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen adopts the service's playlist when
                    // its player type is 2 and the stored class name equals this class's name or
                    // contains the stored fragment. It then shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int playerType = audioService.getPlayerType();
                        if (playerType == 2) {
                            String className = Podcast18260_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                becomeCurrent(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes every later check treat the service as unbound
                // until a new connection arrives.
                audioBound = false;
                audioService = null;
            }
        };

        // Connection to the cache service. Once bound, it loads the cache files and draws this
        // episode's download status and saved position.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceReference.get();
                // Set even when the reference is null, so onStop still unbinds this connection.
                cacheBound = true;

                if (cacheService != null) {
                    // Loads the shared cache file and merges this podcast's file into it. The
                    // LOADED broadcast for either name makes the receiver refresh the menu items
                    // again.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast18260_cache.dat");
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshStatusFor(item.uri);
                            // When this episode is the one the service is playing, the seek bar
                            // follows the live position, so the saved progress is not applied over
                            // it.
                            boolean isCurrent = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!isCurrent) {
                                updateProgressFor(item.uri);
                            }
                        }
                        refreshMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };

    }

    /**
     * Skips an id already in the menu, so a repeated call for the same action leaves one entry.
     * All entries use group 0 and order 0.
     */
    private static void addContextItem(ContextMenu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * Shows the cache service's state for the URI in the status line. It does nothing while the
     * cache service is unbound.
     */
    private void refreshStatusFor(String fileName) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getState(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * Shows the saved playback position for the URI. The maximum is raised first so the progress
     * is not clamped. For example, a bar with maximum 100 and saved progress 250 gets maximum 250,
     * then progress 250. A zero saved position resets the bar and shows 0:00.
     */
    private void updateProgressFor(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * False while the cache service is unbound. Unlike isQueuedOrDownloading, a QUEUED file does
     * not count.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus state = cacheService.getState(fileName);
        return state == CacheStatus.DOWNLOADING;
    }

    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
     * STREAMING, PAUSED, CANCELLED or ERROR. It is false while the cache service is unbound.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus state = cacheService.getState(fileName);
        return state != CacheStatus.QUEUED
                && state != CacheStatus.DOWNLOADING
                && state != CacheStatus.DOWNLOADED
                && state != CacheStatus.PLAYING;
    }

    /**
     * Decides whether a cancel-download entry is offered in the options and context menus.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus state = cacheService.getState(fileName);
        return state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's index.
     * updateGotoVisibility uses it.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns the shown episode's URI, which also keys every cache-service call. It returns an
     * empty string without a playlist or item, and the broadcast handlers never match that value
     * because they reject empty paths.
     */
    private String getCurrentFileName() {
        String currentFileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return currentFileName;
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileName) {
        if (cacheService != null) {
            return cacheService.getState(fileName);
        }

        return CacheStatus.NONE;
    }

    /**
     * Redraws the whole screen for the episode at the index and makes it the shown one. An index
     * with no item returns before trackIndex changes, so the screen keeps its previous episode.
     * After the texts it refreshes status, progress, menus and playback controls, and then logs an
     * analytics event.
     */
    private void becomeCurrent(int index) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A parsable date becomes a span relative to now, at minute resolution with abbreviated
        // units and month. A date the parser rejects is shown as the raw string. An empty or null
        // date hides the date line.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackCountText = (TextView) findViewById(R.id.track_text);
        // The count uses a one-based position. For example, index 4 in a 10-item playlist passes 5
        // and 10 to the x_of_y string.
        boolean showTrackCount = trackIndex != -1
                && playlist != null;
        if (showTrackCount) {
            @SuppressWarnings("ConstantConditions") String trackCountString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackCountText != null) {
                trackCountText.setText(trackCountString);
                trackCountText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackCountText != null) {
            trackCountText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only null falls back to the placeholder text. An empty description is shown as
            // empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionText.setText(description);
        }

        TextView artistNamesHeading = (TextView) findViewById(R.id.artist_heading);
        View artistNamesLine = findViewById(R.id.artist_line);
        TextView artistNamesText = (TextView) findViewById(R.id.artist_text);
        String artistNames = "";
        if (artistNames.length() > 0) {
            if (artistNamesHeading != null) {
                artistNamesHeading.setVisibility(View.VISIBLE);
            }
            if (artistNamesLine != null) {
                artistNamesLine.setVisibility(View.VISIBLE);
            }
            if (artistNamesText != null) {
                artistNamesText.setText(artistNames);
                artistNamesText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistNamesHeading != null) {
                artistNamesHeading.setVisibility(View.GONE);
            }
            if (artistNamesLine != null) {
                artistNamesLine.setVisibility(View.GONE);
            }
            if (artistNamesText != null) {
                artistNamesText.setVisibility(View.GONE);
            }
        }

        refreshStatusFor(item.uri);

        // if this track isn't downloading, remove progress bar
        CacheStatus status = getCacheStatus(item.uri);
        if (status != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The seek bar's maximum is 1000 times item.duration, so a duration of 1800 gives 1800000.
        // With no duration, the previous maximum and total time stay.
        if (item.duration > 0) {
            // update total duration display
            String duration = TimeFormatter.formatDuration(item.duration);
            setTotalTime(duration);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Runs after the maximum is set, so the saved position is placed on the new scale.
        updateProgressFor(item.uri);

        // update menu
        updateGotoVisibility();
        refreshMenuItems();

        // Runs last, so the controls reflect the service's state after the texts and menus are
        // drawn.
        syncPlaybackState();

        // add analytics
        getActivityTitleForAnalytics();
        // The category names this podcast by the app name looked up from podcastId, and the label
        // is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Looks up the status view lazily because onStop clears statusView, so it is found again after
     * a restart.
     */
    private void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track is playing.
     * isPlayingCurrent also requires the service to be on the shown index.
     */
    private boolean isPlaylistActive() {
        boolean isSame = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isSame;
    }

    private boolean isPlayingCurrent() {
        boolean isSame = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;

        return isSame;
    }

    /**
     * Null and empty names never match, so a broadcast without a path cannot be taken for this
     * episode.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state and invalidates
     * the menu only when one of them changed. The invalidation reruns onPrepareOptionsMenu, which
     * applies its own rules, including downloadEnabled, to the same items.
     */
    private void refreshMenuItems() {
        boolean needInvalidate = false;
        if (cacheService != null && playlist != null) {
            String name = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means the item allows download and the cache does not already hold the
            // file.
            boolean canBeDownloaded = item != null && item.isDownloadable() && !cacheService.isDownloaded(name);

            if (downloadItem != null) {
                boolean mustShowDownload = canBeDownloaded && canDownload(name);
                if (downloadItem.isVisible() != mustShowDownload) {
                    downloadItem.setVisible(mustShowDownload);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean mustShowCancel = canBeDownloaded && isDownloading(name);
                if (cancelDownloadItem.isVisible() != mustShowCancel) {
                    cancelDownloadItem.setVisible(mustShowCancel);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean mustShowDelete = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileName());
                if (deleteItem.isVisible() != mustShowDelete) {
                    deleteItem.setVisible(mustShowDelete);
                    needInvalidate = true;
                }
            }
        }
        else {
            // Without a cache service or playlist, none of the three cache actions can work, so
            // all are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Finds the seek bar lazily. onStop clears the field, so it is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts the bar at its start and shows 0:00. The bar's maximum is left unchanged.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looked up lazily like the other views. Hiding uses GONE, so the bar takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true after the switch. Unknown ids go to the superclass.
        int itemId = item.getItemId();
        switch (itemId) {
            // handle item selection
            case R.id.stop: {
                // Stop is sent only when the service holds this playlist, so another screen's
                // playback is not stopped from here.
                boolean isCurrent = isPlaylistActive();
                if (isCurrent) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            case R.id.rewind: {
                boolean isCurrent = isPlaylistActive();
                if (isCurrent) {
                    // Rewind resets the service and the saved position of the playlist's current
                    // item, not of the shown one. The seek bar is reset only when the shown
                    // episode is the one playing.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case R.id.download: {
                // A bound cache service is called directly. Otherwise an intent starts the cache
                // service with the URI and autoplay off, so the download proceeds without a
                // binding.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            case R.id.cancel_download: {
                // Cancelling needs the bound service, and does nothing while it is unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                break;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileName());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                // Jumps to the playlist's current track. A toast explains when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        becomeCurrent(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            }

            case R.id.share: {
                // The activity title is shared when there is no playlist.
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String text = episodeItem.title;
                        String author = episodeItem.artist;
                        String album = episodeItem.album;
                        String pubDate = episodeItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // The text is built as the title, then the author, album and parsed date
                        // in parentheses, then the URI. For example, a title T with author A and
                        // album B gives T (A, B, date) and then the URI. Without author, album or
                        // date, only the title and URI remain. A date the parser rejects is left
                        // out of the parentheses.
                        if (hasAuthor || hasAlbum || hasPubDate) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                text += album;
                                if (hasPubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    text += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += episodeItem.uri;
                        shareText = text;
                    }
                    // With a playlist but no item at trackIndex, shareText stays empty and an
                    // empty text is shared.
                    title = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is wrapped in the listening_to string and offered to any app that
                // accepts plain-text ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                break;
            }

            case R.id.preferences: {
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item appears only when the service holds this playlist, it has a current
        // track, and that track is not the shown one. For example, it appears while index 3 plays
        // and index 5 is shown.
        if (gotoItem != null) {
            boolean mustShowMenu = false;
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                mustShowMenu = isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex;
            }
            gotoItem.setVisible(mustShowMenu);
        }

        // Download shows when the item can be downloaded, is not cached and canDownload allows it.
        // Cancel shows while the file is queued or downloading. Delete shows once the file is
        // cached.
        if (Podcast18260_Episode.downloadEnabled && cacheService != null && playlist != null) {
            boolean mustShowDownload = false;
            String name = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                boolean isDownloaded = cacheService.isDownloaded(name);
                if (!isDownloaded) {
                    mustShowDownload = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(mustShowDownload && canDownload(name));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(mustShowDownload && isQueuedOrDownloading(name));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileName()));
            }
        }
        else {
            // Without the download flag, a cache service or a playlist, the three cache items are
            // hidden.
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
    public boolean onContextItemSelected(MenuItem item) {
        // Play uses the default mode from the preferences, while the stream entry always streams.
        // Each handled id returns true.
        switch (item.getItemId()) {
            case CONTEXT_PLAY: {
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18260");
                return true;
            }

            case CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem == null) {
                        return true;
                    }

                    // A new request code for each pending intent keeps one pending play intent
                    // from replacing another that shares the same intent data.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast18260.buildPendingPlayIntent(this, playlist, trackIndex, episodeItem.title, requestCode);

                    // Starts a download with autoplay. The pending intent plays this playlist at
                    // trackIndex once the download finishes, whether the service is called
                    // directly or started by intent.
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFileName(), false, true, playIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast18260");
                }
                break;
            }

            case CONTEXT_STREAM: {
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18260");
                return true;
            }

            case CONTEXT_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                break;
            }

            case CONTEXT_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileName());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                break;
            }

            case CONTEXT_PAUSE: {
                // Pausing is sent only when the service is on this exact episode.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            }

            case CONTEXT_STOP: {
                boolean isCurrent = isPlaylistActive();
                if (isCurrent) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            // Rewind matches the options-menu rewind. It resets the service and the saved position
            // of the playlist's current item.
            case CONTEXT_REWIND: {
                boolean isCurrent = isPlaylistActive();
                if (isCurrent) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, buttons, saved track index and ad. Binding and receivers wait for
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18260_activity_title);

        // Replaces the stub with the episode controls. If inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the buttons and their container for the context menu makes a long press
        // offer the episode actions.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // remember theme for e.g. analytics
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast18260");
        }

        // if we have a saved instance
        if (savedInstanceState != null) {
            // restore state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                becomeCurrent(trackIndex);
            }
        }

        // if we have a playlist and no saved instance, read playlist and track from link
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18260_PlaylistManager.getCurrentPlaylist();
                becomeCurrent(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cached for the visibility updates in onPrepareOptionsMenu, refreshMenuItems and
        // updateGotoVisibility.
        gotoItem = menu.findItem(R.id.goto_current_track);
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
    public void onStart() {
        // Picks up the playlist and shown track, binds both services and registers the receivers.
        // onStop undoes each of these.
        super.onStart();

        // if there's a playlist waiting to be picked up and we don't have a link to it, get it
        if (playlist == null) {
            playlist = Podcast18260_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // The episode is drawn before the services bind. The connection callbacks redraw
            // status, progress and menus once the services arrive.
            if (trackIndex != -1) {
                becomeCurrent(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        becomeCurrent(index);
                    }
                }
            }
        }

        // Reloaded on every start, so a preference change takes effect when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stops a second bindService while the first connection is still
        // pending. onStop clears it and unbinds, even when the connection is still pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The START action with player type 2 is also the bind intent, so the service knows
            // which player is binding.
            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Starting before binding lets the cache service run after onStop unbinds. When still
        // bound, the cache files are merged again instead.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast18260_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it to null so the next start registers a new one.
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

        if (downloadReceiver == null)
        {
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

        if (cacheReceiver == null)
        {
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
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Does nothing until the audio service is bound. The connection callback calls it again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the cache service reference is dropped below.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinding also covers a bind still pending, so a late connection does not arrive for a
        // stopped screen.
        if (audioBound || audioBindRequested) {
            unbindService(this.audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(this.cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        // Clearing these views makes the lazy lookups find them again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always written, so onCreate's getInt("Track") reads a real index or -1.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 means none, and the backgrounds stay as they are. The toolbar colour is
        // applied either way, and -1 there falls back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeArea = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeArea != null) {
                episodeArea.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Resolves the tint colour and applies it to the play and pause icons and to the time, status,
     * track and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Uses the toolbar theme's text colour. When the theme attribute resolves to 0, the
            // previous toolbarColor is used.
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                toolbarColor = color;
            }
        }
        else {
            toolbarColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Entries are added only while the cache service and playlist exist. Otherwise only the
        // header shows.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // A downloadable, uncached item may offer download-and-play, download, cancel,
                // stream, pause and stop. A cached or non-downloadable item offers play, pause and
                // stop. All items may offer rewind and delete.
                if (item != null && item.isDownloadable()) {
                    boolean isDownloaded = cacheService.isDownloaded(getCurrentFileName());
                    if (!isDownloaded) {
                        if (Podcast18260_Episode.downloadEnabled && canDownload(getCurrentFileName())) {
                            addContextItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                            addContextItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                        }

                        if (isQueuedOrDownloading(getCurrentFileName())) {
                            addContextItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                        }

                        boolean canStream = false;
                        String currentFileName = getCurrentFileName();
                        if (cacheService != null) {
                            CacheStatus status = cacheService.getState(currentFileName);
                            // Streaming is offered only when the file is not already streaming,
                            // downloading, downloaded, playing or paused.
                            canStream = status != CacheStatus.STREAMING
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING
                                    && status != CacheStatus.PAUSED
                            ;
                        }
                        if (canStream) {
                            addContextItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);

                        }

                        if (isPlayingCurrent() && audioService.isPlaying()) {
                            addContextItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // isPlayingCurrent is false while unbound, so play is added and the
                        // service is never dereferenced.
                        if (audioService == null) {
                            if (!(isPlayingCurrent() && audioService.isPlaying())) {
                                addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                            }
                        }
                        else {
                            if (!(isPlayingCurrent() && audioService.isPlaying())) {
                                addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                            }

                            if (isPlayingCurrent() && audioService.isPlaying()) {
                                addContextItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                            }

                            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                                addContextItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                }
                else {
                    if (audioService == null) {
                        if (!(isPlayingCurrent() && audioService.isPlaying())) {
                            addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                    else {
                        if (!(isPlayingCurrent() && audioService.isPlaying())) {
                            addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrent() && audioService.isPlaying()) {
                            addContextItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind is offered once the bar has moved past its start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addContextItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
                }
                // A cached file always offers delete, whatever branch ran above.
                boolean isDownloaded = cacheService.isDownloaded(getCurrentFileName());
                if (isDownloaded) {
                    addContextItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before asking the service to pause. It does this only when the
     * service is on this exact episode.
     */
    private void pausePlayback() {
        boolean isSamePlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentItem = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
        if (isCurrentItem) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFileName(), CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Starting the service lets it keep playing after the activity unbinds. A bind is requested
     * only when unbound. When already bound, no connection callback follows, so the controls are
     * refreshed at once.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    private void playEpisode(PlayMode mode) {
        // An invalid index or missing playlist plays nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands this playlist to the service first, so the PLAY intent's TRACK_INDEX refers to it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Branch order matters. A local or cached item plays at once, and a stream-only or
        // non-downloadable item is streamed at once the same way. A file already in the cache
        // plays. STREAM mode streams. Anything else starts a download with autoplay, if canDownload
        // allows it.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
            Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // Playback starts from the seek bar's position, which is also saved in the cache as
            // the episode's progress.
            int seekPos = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPos);
            }
            // Remote items show STREAMING and local ones PLAYING until the service reports a
            // state.
            showCacheStatus(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAndBindService(playIntent);
        }
        else if (cacheService != null) {
            if (cacheService.isDownloaded(item.uri)) {
                Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);
                cacheService.setProgress(item.uri, seekPos);
                CacheStatus playingStatus;
                // A cached file shows STREAMING only when the service is already streaming this
                // same file. Otherwise it shows PLAYING.
                if (audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()) {
                    playingStatus = CacheStatus.STREAMING;
                }
                else {
                    playingStatus = CacheStatus.PLAYING;
                }
                showCacheStatus(playingStatus);
                startAndBindService(playIntent);
            }
            else if (mode == PlayMode.STREAM) {
                Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);
                cacheService.setProgress(item.uri, seekPos);
                CacheStatus playingStatus;
                // In stream mode the status is PLAYING only when the service already plays this
                // file from the cache.
                if (audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isCached()) {
                    playingStatus = CacheStatus.PLAYING;
                }
                else {
                    playingStatus = CacheStatus.STREAMING;
                }
                showCacheStatus(playingStatus);
                startAndBindService(playIntent);
            }
            else if (canDownload(item.uri)) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // The download needs external storage. The seek position is saved first, so
                    // autoplay can resume from it. A toast reports a download that could not start
                    // or missing storage.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        cacheService.setProgress(item.uri, getSeekPosition());
                        boolean started = cacheService.download(uri, true);
                        if (!started) {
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
            // A downloadable remote item cannot be played or downloaded without the cache service.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Returns 0 when the seek bar is missing, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one. The manager's current playlist replaces ours
        // when it has one, and a TRACK_INDEX other than -1 redraws that episode.
        if (intent != null) {
            setIntent(intent);
            Playlist latestPlaylist = Podcast18260_PlaylistManager.getCurrentPlaylist();
            if (latestPlaylist != null) {
                playlist = latestPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                becomeCurrent(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same layout after the delayed signal from the superclass.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows pause while playing and play otherwise. It also swaps the container's click listener,
     * so tapping the button area always does the action of the visible button.
     */
    private void updatePlayControls(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Prefers the cache's state and uses the given one only when the cache has none. For example,
     * a DOWNLOADED file with state Stopped shows DOWNLOADED, while a file with NONE shows STOPPED.
     * While unbound, the given state is used.
     */
    private CacheStatus resolveStatus(String fileName, CacheStatus currentStatus) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getState(fileName);
        }
        // fall back to the given status when the cache has none
        return cacheStatus != CacheStatus.NONE ? cacheStatus : currentStatus;
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            boolean isIdle = status == CacheStatus.STOPPED
                    || status == CacheStatus.READY;
            statusView.setText(isIdle ? "" : status.getLabel(this));
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The label is made visible again, so a stop during a hidden tick does not leave the time
     * invisible.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the seek bar and time from the service when it is on this episode, and from the
     * saved cache progress otherwise. It then sets the play controls. It returns early while
     * unbound or without a seek bar.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call instead of through getSeekBar, so the field always holds the
        // current view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isSame = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrent = isSame && audioService.currentTrackIndex == trackIndex;
        // When prepared on this episode, the bar's maximum becomes the service's duration, so
        // positions and the bar share one scale.
        if (audioService.isPrepared() && isCurrent) {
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

            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            }
            else {
                setTotalTime("0:00");
            }

            // Restarts the once-a-second updater. A pause lets it stop by itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            // When not on this episode, the saved position is shown. Without a cache service or
            // item, the bar goes to zero and the time text is left as it is.
            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.uri);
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
                seekBar.setProgress(0);
            }
        }

        // A new listener is set on each call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service is sought only when it plays this episode. The
                // time and saved progress update in any case while bound, so a later play starts
                // from the dragged point.
                if (fromUser) {
                    if (audioService != null) {
                        boolean isActiveCurrent = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (isActiveCurrent) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileName(), progress);
                        }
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

        // The pause button shows only while the service plays this exact episode.
        boolean isPlaying = false;
        if (audioService.isPlaying() && isCurrent) {
            isPlaying = true;
        }
        updatePlayControls(isPlaying);
    }

    /**
     * This brings the controls and status in line with the bound service's state. It does nothing
     * while unbound. While the service is on another track, only the play button shows.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        // While the service plays another track, the play button shows and blinking stops.
        if (!isPlayingCurrent()) {
            updatePlayControls(false);
            stopBlink();
            return;
        }

        updatePlayControls(audioService.isPlaying());

        // Each state is handled as in AudioServiceReceiver. Stopped resets the bar, Paused blinks,
        // Playing refreshes the bar, and Preparing shows buffering.
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == null) {
            return;
        }

        switch (state) {
            case Stopped: {
                resetSeekBar();
                stopBlink();
                CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                showCacheStatus(status);
                break;
            }

            case Paused: {
                startBlink();
                showCacheStatus(CacheStatus.PAUSED);
                break;
            }

            case Playing: {
                refreshPlaybackUi();
                stopBlink();
                CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                showCacheStatus(status);
                break;
            }

            case Preparing: {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering is shown only for a downloadable item that the cache does not
                        // hold.
                        if (item.isDownloadable()
                                && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Shows the go-to item when the service holds this playlist and the playlist's current index
     * differs from the shown track. The menu is invalidated only when the visibility changes.
     */
    private void updateGotoVisibility() {
        if (gotoItem != null) {
            boolean mustShowMenu = gotoItem.isVisible();
            boolean shouldShowMenu = false;
            if (audioService != null) {
                if (trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()
                        ) {
                    shouldShowMenu = true;
                }
            }

            if (mustShowMenu != shouldShowMenu) {
                gotoItem.setVisible(shouldShowMenu);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each applies only
     * when its FROM_URI is the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes of total and the bar is scaled
                    // through toProgressValue. The bar hides once progress reaches the total. An
                    // unknown total shows only the bytes received.
                    if (total > 0) {

                        final String bytesFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progressMessage = TimeFormatter.formatProgress(context, progress, total, bytesFormat);
                        showStatusMessage(progressMessage);

                        int actualProgressUnits = TimeFormatter.toProgressValue(progress);
                        int totalProgressUnits = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalProgressUnits);
                            downloadProgress.setProgress(actualProgressUnits);
                            downloadProgress.setVisibility(actualProgressUnits < totalProgressUnits ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String progressMessage = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progressMessage);
                    }
                    // Refreshes the menu on every progress event, so cancel and download follow
                    // the cache state while bytes arrive.
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName())) {
                    // A non-empty error message is shown inside the error_message string.
                    // Otherwise the generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Applies playback service broadcasts to this screen. The state, position and track events
     * each check that they concern this playlist or episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String stateChangeValue = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // A state counts only when it comes from player type 2, the playlist's current
                // index is the shown track, and the broadcast item matches that playlist item.
                boolean isCurrentItem = playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentItem) {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChangeValue);

                    updatePlayControls(state == AudioService.PlaybackState.Playing);

                    switch (state) {
                        case Stopped: {
                            resetSeekBar();
                            stopBlink();
                            CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                            showCacheStatus(status);
                            break;
                        }

                        case Paused: {
                            startBlink();
                            showCacheStatus(CacheStatus.PAUSED);
                            break;
                        }

                        case Playing: {
                            refreshPlaybackUi();
                            stopBlink();
                            CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                            showCacheStatus(status);
                            break;
                        }

                        case Preparing: {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isDownloadable()
                                            && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Only the Playing state updates the go-to item visibility.
                    if (AudioService.PlaybackState.valueOf(stateChangeValue) == AudioService.PlaybackState.Playing) {
                        updateGotoVisibility();
                    }
                }
                else {
                    // A state for any other player or track resets this screen's bar and shows
                    // play, since this episode is not the one playing.
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // The FILE extra must equal the shown URI. The new position also becomes the saved
                // progress.
                if (isCurrentFile(filePath)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filePath, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Only an actual change of index in this playlist redraws the screen. becomeCurrent
                // leaves the screen as it is when the playlist has no item at that index.
                if (currentTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    becomeCurrent(currentTrackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the audio service.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts. Events carrying a file name act only when the name is the
     * shown episode's URI, except LOADED, which checks the cache file names instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filePath != null) {
                    // Only the two cache files this screen loads trigger a menu refresh.
                    if (filePath.equals("audio_cache.dat")
                            || filePath.equals("Podcast18260_cache.dat")) {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // An already-cached file is treated like a finished download: the progress bar is
                // hidden and DOWNLOADED is shown.
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {

                        hideDownloadProgress();
                        refreshMenuItems();

                        showCacheStatus(CacheStatus.DOWNLOADED);

                        // store the state, with the playback position if the service has one
                        if (cacheService != null && playlist != null) {
                            int position = -1;
                            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                                position = audioService.getPosition();
                            }
                            // -1 marks "audio service not on this track". In that case only the
                            // DOWNLOADED state is stored, and any earlier saved position for the
                            // file is left as it is.
                            if (position != -1) {
                                cacheService.setProgressWithState(filePath, position, CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setState(filePath, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {

                        // The deleted message shows for 4500 ms. Then the status returns to
                        // PLAYING or PAUSED from the service, or to the cache state, and the menu
                        // is refreshed.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheStatus state;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            state = cacheService.getState(getCurrentFileName());
                                            showCacheStatus(state);
                                        }
                                    }
                                    else if (cacheService != null) {
                                        state = cacheService.getState(getCurrentFileName());
                                        showCacheStatus(state);
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast18260_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        // As with download errors, a non-empty message is shown inside
                        // error_message. Otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its path in FILE rather than FROM_URI. STATUS must name a
                // CacheStatus constant, because valueOf throws otherwise.
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFileName())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusName != null) {
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set on the play button, and on the button container while not playing. It plays in the
     * default mode from the preferences and logs the play.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18260");
        }
    }

    /**
     * Set on the pause button, and on the button container while playing. The pause happens only
     * when the service is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
