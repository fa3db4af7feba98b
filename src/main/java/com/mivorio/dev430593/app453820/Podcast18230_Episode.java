/*
 * Shows one episode from a playlist: its title, date, description, position bar, play and pause
 * controls, and download, cache and share options. Playback runs in a bound AudioService and
 * downloads and saved positions in a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop. Three LocalBroadcastManager receivers are registered over the same span and
 * react only to events for the shown track's uri or index. loadTrack fills the views and then
 * refreshes status, progress, menu items and playback controls. It is reached from the launching
 * intent, restored state, a service connection or a track-change broadcast. Service fields may be
 * null whenever no connection is live, so almost every path checks them first.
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

public class Podcast18230_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the activity index; loadTrack uses it to look up
     * the app name sent with analytics events.
     */
    int podcastId = -1;
    /**
     * The playlist the shown track belongs to. It comes from Podcast18230_PlaylistManager, and
     * when the service already holds an equal playlist it is replaced by the service's own
     * instance.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Bound becomes true only in onServiceConnected. Requested is set before bindService returns,
     * so a second onStart does not bind twice, and onStop unbinds whenever either flag is set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    /**
     * Index of the shown item in playlist, or -1 when no track is loaded. It is saved under
     * "Track" so a recreated activity shows the same episode.
     */
    private int trackIndex = -1;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private FileDownloaderReceiver fileDownloadReceiver;
    private ProgressBar downloadProgress;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private SeekBar seekBar;
    /**
     * Defaults to STREAM until onStart reads the saved preference. The play button and the context
     * "Play" entry use it, while "Stream" always passes STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Posts the delayed status reset that follows a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every tick of blinkController so the current-time text alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkVisible;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private int toolbarColor;
    /**
     * Tint for the control icons and the text over the toolbar-colored area. It starts as this
     * ARGB value and is replaced by the theme text color or the swatch tint in applyToolbarColor.
     */
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * Static, so it is shared by all instances. While false, the download, cancel and delete
     * options-menu items stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private View buttonsView;

    /**
     * Keeps the status line and menu items in step with the cache service. Every branch except
     * LOADED first compares the broadcast uri with getCurrentFileUrl, so events for other episodes
     * are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Fired after a cache file has been read. Only the two file names that cacheConnection
            // loads trigger a refresh, because a merge can change whether the shown file counts as
            // downloaded.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast18230_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // The non-empty check keeps a broadcast with a missing uri from matching a view
                // that has no track loaded.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        //  Update CacheItem
                        if (audioCacheService != null && playlist != null) {
                            // pos stays -1 unless the service is playing this very track. In that
                            // case the live position is stored together with the new state.
                            // Otherwise only the state changes and any saved position is kept.
                            int pos = -1;
                            if (isCurrentPlaying())
                                pos = audioService.getPosition();
                            if (pos != -1) {
                                audioCacheService.setProgressWithState(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // After a delay return to service status
                        if (handler != null) {
                            // The "deleted" message stays up for 4500 ms. The status is then
                            // rebuilt with playing first, paused second and the cache state last,
                            // so a file still playing from memory shows PLAYING rather than the
                            // cache's new state.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once and does not wait for the delayed status
                        // reset.
                        Toast.makeText(Podcast18230_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusName != null) {
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a CacheStatus constant, so the broadcast must carry an exact
                            // constant name.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /*
    *   Returns the cache service state of the file.
    *   If the service has no state for it, the given status is returned instead.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus currentStatus) {
        // For example, while a downloaded file plays, the cache reports DOWNLOADED and that label
        // wins over the PLAYING fallback. An unknown file, or a disconnected cache service, yields
        // NONE, and the fallback is shown instead.
        CacheItem.CacheStatus status;
        if (audioCacheService != null)
            status = audioCacheService.getState(file);
        else
            status = CacheItem.CacheStatus.NONE;

        if (status == CacheItem.CacheStatus.NONE)
            status = currentStatus;

        return status;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        // A bgColor of -1 means no swatch color, so the backgrounds keep their layout colors. The
        // tint is still applied, and a tint of -1 makes applyToolbarColor resolve it from the
        // theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null)
                buttons.setBackgroundColor(toolbarColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(tintColor);
    }

    /**
     * Starts playback in the preferred playerMode and records a play event. It is attached to the
     * play button and, while not playing, to the whole buttons view.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18230");
        }
    }

    final private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Attached to the pause button and, while playing, to the buttons view. pausePlayback does
     * nothing unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns false while the cache service is disconnected. Otherwise it returns true for any
     * state that is not already queued, downloading, downloaded or playing, for example NONE,
     * CANCELLED or ERROR, so a failed or cancelled download can be requested again.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus state = audioCacheService.getState(file);
        return state != CacheItem.CacheStatus.QUEUED
                && state != CacheItem.CacheStatus.DOWNLOADING
                && state != CacheItem.CacheStatus.DOWNLOADED
                && state != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Skips ids that are already present, so building the menu twice never lists an entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if(menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, only the header title is set and the menu has
        // no entries.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            //  If downloadable but not downloaded
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                // Download entries need the global downloadEnabled flag and a cache state that
                // allows a new request. A cancel entry appears instead while the file is queued or
                // downloading.
                if(downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String file = getCurrentFileUrl();

                // The stream entry is offered only while the file is in none of the active or
                // finished states listed below. For example, a file in CANCELLED or NONE state can
                // be streamed, but a DOWNLOADED one cannot.
                boolean showStreamPlay = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(file);
                    if (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED)
                        showStreamPlay = true;
                }

                if (showStreamPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if(audioService == null) {
                if(!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Items that cannot be downloaded, or that are already downloaded, get plain play,
                // pause and stop entries chosen from the service state for this track.
                if(!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if(isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind appears only when the bar shows a position past zero.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete is offered whenever the file is in the cache, whichever branch above was
            // taken.
            if(audioCacheService.isDownloaded(getCurrentFileUrl()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 14 always streams, while 15 uses the preferred playerMode, which may start a download
        // instead.
        switch (item.getItemId()) {
            case 14: {  //  Stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18230");
                return true;
            }
            case 15: {  //  Play
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18230");
                return true;
            }
            case 16:    //  Pause
                // Cases that break out of the switch fall through to the final return true, so the
                // item counts as handled even when nothing was done.
                if (isCurrentPlaying())
                    pausePlayback();
                break;
            case 11: {  //  Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The request code from RequestCodes.next is passed when the play
                        // PendingIntent is built for the download-and-play case.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast18230.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // When the service is bound, it is called directly. Otherwise a DOWNLOAD
                        // intent carrying the uri, the autoplay flag and the play PendingIntent
                        // starts the service, so the request still works before binding completes.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, intent);
                        } else {
                            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                            i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", intent);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18230");
                    }
                }
            }
                break;
            case 12:    //  Download
                // Plain download without autoplay. The same intent fallback is used when the cache
                // service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:    //  Cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                break;
            case 17:    //  Stop
                // Stop is sent only when the service holds this playlist, so another player's
                // playback is not stopped from here.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:    //  Rewind
                // The service is sent back to zero, the stored progress of the playlist's current
                // item is cleared, and the bar is reset only when the service is playing this
                // shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    //  Update CacheItem
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:    //  Delete
                // The DELETED broadcast that follows updates the status text and the menu.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the view up on first use. onStop clears the field, so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Polls the service once a second. It writes the position only when the service is on this
     * track, and it reschedules itself only while playing. It therefore stops on its own after a
     * pause or stop, or once onStop clears seekBar.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameTrack =
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                if (sameTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies playback broadcasts to the controls, status, bar and track shown. State changes for
     * another track or player reset the view to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // Applies a state only when it comes from player type 2, the same value this
                // activity sends in its intents, and only when the playlist's current index is the
                // shown track and the broadcast item matches that playlist item.
                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    setPlayingControls(newState == AudioService.PlaybackState.Playing);

                    // Playing restarts the bar updater and stops blinking. Paused blinks the time.
                    // Stopped clears the bar. Preparing shows "buffering" only for a downloadable
                    // item that is not yet cached.
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupProgressBar();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {    //  The state belongs to another track or player.
                    // The bar and time are reset and the play button is shown, because this page
                    // is not what is playing.
                    resetProgress();
                    setPlayingControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // The position is shown on the bar and also stored in the cache, so reopening the
                // episode later restores it through restoreProgress.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    //  Update CacheItem
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //  Not relevant in this activity
            } else if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // When the service moves to another track of this playlist under player type 2,
                // the page loads that track so it follows playback.
                if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Turns downloader broadcasts for the shown uri into status text, the download progress bar
     * and menu refreshes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progressSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalSize =  intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the length is unknown. Only the bytes received so far
                        // are shown, and the bar is left untouched.
                        if (totalSize > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both counts go through the same conversion, so their ratio is kept
                            // for the int-based bar.
                            int progress = TimeFormatter.toProgressValue(progressSize);
                            int total = TimeFormatter.toProgressValue(totalSize);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar hides once the download is complete. For example, 512 of
                                // 1024 KB shows the bar at half, and 1024 of 1024 hides it. Byte
                                // counts are longs, while the bar takes int values from
                                // toProgressValue.
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressSize, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Runs on every progress event. updateMenuItems invalidates the menu only
                        // when some visibility actually changes.
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download clears the bar and shows CANCELLED, so the download menu
                // item can come back.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18230_activity_title);

        // The stub named music_controls is filled with the episode controls layout. If inflation
        // returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout rather than
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering these views lets a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast18230");

        if (savedInstanceState != null) {
            // A restored index stays in trackIndex even when the track cannot be loaded yet.
            // onStart loads it once a playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18230_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes the icon and text tint come from the toolbar theme until a swatch tint
        // arrives.
        applyToolbarColor(-1);
    }

    private void applyToolbarColor(int tintColor) {
        // With -1, the text color of the themed toolbar context is used. If the theme attribute is
        // missing (0), the previous toolbarTintColor is kept, which at first is the default ARGB
        // value.
        if(tintColor == -1) {
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
                toolbarTintColor = tintColor;
            }
        } else {
            toolbarTintColor = tintColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps only the icon's alpha and fills it with the tint, so the icons show in
            // exactly that color.
            playImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarTintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTintColor);
        }

        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(toolbarTintColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarTintColor);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist listPlaylist = Podcast18230_PlaylistManager.getCurrentPlaylist();
            if (listPlaylist != null)
                playlist = listPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        // Always call the superclass so it can restore the view hierarchy
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist itself is fetched again from the manager or the
        // service.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        //  If there is no playlist yet, take the current one from the PlaylistManager.
        if (playlist == null)
            playlist = Podcast18230_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A restored or current index wins over the intent extra, so after recreation the page
            // keeps the track it last showed.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // Read on every start, so a preference changed in PodcastPreferences takes effect on
        // return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            // The flag is set before binding so a second onStart cannot request a second
            // connection while the first is still pending.
            audioServiceBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this activity
        // unbinds in onStop. BIND_ADJUST_WITH_ACTIVITY ties its process priority to this
        // activity's visibility.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if(cacheServiceBound && audioCacheService != null) {
            // The same two cache files that cacheConnection loads on connect are reloaded here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast18230_cache.dat");
        }

        // The receivers are null after onStop, so registration happens once per start.
        if (audioReceiver == null) {
            IntentFilter mPlaybackFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            mPlaybackFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mPlaybackFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            mPlaybackFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            mPlaybackFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            mPlaybackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, mPlaybackFilter);
        }

        if (fileDownloadReceiver == null) {
            IntentFilter fileLoadFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            fileLoadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            fileLoadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            fileLoadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            fileLoadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                broadcastManager.registerReceiver(fileDownloadReceiver, fileLoadFilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }

        // Runs before either service connects, so at this point it only looks the bar up. The
        // connection callback calls it again with the service present.
        setupProgressBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached view references are dropped. statusText and seekBar are looked up again on
        // the next use.
        statusText = null;
        seekBar = null;
    }

    private void loadTrack(int index) {
        // Returns without changes when there is no playlist or the index has no item, so
        // trackIndex never points to a missing item.
        if (playlist == null )
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        trackIndex = index;
        String title = audioItem.title;
        String description = audioItem.description;
        String dateText = "";
        // A parsable date becomes a relative span measured from now. A date DateParser cannot read
        // is shown as written, and a missing date hides the date view.
        if(audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if(date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = audioItem.date;
        }

        TextView titleText = TextView.class.cast(findViewById(R.id.title_text));
        if(titleText != null)
            titleText.setText(title);

        TextView trackText = TextView.class.cast(findViewById(R.id.track_text));
        if (trackIndex != -1 && playlist != null) {
            // The index is shown one-based. For example, index 0 in a playlist of 12 passes 1 and
            // 12 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = TextView.class.cast(findViewById(R.id.date_text));
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionText = TextView.class.cast(findViewById(R.id.description_text));
        if(descriptionText != null) {
            if(description == null)
                description = getString(R.string.no_description);
            descriptionText.setText(description);
        }

        // artist starts empty and is not reassigned before the check below, so the artist heading,
        // line and text are set to GONE.
        String artist = "";

        TextView artistHeading = TextView.class.cast(findViewById(R.id.artist_heading));
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = TextView.class.cast(findViewById(R.id.artist_text));
        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The status starts from the cache state and may be overridden by syncWithService below.
        updateCacheStatus(audioItem.uri);

        //  Hide the download progress bar unless the file is downloading
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // The bar max is 1000 times the item's duration, matching the units the service positions
        // use. For example, a duration of 1800 gives a max of 1,800,000. Items without a duration
        // keep the old max.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }

        // Runs after setMax so the stored position fits within the new range.
        restoreProgress(audioItem.uri);

        updateGotoTrackItem();

        updateMenuItems();

        // Runs last so the playback state can override the cache-based status text and controls
        // set above.
        syncWithService();

        getActivityTitleForAnalytics();
        String name = AppUtils.getAppName(this, podcastId);
        Analytics.trackEvent("Podcast (" + name + ")", "Show Track", title);
    }

    private boolean isQueuedOrDownloading(String file) {
        // Queued also counts here, unlike isDownloading, because the cancel context entry should
        // appear before bytes start arriving.
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus state = audioCacheService.getState(file);
        return (state == CacheItem.CacheStatus.QUEUED ||
                state == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus state = audioCacheService.getState(file);
        return (state == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service, so it holds even
        // while the service is idle.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentPlaying() {
        // True when the service holds this playlist and is positioned on the shown track. It does
        // not check whether the service is actually playing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An empty name never matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()));
    }

    private CacheItem.CacheStatus getCacheStatus(String file) {
        if (audioCacheService != null)
            return audioCacheService.getState(file);

        return CacheItem.CacheStatus.NONE;
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        // STOPPED and READY show an empty line. Every other state shows its label, looked up in
        // this context.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as buffering, an error or a download count, in the same view as the
     * state labels.
     */
    private void setStatusMessage(String message) {
        if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if(statusText != null)
            statusText.setText(message);
    }

    private void updateCacheStatus(String file) {
        // Does nothing while the cache service is disconnected. cacheConnection calls it again
        // once the service is available.
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(file);
            setStatusText(state);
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
     * Does nothing without the cache service. The max grows to the stored value so a position is
     * never clipped. For example, a max of 0 with a stored 90000 becomes a max of 90000 at
     * progress 90000.
     */
    private void restoreProgress(String file) {
        //  Load saved progress
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                // Stored progress of zero resets the bar, so no position is left from before.
                resetProgress();
            }
        }
    }

    private int getSeekPosition() {
        // Used as the start point for every PLAY intent, so playback resumes where the bar shows,
        // and 0 when the bar is absent.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void startPlayback(PlayMode playMode) {
        // Picks one path in order: a local, asset, live or non-downloadable item plays at once; a
        // file already in the cache plays from there; STREAM mode plays remotely; any other mode
        // starts a download. For example, a remote downloadable episode not yet cached plays at
        // once in STREAM mode and is downloaded in the other modes.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
                return;

        if (audioService != null) {
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX it
            // receives refers to this playlist's items.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            //  If local file or audio item has been prepared, play now. A live stream or an item
            //  without a download is streamed at once.
            if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream() || !audioItem.isDownloadable()) {
                Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                int seekPos = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);

                // The start position is also stored, so the cache and the bar agree before the
                // service reports any position.
                if (audioCacheService != null)
                    audioCacheService.setProgress(audioItem.uri, seekPos);
                setStatusText(audioItem.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                startAudioService(playIntent);
                return;
            }

            if (audioCacheService != null) {
                //  If already downloaded, play from cache
                if (audioCacheService.isDownloaded(audioItem.uri)) {
                    Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);

                    audioCacheService.setProgress(audioItem.uri, seekPos);
                    // STREAMING is shown only if the service is already on this file and
                    // streaming. Otherwise a cached play shows PLAYING.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAudioService(playIntent);
                    return;
                }

                if (playMode == PlayMode.STREAM) {
                    //  If play and stream
                    Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);

                    audioCacheService.setProgress(audioItem.uri, seekPos);
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                    startAudioService(playIntent);
                    return;
                }

                // A file that is already queued, downloading, downloaded or playing gets no second
                // download request.
                if (!isDownloadable(audioItem.uri))
                    return;

                //  If download and play
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    // Downloads need mounted external storage. Without it, a toast explains why
                    // nothing happened.
                    boolean isMounted = StorageUtils.isExternalStorageAvailable();

                    if (isMounted) {
                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());

                        // download returns false when the request could not be started, and the
                        // user is told with a toast.
                        boolean started = audioCacheService.download(uri, true);
                        if (!started)
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Only downloadable remote items reach this point, and they cannot be handled
                // without the cache service.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isPlaylistActive() {
        // Checks only that the playlist is the same, not the track. Stop and rewind use it, so
        // they act even while another episode of this playlist plays.
        return this.audioService != null
                && this.playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        if (this.audioService == null)
            return;

        if (this.playlist == null)
            return;

        // Pauses only the shown track. The cache state is set to PAUSED before the PAUSE intent is
        // sent, so the state is already stored when the service reports the pause.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == this.trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void resetProgress() {
        // Only the position and the time text go back to zero. The bar max and the total time are
        // kept.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void syncWithService() {
        // Pulls the current state from the service and applies the same rules as the STATE_CHANGED
        // handler. It is used after loadTrack, where no broadcast may arrive for a track already
        // playing.
        if (audioService == null)
            return;
        if (!isCurrentPlaying()) {
            setPlayingControls(false);
            stopBlink();
            return;
        }

        setPlayingControls(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        boolean isContentPlaying = (playbackState == AudioService.PlaybackState.Playing);
        if (isContentPlaying) {
            setupProgressBar();
            stopBlink();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void setPlayingControls(boolean isPlaying) {
        // Shows exactly one of the play and pause buttons, and points the buttons view's click at
        // the matching action.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    final private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder holds a reference to the service. If that reference is already empty, the
            // connection is not marked bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            setupProgressBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this one. An equal one is
                // adopted so both sides share one instance. A different playlist is replaced only
                // when it is not preparing, playing or paused, so other active playback is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-track item reflects the new service
                // state.
                supportInvalidateOptionsMenu();

                // Resuming on a paused episode makes the time blink at once, without waiting for a
                // state broadcast.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                // With no playlist of its own, the activity takes the service's playlist when the
                // service uses player type 2 and the playlist's class name matches this activity,
                // then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClass = getClass().getName();
                    if(activityClass.equals(servicePlaylist.className)
                            || activityClass.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Leaves the requested flag set, so onStop still unbinds the connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, this path marks the service bound even when the
            // reference is empty. The null check below then skips all use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The current file is set before merging the podcast's own file. These are the two
                // names the LOADED broadcast handler listens for.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast18230_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        //  Note, during playback audioService will have already restored the progress.
                        boolean sameProgress =
                                audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex;

                        //  If progress has not been restored, restore it from the cache
                        if (!sameProgress)
                            restoreProgress(item.uri);
                    }
                    // Runs even without a matching item, so the menu entries match the newly
                    // connected service.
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

    private void updateGotoTrackItem() {
        // Visible when the service holds this playlist and the playlist's current index is not the
        // shown track. The menu is invalidated only when visibility changes.
        if(gotoTrackItem != null) {
            boolean flag = gotoTrackItem.isVisible();

            boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if (flag != visible) {
                gotoTrackItem.setVisible(visible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setupProgressBar() {
        // Looks the bar up on every call. If the service is unprepared or on another track, the
        // bar shows the cache's stored position. Otherwise it takes the service's live duration
        // and position, and starts the one-second updater while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean sameTrack =
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;

            if (!audioService.isPrepared() || !sameTrack) {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);

                    if (progress > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), progress));
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                // The live duration replaces the item-based max set in loadTrack, so the bar
                // matches what the service has loaded.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            // A new listener replaces any earlier one on each call, so only one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled. Calls to setProgress from the updater and the
                    // receivers pass false and do not loop back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean sameTrack =
                                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            audioService.currentTrackIndex == trackIndex;

                            // For another track, the service is not moved. Only the position is
                            // stored, and the next play starts there through getSeekPosition.
                            if (sameTrack)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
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

            // The pause button is shown only when the service is playing this track.
            setPlayingControls(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible. Ticks are skipped while
     * the view has not been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if(blinkController != null)
            blinkController.start();
    }

    private void stopBlink() {
        // Visibility is set back to VISIBLE so stopping mid-blink never leaves the time hidden.
        if(blinkController != null && timeCurrentText != null) {
            blinkController.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private LocalBroadcastManager broadcastManager;

    private String getCurrentFileUrl() {
        // Returns the empty default when there is no playlist or trackIndex has no item. Broadcast
        // handlers compare against this value.
        String uri = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean validItem = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file));

            if (downloadItem != null) {
                downloadItem.setVisible(validItem && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(validItem && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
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
        Intent intent;
        intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                break;
            case R.id.goto_current_track: {
                // Jumps the page to the playlist's current track. A toast explains when there is
                // no current index or no playlist.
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
                break;
            }
            case R.id.rewind:
                // Same steps as the context-menu rewind, for the toolbar item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    //  Update CacheItem
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.share: {
                // Builds "title (details) uri". For example, artist A and album B give "T (A, B)
                // uri". With only a parsable date, the text is "T (date) uri". Without a playlist,
                // the activity title is shared instead.
                String articleMessage = "";

                String activityName = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            trackTitle = trackTitle + " (";
                            if (haveArtist) {
                                trackTitle = trackTitle + artist;
                                if (haveAlbum)
                                    trackTitle += ", " + album;
                                if(haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(haveAlbum) {
                                trackTitle = trackTitle + album;
                                if(haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(haveDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackTitle = trackTitle + ")";
                        }

                        articleMessage = trackTitle + " ";
                        articleMessage = articleMessage + audioItem.uri;
                    }
                    activityName = articleMessage;
                }

                // Plain-text ACTION_SEND, so the system lets the user pick any app that accepts
                // text.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityName));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    private void startAudioService(Intent intent) {
        //  Start the service, then bind to it unless already bound.
        startService(intent);

        if(!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupProgressBar();
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the menu
     * only when one of them changes. Cancel here follows isDownloading only, so a queued file does
     * not show it until its download begins.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean validItem = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file));

            if (downloadItem != null) {
                boolean flag = downloadItem.isVisible();
                boolean visible = (validItem && isDownloadable(file));
                if (flag != visible) {
                    downloadItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean flag = cancelDownloadItem.isVisible();
                boolean visible = (validItem && isDownloading(file));
                if (flag != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean flag = deleteItem.isVisible();
                boolean visible = (item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl()));
                if (flag != visible) {
                    deleteItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
        } else {
            // Without the cache service or a playlist, no cache action is possible, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }

        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
