/*
 * Shows one episode of a podcast playlist and controls its playback through two bound services: an
 * audio service that plays tracks, and an audio cache service that downloads files and keeps a
 * state and saved seek position for each file. onStart takes the shared playlist, shows the saved
 * or requested track, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them. Service callbacks, broadcasts, buttons and menus
 * all feed the same helpers for track details, play/pause buttons, status text and seek bar.
 * Before touching the UI, those helpers compare this activity's playlist and currentTrackIndex
 * with what the audio service holds. Player type 2 tags the playlist as belonging to this screen
 * in every intent and check.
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

public class Podcast14199_Episode extends MivorioActivity {
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while false, the download
     * entries stay out of the context menu and the download, cancel and delete items stay hidden
     * in the options menu.
     */
    private static boolean downloadEnabled;

    /**
     * Stays -1 until onCreate resolves it from the activity index; showTrack puts the resulting
     * app name into its analytics label.
     */
    int podcastId = -1;

    /**
     * Index of the shown track in playlist, or -1 while none is shown. showTrack sets it only
     * after finding an item there, and onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Preferred play mode, reloaded from preferences in each onStart. STREAM streams uncached
     * remote tracks; any other mode downloads them with autoplay instead.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private View buttonsView;
    /**
     * The four menu item references stay null until onCreateOptionsMenu runs, so every method that
     * updates them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Music service variables
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop, so onStart and startAudioService do not bind a
     * second time while a connection is pending.
     */
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * audioCacheBound and audioCacheConnecting mirror serviceBound and serviceBinding for the
     * cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnecting;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Posts the delayed status restore that follows a deleted-file notice.
     */
    private final Handler handler = new Handler();
    private TextView statusText;
    private ProgressBar downloadProgressBar;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Tint used for the controls and text; applyColorScheme replaces it with the theme or palette
     * color.
     */
    private int tintColor = -536870913;
    private Podcast14199_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private
            Podcast14199_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    // Connects the audio service to the UI
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service; if that reference is empty, the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            // Refreshes the seek bar first, so the position and buttons are right even when no
            // playlist sync follows.
            updateSeekBar();

            // With a local playlist, it is reconciled with the service's playlist, and the service
            // keeps any playlist that is preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // This is the same playlist. Update the local playlist reference
                        playlist = servicePlaylist;
                    }
                    else // The service holds a different playlist; replace it only if it isn't active
                    if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                        // Player type 2 marks the playlist as this screen's; AudioServiceReceiver
                        // ignores state changes that carry any other type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } // Playlist is still playing. Don't change the playlist
                }
                else {
                    // A null or empty service playlist is simply replaced with this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu rechecks the
                // goto-current-track item against the newly bound service.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, blinking restarts right away
                    // rather than waiting for the next state broadcast.
                    if (playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem playlistCurrentAudioItem = playlist.getCurrentItem();
                        if (playlistCurrentAudioItem != null && playlistCurrentAudioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // Without a local playlist, the service's playlist is adopted only if it uses
                // player type 2 and was set by this activity class, matched by full class name or
                // by name fragment.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className1 = getClass().getName();
                    if (className1.equals(servicePlaylist.className) || className1.contains(servicePlaylist.classNameFragment)) {
                        // Audioservice is still playing from this activity. Update the local playlist reference
                        playlist = servicePlaylist;
                        // Update the display
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left as it is, so onStart does not rebind; onStop still unbinds
            // and clears both flags.
            serviceBound = false;
            audioService = null;
        }
    };
    // Connects the audio cache service to the UI
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // serviceBound is not checked here: audioCacheBound is set even when the service
            // reference is empty, but every use below first checks audioCacheService for null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                // Points the cache at the shared cache file, then merges this podcast's cache file
                // into it; onStart repeats the same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14199" + "_cache.dat");

                if (playlist != null) {
                    // The status and saved position of the shown track can only be filled in now,
                    // because updateStatus and restoreSeekProgress do nothing while the cache
                    // service is unbound.
                    AudioItem trackToShow = playlist.getItem(currentTrackIndex);
                    if (trackToShow != null) {
                        updateStatus(trackToShow.uri);

                        // If this track is currently playing, skip restoring the progress, because the service will send the current position.
                        final boolean isCurrentTrackPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == currentTrackIndex;

                        // Restoring here would overwrite the live position with the saved one, so
                        // it is skipped while the service plays the shown track; POSITION_CHANGED
                        // broadcasts then drive the bar.
                        if (!isCurrentTrackPlaying) {
                            restoreSeekProgress(trackToShow.uri);
                        }
                    }
                    // The download, cancel and delete items depend on the cache state that just
                    // became available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every cache-dependent helper fall back to its unbound
            // behavior.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    private
            BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is null until setCurrentTimeText first looks it up, so an early tick
            // does nothing.
            if (currentTimeText == null) return;
            // Blink the current time
            if (blinkVisible) currentTimeText.setVisibility(View.VISIBLE);
            else
                currentTimeText.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Polls the service once per second while it plays, reposting itself through the seek bar.
     * When playback pauses it makes one last update and stops reposting; updateSeekBar starts the
     * loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop clears seekBar, which ends the loop after the activity stops.
            if (seekBar == null) return;
            if (audioService == null) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Make sure this is the playlist that's playing
                boolean isPlaylistplaying = false;
                // The position is applied only when the service plays this playlist and is on the
                // shown track, so another episode's position never shows here.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) isPlaylistplaying = true;
                // Make sure the playlist is at this track
                boolean isTrackPlaying = false;
                if (isPlaylistplaying && audioService.currentTrackIndex == currentTrackIndex) isTrackPlaying = true;

                if (isTrackPlaying) {
                    int audioServiceCurrentSeekPosition = audioService.getPosition();
                    // A position of zero or less shows as 0:00 with the bar at the start.
                    if (audioServiceCurrentSeekPosition > 0) {
                        seekBar.setProgress(audioServiceCurrentSeekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(audioServiceCurrentSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Only a playing service reposts; a paused one gets this single update.
                if (audioService.isPlaying()) {
                    // Repeat every 1 second (=1000 milliseconds)
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent with the "material" key can be reached from
        // this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    // Looks up the seek bar if it isn't cached yet.
    private SeekBar getSeekBar() {
        // Callers use the seekBar field directly after this returns non-null, because the lookup
        // also caches the view in that field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's state for the file and uses the fallback only when the cache reports
     * NONE or is unbound. For example, a DOWNLOADED file that starts playing shows DOWNLOADED, not
     * the PLAYING fallback.
     */
    private CacheStatus resolveCacheStatus(String currentFile, CacheStatus fallback) {
        CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getState(currentFile) : CacheStatus.NONE;
        if (cacheStatus != CacheStatus.NONE) {
            return cacheStatus;
        }
        return fallback;
    }


    /**
     * Passing -1 means use the text color of the toolbar theme. If the toolbar_theme attribute
     * resolves to 0, tintColor keeps its previous value. Called with -1 from onCreate and with the
     * palette color from onToolbarSwatchReady.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // The tint goes onto the play and pause images and onto the current time, status, total
        // time, track and date texts; views missing from the layout are skipped.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    private void startAudioService(Intent intent) {
        // Starting the service keeps it running independently of this activity's binding.
        startService(intent);
        // Binding happens only once; when already bound, onServiceConnected won't fire again, so
        // the seek bar is refreshed here instead.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else updateSeekBar();
    }

    /**
     * Adds an entry only if the menu has no item with that id yet; every entry goes into group 0
     * with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * The view is looked up on first use because onStop clears the cached reference.
     */
    private void setStatusText(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show empty text; every other state shows its own label.
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(Podcast14199_Episode.this));
            }
        }
    }

    /**
     * The bar shows only while the download is incomplete: 40 of 100 shows the bar, and 100 of 100
     * hides it.
     */
    private void updateDownloadProgress(int progress, int maximum) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(maximum);
            downloadProgressBar.setProgress(progress);
            // Only show the download progress while the download is incomplete.
            downloadProgressBar.setVisibility((progress < maximum) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state reported by the audio service to the play/pause buttons, the blinking time,
     * the seek bar and the status text. Playing resumes polling and stops blinking; Paused blinks;
     * Stopped resets the bar to 0:00.
     */
    private void applyPlaybackState(PlaybackState playbackState) {
        boolean playing = playbackState == PlaybackState.Playing;
        updatePlayPauseButtons(playing);

        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // While playing, a cache state such as DOWNLOADED or STREAMING takes priority over the
            // generic PLAYING label.
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            // The audio player doesn't know about caching, so buffering is shown here.
            if (playlist != null) {
                AudioItem trackToShow = playlist.getItem(currentTrackIndex);
                if (trackToShow != null && trackToShow.isRemote()) {
                    // A remote track that is not fully cached shows "buffering" while it prepares;
                    // any other track keeps its current status text.
                    if (audioCacheService == null || !audioCacheService.isDownloaded(trackToShow.uri)) { // Not (yet) in the cache
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

        }
    }

    /**
     * Does nothing without a filename, a bound cache service or a playlist. While the audio service
     * is playing or paused on the shown track, its current position is stored with the status.
     */
    private void updateCacheStatus(String filename, CacheStatus cacheStatus) {
        if (filename == null) return;
        if (audioCacheService == null) return;
        if (playlist == null) return;

        // -1 means no live position. Any real position, including 0, is stored together with the
        // status.
        int seekPosition = -1;
        // isCurrentTrackPlaying checks that audioService is not null, so the calls after it are
        // safe to make.
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            seekPosition = audioService.getPosition();
        }
        if (seekPosition != -1) {
            audioCacheService.setProgressWithState(filename, seekPosition, cacheStatus);
        } else {
            audioCacheService.setState(filename, cacheStatus);
        }
    }

    /**
     * Three routes. Local files, content URIs and live streams are played directly. Cached remote
     * files are played from the cache. Uncached remote files are either streamed in STREAM mode or
     * downloaded with autoplay. Every route saves the seek bar position first so the cache keeps
     * the resume point.
     */
    private void playCurrentTrack(PlayMode playerType) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(currentTrackIndex)) return;

        // The playlist goes to the service before the intent is sent, so the track index in the
        // intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem trackToPlay = playlist.getItem(currentTrackIndex);
        if (trackToPlay == null) return;

        // This branch also takes every track that is not remote.
        if (trackToPlay.isLocalFile() || trackToPlay.isAsset() || trackToPlay.isLiveStream() || !trackToPlay.isRemote()) {
            // A local file or a live stream: play it directly
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Track index, player type 2 and seek position travel as extras of the PLAY intent.
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The seek bar works in milliseconds (showTrack sets its max to duration × 1000), so a
            // bar at 90000 resumes 90 seconds in.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(trackToPlay.uri, seekPosition);    // Save the seek position
            }
            // A remote live stream is labeled STREAMING; local and asset files are labeled
            // PLAYING.
            setStatusText(trackToPlay.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(intent);
        } else if (!trackToPlay.isLiveStream() && trackToPlay.isRemote()) {
            if (audioCacheService != null) {
                // A completely cached file is played from the cache whatever the preferred mode.
                if (audioCacheService.isDownloaded(trackToPlay.uri)) {
                    // The track is completely cached: play the cached file
                    Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(trackToPlay.uri, seekPosition);    // Save the seek position
                    // If the service is already playing this file and is still streaming it, the
                    // label stays STREAMING until the service switches over.
                    boolean stillStreaming = (audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                    setStatusText((stillStreaming) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioService(audioServiceIntent);
                } else if (playerType == PlayMode.STREAM) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    audioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(trackToPlay.uri, seekPosition);    // Save the seek position
                    // If the service is already playing this file from the cache, the label is
                    // PLAYING rather than STREAMING.
                    boolean alreadyPlaying = (audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isCached();
                    setStatusText((alreadyPlaying) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAudioService(audioServiceIntent);
                } else if (isDownloadable(trackToPlay.uri)) {
                    // Download the file in the background and play it when done
                    String currentFile = trackToPlay.uri;
                    if (currentFile != null && currentFile.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(trackToPlay.uri, getSeekProgress());    // Save the seek position
                            // A false return from download means the service could not start it,
                            // and a toast reports that.
                            if (!audioCacheService.download(currentFile, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Without the cache service it can't be decided whether a remote track is cached,
                // so no playback starts.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the surrounding buttons area runs
     * the matching listener.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Look up the views if they aren't cached yet.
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
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A file can be downloaded unless it is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. NONE and
     * every other state allow it, and an unbound cache allows nothing.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus cacheStatus = audioCacheService.getState(filename);
        return cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
    }

    /**
     * Fills every field of the detail screen for the track at trackIndex. An index with no item
     * returns early and leaves currentTrackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem currentAudioItem = playlist.getItem(trackIndex);
        if (currentAudioItem == null) return;

        // Display track information
        currentTrackIndex = trackIndex;

        String currentTrackTitle = currentAudioItem.title;
        String currentTrackDescription = currentAudioItem.description;
        String currentTrackAuthor = "";
        String currentTrackDate = "";
        // A date that DateParser can read is shown relative to now, with abbreviated units and
        // month; a date it can't read is shown as written.
        if (currentAudioItem.date != null && currentAudioItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(currentAudioItem.date);
            Date now = new Date();
            if (parsedDate != null) {
                currentTrackDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                currentTrackDate = currentAudioItem.date;
            }
        }

        // Set the text
        TextView articleTitleTextView = ((TextView) findViewById(R.id.title_text));
        if (articleTitleTextView != null) {
            articleTitleTextView.setText(currentTrackTitle);
        }

        // Display the "{0} of {1}" info showing the track number:
        //
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The track line is one-based: index 0 of a 12-track playlist gives the x_of_y string with
        // 1 and 12.
        if (this.currentTrackIndex != -1 && playlist != null) {
            String trackTextString = getString(R.string.x_of_y, this.currentTrackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackTextString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (currentTrackDate != null && currentTrackDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(currentTrackDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView episodeTextView = (TextView) findViewById(R.id.description_text);
        if (episodeTextView != null) {
            // A missing description is replaced by the no_description string.
            episodeTextView.setText((currentTrackDescription != null) ? currentTrackDescription : getString(R.string.no_description));
        }

        TextView authorTitle = (TextView) findViewById(R.id.artist_heading);
        View authorLine = findViewById(R.id.artist_line);
        TextView authorTextView = (TextView) findViewById(R.id.artist_text);
        // currentTrackAuthor stays an empty string here, so the artist heading, divider line and
        // text are hidden.
        if (currentTrackAuthor.length() > 0) {
            if (authorTitle != null) {
                authorTitle.setVisibility(View.VISIBLE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.VISIBLE);
            }
            if (authorTextView != null) {
                authorTextView.setText(currentTrackAuthor);
                authorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorTitle != null) {
                authorTitle.setVisibility(View.GONE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.GONE);
            }
            if (authorTextView != null) {
                authorTextView.setVisibility(View.GONE);
            }
        }

        updateStatus(currentAudioItem.uri);

        CacheStatus cacheStatus = getCacheStatus(currentAudioItem.uri);
        // The download bar stays visible only while the track's cache state is DOWNLOADING.
        if (cacheStatus != CacheStatus.DOWNLOADING) hideDownloadProgress();

        // Update the total time
        if (currentAudioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(currentAudioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(currentAudioItem.duration * 1000);
            }
        }

        // The saved position comes next, then the menu items and finally the live playback state,
        // which overrides them when the service is on this track.
        restoreSeekProgress(currentAudioItem.uri);
        updateGotoTrackItem();
        updateMenuItems();
        refreshPlaybackState();
        getActivityTitleForAnalytics();
        // The analytics category holds the app name resolved from podcastId; the label is the
        // track title.
        Analytics.trackEvent("Podcast (" +
                AppUtils.getAppName(this, podcastId) +
                ")", "Show Track", currentTrackTitle);
    }

    /**
     * True when the bound service holds this activity's playlist, on any track.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the DOWNLOADING state counts; QUEUED does not.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus cacheStatus = audioCacheService.getState(filename);
        return cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown index, which differs from
     * isCurrentTrackPlaying, which compares the service's track index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus cacheStatus = audioCacheService.getState(filename);
        return cacheStatus == CacheStatus.QUEUED ||
                cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * All four conditions must hold: bound service, a local playlist, the same playlist in the
     * service, and the service on the shown track.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Compares against the shown track's URI, not the service's; null or empty names never match.
     */
    private boolean isPlayingFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * NONE stands for an unbound cache service.
     */
    private CacheStatus getCacheStatus(String filename) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getState(filename);
        }
        return cacheStatus;
    }

    /**
     * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent goes out, so the stored state already matches when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
                if (isCurrentTrackPlaying) {
                    if (audioCacheService != null) audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekProgress = 0;
        if (getSeekBar() != null) {
            seekProgress = seekBar.getProgress();
        }
        return seekProgress;
    }

    /**
     * Shows free text, such as buffering or download progress, instead of a cache-state label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at the shown
     * index.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentPlaylistItem = playlist.getItem(currentTrackIndex);
            if (currentPlaylistItem != null) {
                return currentPlaylistItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps what it showed
     * before.
     */
    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getState(filename);
            setStatusText(cacheStatus);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void restoreSeekProgress(String filename) {
        if (audioCacheService == null) return;
        int seekPosition = audioCacheService.getProgress(filename);
        // Only positive saved positions are applied. A missing or zero position resets the seek
        // bar to 0, so a new track never shows a position left from before.
        if (seekPosition > 0 && getSeekBar() != null) {
            // The max is raised when the saved position lies beyond it. For example, a max of 0
            // and a saved 45000 become a max of 45000 with the bar at the end.
            seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        } else if (getSeekBar() != null) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
        }
    }

    /**
     * The item is shown when the service plays this playlist on a track other than the shown one.
     * The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        // Check if the option needs to be available or not
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean isPlaylistPlaying = audioService != null && currentTrackIndex != -1 && isPlayingPlaylist();
            boolean shouldBeVisible = isPlaylistPlaying && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Keeps the download, cancel and delete items in line with the shown track's cache state.
     * Download needs a remote, uncached file whose state allows it; cancel needs DOWNLOADING;
     * delete needs a remote, downloaded file. With no cache service or playlist, all three are
     * hidden.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        // Check if the option needs to be available or not

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = currentTrack != null &&
                    currentTrack.isRemote() &&
                    !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                boolean isDownloadAvailable = isDownloadable && isDownloadable(currentFile);
                if (downloadItem.isVisible() != isDownloadAvailable) {
                    downloadItem.setVisible(isDownloadAvailable);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isCancelDownloadAvailable = isDownloadable && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != isCancelDownloadAvailable) {
                    cancelDownloadItem.setVisible(isCancelDownloadAvailable);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                // Delete depends only on the file being remote and downloaded, not on
                // isDownloadable, so it shows exactly when download can't.
                boolean isDeleteAvailable = currentTrack != null && currentTrack.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != isDeleteAvailable) {
                    deleteItem.setVisible(isDeleteAvailable);
                    invalidateMenu = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        // Refresh the menu when a visibility changed.
        if (invalidateMenu) {
            // One rebuild covers all three items, and it runs only when one of them changed.
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);

        }
    }

    /**
     * Same branch logic as applyPlaybackState, but it reads the state straight from the bound
     * service. It does nothing while the service is unbound, and shows the controls idle while the
     * service is on another track.
     */
    private void refreshPlaybackState() {
        if (audioService == null) return;
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        // The buttons follow isPlaying, while the status text follows the finer-grained playback
        // state below.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        // Check if the player is currently playing, buffering or stopped.
        PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            // The audio player doesn't know about caching, so buffering is shown here.
            if (playlist != null) {
                AudioItem trackToShow = playlist.getItem(currentTrackIndex);
                if (trackToShow != null && trackToShow.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(trackToShow.uri)) { // Not (yet) in the cache
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Unlike restoreSeekProgress, this ignores any saved position and always shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Always looks the bar up again rather than trusting the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null) return;

        // Make sure the seekbar is at the correct position
        boolean isCurrentTrackPlaying = false;
        if (playlist != null) {
            isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentTrackPlaying = isCurrentTrackPlaying && audioService.currentTrackIndex == currentTrackIndex;
        }

        // When the service is prepared on the shown track, the bar takes the service's duration
        // and position. Otherwise it shows the position saved in the cache.
        if (audioService.isPrepared() && isCurrentTrackPlaying) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            int seekPosition = audioService.getPosition();
            String currentTimeString;
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);

                currentTimeString = TimeFormatter.formatTime(seekPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTimeText(currentTimeString);
            String totalTimeString;

            int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
                totalTimeString = TimeFormatter.formatTime(totalDuration);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTimeText(totalTimeString);
            // Starts the once-a-second polling loop; progressUpdater stops it when playback stops.
            if (audioService.isPlaying()) {
                // Repeat every 1 second (=1000 milliseconds), and only if the track is actually still playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            int previousSeekPosition = 0;
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(currentTrackIndex);
            }
            // With no cache service or no item, the bar is reset to the start and the time text is
            // left untouched.
            if (audioCacheService != null && audioItem != null) {
                previousSeekPosition = audioCacheService.getProgress(audioItem.uri);
                String currentTimeString;

                if (previousSeekPosition > 0) {
                    seekBar.setMax(Math.max(seekBar.getMax(), previousSeekPosition));
                    seekBar.setProgress(previousSeekPosition);

                    currentTimeString = TimeFormatter.formatTime(previousSeekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on the shown track, but
                // the dragged position is saved to the cache either way, as long as the audio
                // service is bound.
                if (fromUser) {
                    if (audioService != null) {
                        boolean isCurrentTrackPlaying = false;
                        if (playlist != null) {
                            isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            isCurrentTrackPlaying = isCurrentTrackPlaying && audioService.currentTrackIndex == currentTrackIndex;
                        }
                        if (isCurrentTrackPlaying) audioService.seekTo(progress);
                        String currentTimeString = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(currentTimeString);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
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

        // The pause button shows only when the service plays the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
    }

    private void startBlinking() {
        if (blinkController != null) blinkController.start();
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up. Afterwards it forces the text
        // visible, so stopping mid-blink never leaves it hidden.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14199_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The ids match those added in onCreateContextMenu. Only the two play entries, and
     * download-and-play when a track exists, fall through to the analytics event at the end; every
     * other entry returns early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 14:
                // Play as a stream
                playCurrentTrack(PlayMode.STREAM);
                break;
            case 15:
                // Play with the preferred mode
                playCurrentTrack(playerType);
                break;
            case 19:
                // Delete
                if (audioCacheService != null) audioCacheService.deleteFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // The false argument downloads without autoplay; the unbound path sends the
                    // same choice as the AUTOPLAY extra.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem playlistCurrentAudioItem = playlist.getItem(this.currentTrackIndex);
                    if (playlistCurrentAudioItem != null) {
                        // A fresh request code per request keeps the pending intents apart. The
                        // pending intent starts playback of this track once the download
                        // completes.
                        int reqId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast14199.getPlayPendingIntent(this, playlist, this.currentTrackIndex, playlistCurrentAudioItem.title, reqId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 17:
                // Stop
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 18:
                // Rewind
                if (isPlayingPlaylist()) {
                    // Rewinds the service and saves 0 for the playlist's current item. The visible
                    // bar resets only if the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getCurrentItem();
                            if (currentAudioItem != null) audioCacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 13:
                // Cancel downloading
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFile());
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // The return value is not used here; the call only precedes the event.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14199");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14199_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode controls layout before the buttons are looked
            // up, since they live inside it.
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and buttons views makes a long press on them open the
            // audio context menu.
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
            // Resolves this podcast's index once; a non-default value is kept.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast14199");
        }

        if (savedInstanceState != null) {
            // Restore saved state into local variables.
            currentTrackIndex = savedInstanceState.getInt("Track");
            // Display the restored track
            if (playlist != null) {
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                }
            }
        }
        // Take the track to show from the intent.
        if (playlist != null) {
            if (currentTrackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast14199_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme until a palette color arrives.
        applyColorScheme(-1);
    }

    /**
     * Builds the long-press menu from the shown track's cache state and the service state. A
     * remote, uncached file gets download, cancel, stream, pause and stop entries; any other file
     * gets play, pause and stop. Rewind and delete are added on both paths. Without the cache
     * service or a playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        boolean isDownloadable;

        // Fill menu options

        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            isDownloadable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());

            if (isDownloadable) {
                // Both entries also need downloadEnabled and a state that allows a new download.
                if (downloadEnabled) {
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only while the file isn't in use or cached
                String currentFile = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheStatus cacheStatus = audioCacheService.getState(currentFile);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = cacheStatus != CacheStatus.STREAMING &&
                            cacheStatus != CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheStatus.PLAYING &&
                            cacheStatus != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // Pause
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so Play is always added and the
                // condition never reaches audioService.
                if (audioService == null) {
                    // Play
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Play
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Pause
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete needs only a downloaded file, so a downloaded track that is not remote still
            // gets it.
            if (this.audioCacheService.isDownloaded(this.getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu
        // toggle visibility later.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item always shows in the action bar with the share icon; with
        // sharing off it is removed.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new request reuses this instance. It adopts the manager's current playlist when there is
     * one and shows the requested index; -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist servicePlaylist = Podcast14199_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null) {
                playlist = servicePlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track, or reports by toast that there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playlistCurrentTrackIndex = playlist.getCurrentIndex();
                    if (playlistCurrentTrackIndex != -1)
                        showTrack(playlistCurrentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                // Launch preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.download:
                // Download
                if (audioCacheService != null) {
                    // Starts a download without autoplay, directly when bound or through a
                    // DOWNLOAD intent when not.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                // Cancel downloading
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFile());
                break;
            case R.id.delete:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            // Builds the text as the title, a parenthesis with the non-empty artist, album and
            // formatted date, then a space and the URI. For example, artist "Ann" and album
            // "Talks" with no date give the title, then (Ann, Talks), then the URI. Without a
            // playlist it is the screen title; with a playlist but no item it is empty.
            case R.id.share:
                // Share
                String textToShare = "";
                // Fall back to the screen title when there is no playlist.
                textToShare = getTitle().toString();
                if (playlist != null) {
                    textToShare = "";
                    AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
                    if (currentAudioItem != null) {
                        // Builds "Title (Artist, Album, Date) URL"
                        textToShare = currentAudioItem.title;

                        String artist = currentAudioItem.artist;
                        String album = currentAudioItem.album;
                        String pubdate = currentAudioItem.date;

                        boolean storeStandAlone = false;
                        if (artist != null && artist.length() > 0) storeStandAlone = true;
                        if (album != null && album.length() > 0) storeStandAlone = true;
                        if (pubdate != null && pubdate.length() > 0) storeStandAlone = true;
                        if (storeStandAlone) {
                            textToShare += " (";

                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasPubdate = pubdate != null && pubdate.length() > 0;

                            if (hasArtist) {
                                textToShare += artist;
                                if (hasAlbum) textToShare += ", " + album;
                                if (hasPubdate) {
                                    Date date = DateParser.parse(pubdate);
                                    if (date != null)
                                        textToShare += ", " + DateUtils.formatDateTime(Podcast14199_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasAlbum) {
                                textToShare += album;
                                if (hasPubdate) {
                                    Date date = DateParser.parse(pubdate);
                                    if (date != null)
                                        textToShare += ", " + DateUtils.formatDateTime(Podcast14199_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasPubdate) {
                                Date date = DateParser.parse(pubdate);
                                if (date != null)
                                    textToShare += DateUtils
                                            .formatDateTime(Podcast14199_Episode.this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                            |
                                                            DateUtils.FORMAT_SHOW_DATE);
                            }

                            textToShare += ")";
                        }

                        textToShare += " " + currentAudioItem.uri;
                    }
                }
                // Create the share intent
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is wrapped in the listening_to string and offered as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
                startActivity(intent);
                break;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                // Same rewind as the context menu: the service seeks to 0, the cache saves 0 for
                // the current item, and the bar resets only for the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getCurrentItem();
                            if (currentAudioItem != null) {
                                audioCacheService.setProgress(currentAudioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on each menu rebuild and recomputes every toggled item. The goto item needs the service
     * on this playlist, with a current index that is valid and not the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check if the option needs to be available or not
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistCurrentTrackIndex = playlist.getCurrentIndex();    // we need to show this item only if the current track can actually be shown
                boolean isVisible = isCurrentPlaylist && (playlistCurrentTrackIndex != -1 && playlistCurrentTrackIndex != currentTrackIndex);
                gotoTrackItem.setVisible(isVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this requires downloadEnabled, and cancel here covers QUEUED as
        // well as DOWNLOADING.
        if (downloadEnabled && audioCacheService != null && playlist != null) {

            String currentFile = getCurrentFile();

            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

    // Save state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current track
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps an existing playlist, for example one adopted in onNewIntent, and otherwise takes
        // the manager's current one.
        if (playlist == null) {
            playlist = Podcast14199_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored index wins over the intent extra; -1 from the extra shows nothing.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Connect to the different services
        if (!serviceBound && !serviceBinding) {
            // Guards against a second bindService while a connection is still pending. onStop
            // clears the flag.
            serviceBinding = true;

            // The START intent with player type 2 is only bound here, not started;
            // startAudioService starts the service when playback begins.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheConnecting) {
            audioCacheConnecting = true;
            // Also start the service so it stays alive after unbinding.
            Intent audioCacheServiceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            // BIND_IMPORTANT together with BIND_AUTO_CREATE creates the cache service if needed
            // and binds it at raised importance.
            bindService(audioCacheServiceIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, the cache files are reloaded as they would be on connection,
            // picking up changes made while stopped.
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14199" + "_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so every start registers it once.
        if (audioServiceReceiver == null) {
            // Start listening to events
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Start listening to events
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");

            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Start listening to events
            IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
            }
        }

        // When the services are already bound this shows the live or saved position; otherwise the
        // connection callbacks update the bar later.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while the reference is still valid.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // The connection is also unbound while binding is only pending, because bindService was
        // already called for it.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheConnecting) {
            // Detach our existing connection.
            unbindService(audioCacheServiceConnection);

            audioCacheBound = false;
            audioCacheConnecting = false;
            audioCacheService = null;
        }

        // Stop listening to broadcasted events
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textPaletteColor) {
        // -1 means no swatch, so the backgrounds keep their current color; the text tint is
        // applied in any case.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textPaletteColor);
    }

    @Override
    protected void setContentView() {
        // The main layout contains the ViewStub that onCreate fills with the episode controls.
        setContentView(R.layout.audio_episode_main);
    }

    // Play button click listener
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode, then logs a play event.
            playCurrentTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14199");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Has an effect only while the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Receiver to receive state and progress information from the music service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles the service's state, position, track and error broadcasts; the now-playing
            // text is ignored.
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // Only handle state changes of the track shown by this activity.
                if (playerType == 2 &&
                        playlist != null &&
                        currentAudioItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentAudioItem.isSameAs(playlist.getCurrentItem())) {
                    // newState must be a PlaybackState constant name, because Enum.valueOf throws
                    // on null or unknown names.
                    applyPlaybackState(PlaybackState.valueOf(newState));
                    if (PlaybackState.valueOf(newState) == PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Only care about this when we're playing this file.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Positions for any other file are ignored. Matching ones move the bar and are
                // saved to the cache, so the resume point follows playback.
                if (isPlayingFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        String currentTimeString = TimeFormatter.formatTime(seekPosition);
                        setCurrentTimeText(currentTimeString);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }

                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text isn't shown here.
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int newItemIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Any index of this playlist other than the shown one is passed on, and showTrack ignores indexes
                // without an item.
                if (newItemIndex != currentTrackIndex && isPlayingPlaylist()) {
                    showTrack(newItemIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error label shows only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receiver to receive progress information from the file downloader.
     */
    public
            class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every branch acts only when the broadcast's URI equals the shown track's file.
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);
                    // A known total shows "x of y" text and moves the progress bar; an unknown
                    // total shows only the bytes received and leaves the bar as it is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        // Don't display total bytes, since it's not known.
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    // Cancellation shows the CANCELLED label, hides the bar and rechecks the
                    // download items.
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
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

    /**
     * Receiver to receive status information from the audio cache service.
     */
    public
            class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED broadcast for either the shared cache file or this podcast's file refreshes
            // the menu items, since cached states may have changed.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast14199" + "_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);

                    // Records DOWNLOADED for the file, together with the live position when the
                    // audio service is playing or paused on this track.
                    updateCacheStatus(downloadingFromUri, CacheStatus.DOWNLOADED);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // Only care about this when the current track was deleted.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                // The deleted notice stays for 4.5 seconds. After that, the status shows PLAYING
                // or PAUSED from the service, or else the cache state, and the menu items are
                // refreshed.
                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast14199_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                // Unlike the downloader's cancel broadcast, this one leaves the progress bar
                // visible.
                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Only care about this when the current track is being downloaded.
                String downloadingFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (downloadingFromUri != null && downloadingFromUri.length() > 0 && downloadingFromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String changeFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

                // Applies a state change for the shown file. The STATUS extra must name a
                // CacheStatus constant, because valueOf throws on any other name.
                if (changeFile != null && changeFile.length() > 0 && changeFile.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (status != null) {
                        CacheStatus cacheStatus = CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
