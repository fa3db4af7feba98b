/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart fetches the playlist, loads the selected track into the
 * views, binds the audio and cache services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both services and unregisters the receivers. Play, pause, context-menu
 * and options-menu actions become service calls or intents, choosing between direct play, cached
 * play, streaming or a queued download. The receivers and a one-second ticker feed playback state,
 * position and download progress back into the seek bar, status text, play/pause buttons and menu
 * item visibility, mostly filtered to the URL of the track on screen.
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
 * Screen for a single episode; all playback goes through AudioService and all caching through
 * AudioCacheService, so nearly every method first checks whether the matching service reference is
 * bound.
 */
public class Podcast15308_Episode extends MivorioActivity {

    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, the
     * Download and Download-and-play context entries are not added and the download, cancel and
     * delete options are hidden whenever the menu is prepared.
     */
    private static boolean downloadEnabled = false;
    /**
     * Background colour from the toolbar swatch, applied to the controls and header layouts in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate looks the index up through AppUtils; loadTrack uses it only to build
     * the analytics category name.
     */
    int podcastId = -1;
    /**
     * Playlist shown by this screen; when it equals the service's playlist, the connection
     * callback swaps in the service's own instance, so both then read the same current index.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 when none is loaded; loadTrack sets it only
     * after it finds an item at the index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;

    /**
     * Set only between onServiceConnected and onServiceDisconnected or onStop, so every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true inside the connection callback, while serviceBindRequested is set as
     * soon as bindService is called, so onStart and startAudioService do not bind a second time
     * while the callback is still pending; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same lifecycle as audioService but bound through cacheServiceConnection; it holds the
     * per-URL cache status and the stored playback progress used to restore the seek bar.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Receives download progress, cancel and error broadcasts; created and registered in onStart,
     * unregistered and dropped in onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Route Play takes for a remote track with no cached copy; onStart overwrites it with the
     * default from PodcastPreferences on each start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * These view references are looked up lazily on first use; onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped by the blink runnable each time it runs, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean statusVisible;
    /**
     * Used to post the delayed status restore that follows a cache delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Menu items captured in onCreateOptionsMenu and then shown or hidden by updateGotoMenuItem,
     * updateOptionsMenu and onPrepareOptionsMenu; all stay null until the menu is first created.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Colour for the control icons and header texts; applyTint replaces it either with the colour
     * passed in or with the toolbar theme's text colour.
     */
    private int toolbarTint = 0xdfffffff;

    /**
     * One instance of each listener is kept, so updatePlayPauseButtons can swap the buttons
     * layout's click target between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs the runnable built in the constructor; the two blinking helpers below are its only
     * callers of start and stop.
     */
    private BlinkController blinkController;

    /**
     * Connection for the playback service; on connect it reconciles this screen's playlist with
     * whatever playlist the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if that yields null the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;
            // The seek bar is synced before the playlist is reconciled, so position and play/pause
            // buttons reflect the service as soon as it is bound.
            syncSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist and player type 2, the same
                // value this screen puts in its intents and checks in STATE_CHANGED broadcasts; an
                // equal playlist is instead adopted from the service so both share one current
                // index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isEqualTo(servicePlaylist))
                    playlist = servicePlaylist;
                else {
                    // Check if service is active
                    AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                    // A different playlist in the service is replaced only when the service is not
                    // preparing, playing or paused, so a session started elsewhere keeps running
                    // untouched.
                    if (playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Playing && playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Invalidating makes onPrepareOptionsMenu recompute the go-to item against the
                // service that is now bound.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the very track shown here, stopBlinking is
                    // called, which starts the blink controller so the current-time text toggles.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                if (track.isSameAs(audioService.getCurrentItem()))
                                    stopBlinking();
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // the service uses player type 2 and the playlist records this activity's class
                // name, either exactly or as a contained fragment; it then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className1 = Podcast15308_Episode.this.getClass().getName();
                    if (className1.equals(servicePlaylist.className) || className1.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference and bound flag are reset; serviceBindRequested stays set, so
            // onStart will not bind again until onStop clears it.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service; on connect it loads the cache files and then fills status,
     * stored progress and menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Unlike the audio connection, cacheBound is set even when the reference turns out to
            // be null.
            cacheBound = true;
            if (audioCacheService != null) {
                // The general cache file is made current before the episode-specific file is
                // merged into it; onStart repeats this same pair of calls when the service is
                // already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast15308_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Status text comes from the cache state recorded for the track's URL.
                        refreshStatus(track.uri);

                        // Restore progress
                        boolean playing = false;
                        // Stored progress is restored only when the audio service is not on this
                        // playlist and track; otherwise syncSeekBar has already taken the live
                        // position from the service, and the stored value would overwrite it.
                        if (audioService != null) {
                            Playlist pl = audioService.getPlaylist();
                            if (playlist.isEqualTo(pl)) {
                                if (audioService.currentTrackIndex == trackIndex)
                                    playing = true;
                            }
                        }
                        if (!playing) {
                            restoreProgress(track.uri);
                        }
                    }

                    // Update options menu
                    updateOptionsMenu();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later cache call fall back to the null branches,
            // such as the intent-based delete and download paths.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The constructor only builds the blink controller; its runnable touches currentTimeText only
     * once that view has been looked up.
     */
    public Podcast15308_Episode() {
        blinkController = new BlinkController(new Runnable() {
            @Override public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                    statusVisible = !statusVisible;
                }
            }
        });
    }

    /**
     * Finds the seek bar lazily; callers check this for null and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for url and falls back to seedStatus when the service is
     * missing or reports NONE. For example, a playing track with no cache record resolves to
     * PLAYING, while a DOWNLOADED record stays DOWNLOADED.
     */
    private CacheStatus resolveCacheState(String url, CacheStatus seedStatus)
    {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getState(url);
        if (status == CacheStatus.NONE)
            status = seedStatus;
        return status;
    }

    /**
     * Applies one tint to the play and pause icons and to the current time, status, total time,
     * track and date texts; any view not in the layout is skipped.
     */
    private void applyTint(int tintColor)
    {
        // 0xffffffff is the request to use the toolbar theme's text colour; if the theme attribute
        // is not set, toolbarTint keeps its earlier value, which starts at 0xdfffffff.
        if (tintColor == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarThemeId);
                tintColor = ThemeUtils.getTextColor(context);
                toolbarTint = tintColor;
            }
        } else {
            toolbarTint = tintColor;
        }

        ImageView imageView;

        // Play
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps only the icon's opaque shape and paints it entirely in the tint colour.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Current time text
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        // Status text
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        // Total time text
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        // Track text
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        // Date text
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * Sends the intent to the service and binds it when not yet bound; an already bound service
     * only needs the seek bar resynced.
     */
    private void startAudioService(Intent intent)
    {
        // startService runs first so the command reaches the service as a start command even while
        // a bind is still pending.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Adds an item only if its id is not in the menu yet, so several branches of
     * onCreateContextMenu can request the same entry without creating duplicates.
     */
    private static void addContextItem(final ContextMenu menu, int id, int stringId)
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    /**
     * Looks up the status view lazily; STOPPED and READY show an empty status while every other
     * state shows its label.
     */
    private void setStatusText(CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            String statusStr = "";
            if (cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY)
                statusStr = cacheStatus.getLabel(this);
            statusText.setText(statusStr);
        }
    }

    /**
     * Starts the shown track in the preferred playMode and records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast15308");
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Three routes. Local and resource tracks always play directly, and live streams stream
     * directly. Cached remote tracks play from the cache. Uncached remote tracks either stream or,
     * in download mode, are only queued for download.
     */
    private void playTrack(PlayMode playMode)
    {
        // Nothing happens without a playlist or with an index the playlist rejects, for example -1
        // before any track is loaded.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service receives this playlist and auto-play before the PLAY intent is sent, so the
        // TRACK_INDEX extra indexes the same list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            // This test already covers every non-remote track, so the following branch is reached
            // only for remote tracks that are not live streams.
            if (track.isLocalFile() || track.isAsset() || track.isLiveStream() || !track.isRemote()) {
                // Local tracks and live streams are played directly
                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                // Keep track of the seek position
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                // Provide the information to the cache service
                if (audioCacheService != null)
                    audioCacheService.setProgress(track.uri, seekPosition);
                // Remote live streams show STREAMING, while local and asset tracks show PLAYING.
                setStatusText(track.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                startAudioService(intent);
            } else if (!track.isLiveStream() && track.isRemote()) {
                // Remote track, check to see if it's in the cache

                if (audioCacheService != null) {
                    // A downloaded copy is played from the cache regardless of playMode; only
                    // missing copies fall through to the stream-or-download choice.
                    boolean inCache = audioCacheService.isDownloaded(track.uri);
                    if (inCache) {
                        // Play cached file
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                        // Load cached file
                        audioCacheService.setProgress(track.uri, seekPosition);

                        // Update the status
                        CacheStatus cacheStatus = CacheStatus.PLAYING;
                        // If the service is already streaming this same URL, the status keeps
                        // saying STREAMING even though a cached copy exists.
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                cacheStatus = CacheStatus.STREAMING;
                        }
                        setStatusText(cacheStatus);

                        startAudioService(intent);
                    } else {
                        // Track is not in cache, use the specified playMode
                        if (playMode == PlayMode.STREAM) {
                            // Stream the track
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                            // Keep track of the seek position
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                            // Provide the information to the cache service
                            audioCacheService.setProgress(track.uri, seekPosition);

                            // Update the status
                            CacheStatus cacheStatus = CacheStatus.STREAMING;
                            // The mirror case: a service already playing this URL from its cached
                            // copy shows PLAYING instead of STREAMING.
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
                                    cacheStatus = CacheStatus.PLAYING;
                            }
                            setStatusText(cacheStatus);
                            startAudioService(intent);
                        } else {
                            // Download mode only queues the download and starts no playback;
                            // nothing happens when canDownload refuses the URL or the URL is
                            // empty.
                            if (canDownload(track.uri)) {
                                String url = track.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The bar position is stored as the URL's progress before
                                        // the download is requested.
                                        int seekTo = getSeekPosition();
                                        audioCacheService.setProgress(track.uri, seekTo);

                                        // The returned flag reports whether the download could
                                        // start; false shows a toast and leaves the status as it
                                        // was.
                                        boolean wasStarted = audioCacheService.download(url, true);
                                        // The download could not be started
                                        if (!wasStarted) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the cache service a remote track cannot be checked against the
                    // cache, so only a toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise, and points taps on the
     * surrounding layout at the matching listener; all three views are found lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when a cache service is bound and the URL is not QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING.
     */
    private boolean canDownload(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getState(url);
        if (cacheStatus == CacheStatus.QUEUED)
            return false;

        if (cacheStatus == CacheStatus.DOWNLOADING)
            return false;

        if (cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING)
            return false;

        return true;
    }

    /**
     * Fills the views for the track at index and syncs status, progress, menus and playback state;
     * an index with no item leaves everything unchanged, including trackIndex.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(index);
        if (track == null)
            return;

        trackIndex = index;
        String title = track.title;
        String description = track.description;
        String formattedDate = "";
        // A parsed date becomes a span relative to now with minute resolution and abbreviated
        // units; a date string that does not parse is shown exactly as stored.
        if (track.date != null && track.date.length() > 0) {
            Date date = DateParser.parse(track.date);
            Date now = new Date();
            if (date != null) {
                formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else formattedDate = track.date;
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // trackIndex was just set from an existing item, so the "x of y" text gets a 1-based
        // position: index 2 in a 10-item list passes 3 and 10.
        if (trackIndex == -1 || playlist == null) {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        } else {
            String trackNumText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackNumText);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        // An empty date hides the row instead of leaving a blank line.
        if (formattedDate != null && formattedDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(formattedDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description is replaced by the no_description string; an empty one is shown
            // as it is.
            if (description == null)
                description = getString(R.string.no_description);
            descriptionText.setText(description);
        }

        String artist = "";

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // The artist heading, separator line and text are shown or hidden together; with artist
        // left empty here, all three are hidden.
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

        // Status text comes from the cache state before playback state is applied at the end.
        refreshStatus(track.uri);

        // The download progress bar stays visible only while the cache reports DOWNLOADING for
        // this URL.
        CacheStatus downloadState = resolveDownloadState(track.uri);
        if (downloadState != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Set total duration
        if (track.duration > 0) {
            // The bar's max is the duration times 1000, so a duration of 1800 gives 1800000; a
            // track without a positive duration keeps the previous max.
            setTotalTime(TimeFormatter.formatDuration(track.duration));
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }

        // Restoring after the max is set means the Math.max in restoreProgress only widens the
        // range for a stored position beyond the duration.
        restoreProgress(track.uri);

        // Update options menu - need this to determine if download options should be active
        updateGotoMenuItem();
        updateOptionsMenu();

        // Live playback state is applied last, so it overrides the stored progress and status when
        // the service is on this track.
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        // The analytics category includes the app name looked up for podcastId, and the label is
        // the track title.
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * True when the bound service holds a playlist equal to this one, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()));
    }

    /**
     * Used for the cancel option in updateOptionsMenu; a QUEUED URL does not count here.
     */
    private boolean isDownloading(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getState(url);
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the cancel entries in the context menu and onPrepareOptionsMenu; QUEUED counts as
     * well as DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getState(url);
        return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * Stricter than isPlaylistActive because the service must also be on trackIndex; it is false
     * whenever no service is bound, which lets callers use audioService right after it returns
     * true.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty url never matches, so the empty string getCurrentUrl returns without a track
     * matches nothing.
     */
    private boolean isCurrentFile(String url)
    {
        boolean isCurrent = false;
        if (url != null && url.length() > 0) {
            String currentUrl = getCurrentUrl();
            isCurrent = url.equals(currentUrl);
        }
        return isCurrent;
    }

    /**
     * Like resolveCacheState but with no fallback: NONE when no cache service is bound.
     */
    private CacheStatus resolveDownloadState(String url)
    {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getState(url);
        return cacheStatus;
    }

    /**
     * Sets the three download items' visibility directly and invalidates the menu only when one
     * actually changed, so repeated broadcasts do not redraw it needlessly.
     */
    private void updateOptionsMenu() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            // remoteTrack means remote and not yet downloaded; download also needs canDownload,
            // cancel needs an active download and delete needs a downloaded copy, so download and
            // delete are never visible together.
            boolean remoteTrack = track != null && track.isRemote() && !audioCacheService.isDownloaded(url);

            // remote tracks not in cache can be downloaded
            boolean visible = false;
            if (downloadItem != null) {
                visible = remoteTrack && canDownload(url);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            // remote tracks currently being downloaded can be canceled
            visible = false;
            if (cancelDownloadItem != null) {
                visible = remoteTrack && isDownloading(url);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            visible = false;
            if (deleteItem != null) {
                visible = track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            // If there is no audioCacheService or playlist then hide the item from the menu
            if (downloadItem != null) {
                // Without a cache service or playlist all three items are hidden, again
                // invalidating only on a change.
                boolean visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        // One invalidation covers however many items changed; onPrepareOptionsMenu then runs with
        // its own rules.
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Returns "" rather than null when no track is loaded, so callers can call equals and length
     * on the result directly.
     */
    private String getCurrentUrl()
    {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service the status text is left unchanged.
     */
    private void refreshStatus(String url)
    {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getState(url);
            setStatusText(cacheStatus);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A stored position of 0 or less resets the bar to 0, so a new track never shows a position
     * left from before.
     */
    private void restoreProgress(String url)
    {
        // Restore progress
        if (audioCacheService != null) {
            // A stored position beyond the bar's max raises the max first; for example a stored
            // 95000 with a max of 90000 sets the max to 95000 and then the progress.
            int seekPosition = audioCacheService.getProgress(url);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows the go-to item only when the service plays this playlist but a different track than
     * the one on screen, and invalidates the menu only when the visibility changes.
     */
    private void updateGotoMenuItem()
    {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean isActive = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != isActive) {
                gotoTrackItem.setVisible(isActive);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and track; the cache entry is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        boolean isPlaying = isCurrentPlaying();
        if (audioService != null && playlist != null && isPlaying) {
            if (audioCacheService != null) {
                // Mark the current track as paused in the cache
                audioCacheService.setState(getCurrentUrl(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when no seek bar exists, so play requests then start from the beginning.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    /**
     * Unlike setStatusText, writes any text, such as buffering, deleted, error or download
     * progress messages.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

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

    /**
     * The reachability check uses the "material" variant of the parent screens.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15308_activity_title);
    }

    @Override
    protected void setContentView() {
        // This layout supplies the controls stub, seek bar, header texts and ad container that
        // onCreate and the helpers look up.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int color) {
        // A bgColor of -1 leaves the controls and header backgrounds as they are; the tint is
        // applied with color in either case.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTint(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, since it calls the setContentView hook that provides the
        // views used below.
        super.onCreate(savedInstanceState);

        // Initialize LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15308_activity_title);

        // The controls stub is inflated from episode_controls; with NO_ID the inflated root keeps
        // the id from its own layout. The stub is hidden if inflation returns null.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Register event handlers
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play, pause and their container get click listeners and a registered context menu, so a
        // long press on any of them opens the playback context menu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // The podcast index is resolved once per instance from this screen's base class name.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast15308");

        if (savedInstanceState != null) {
            // Restore selected track, which will restore the tracks metadata
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        // The launch extra and manager playlist are taken here only when a playlist exists and no
        // index was restored; onStart handles the other cases.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field; loadTrack sets the field only if the index has an
                // item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15308_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content ad container right after the views exist.
        AdLoader.loadAd(this, adLayout);

        // Configure volume to use music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff asks applyTint for the toolbar theme's text colour before any swatch arrives.
        applyTint(0xffffffff);
    }

    /**
     * Builds the menu from the cache and playback state of the shown track; without a cache
     * service or playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            boolean remoteTrack = track != null && track.isRemote();
            boolean currentInCache = audioCacheService.isDownloaded(getCurrentUrl());
            // Local tracks and cached remote tracks get play, pause and stop entries; uncached
            // remote tracks get download, cancel, stream, pause and stop entries.
            if (!remoteTrack || currentInCache) {
                if (audioService == null) {
                    // With no service isCurrentPlaying is false, so Play is added and
                    // audioService.isPlaying is not evaluated.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this track is playing, pause only while it plays, and
                    // stop while it plays or is paused.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries require both the static switch and canDownload for the current
                // URL.
                if (downloadEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addContextItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addContextItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered for a queued URL as well as one that is downloading.
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addContextItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();

                // If audio cache service is available then use it to determine the status

                boolean visible = true;
                // Stream is hidden while the URL is streaming, downloading, downloaded, playing or
                // paused, and offered for any other state.
                if (audioCacheService != null) {
                    CacheStatus state = audioCacheService.getState(url);
                    if (state == CacheStatus.STREAMING ||
                            state == CacheStatus.DOWNLOADING ||
                            state == CacheStatus.DOWNLOADED ||
                            state == CacheStatus.PLAYING ||
                            state == CacheStatus.PAUSED)
                        visible = false;
                }
                if (visible) {
                    addContextItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
                }

                // isCurrentPlaying being true implies the service is bound, so audioService is
                // non-null when isPlaying runs.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past 0; this reads the field directly, so it is
            // skipped while the bar has not been looked up.
            if (seekBar != null && seekBar.getProgress() > 0)
                addContextItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered for any downloaded copy, whichever branch above ran.
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                addContextItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Context menu ids 11 to 19, all distinct, matched in onContextItemSelected.
     */
    private static final int CONTEXTMENU_PLAY = 15;
    private static final int CONTEXTMENU_STREAM = 14;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_REWIND = 18;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * Handled cases that return true skip analytics; PLAY, STREAM and a DOWNLOAD_AND_PLAY with a
     * track break out of the switch and record a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXTMENU_PLAY:
                playTrack(playMode);
                break;
            case CONTEXTMENU_PAUSE:
                boolean isPlaying = isCurrentPlaying();
                if (isPlaying) {
                    pausePlayback();
                }
                return true;
            case CONTEXTMENU_STOP:
                // STOP is sent only if the service holds this playlist, so a session from another
                // screen is not stopped.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXTMENU_DELETE:
                // A bound cache service deletes directly; otherwise a DELETE intent with the URL
                // starts the service to do it.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps this pending intent distinct from ones
                        // created earlier for other downloads.
                        int requestCode = RequestCodes.next();
                        // The pending intent is built to play this track of this playlist once the
                        // download finishes.
                        PendingIntent pendingIntent = Podcast15308.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (audioCacheService != null) {
                            // The intent fallback carries the same autoplay flag and pending
                            // intent as extras.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // This break leaves the switch to record analytics; without a playlist or
                        // track the case returns true with no event.
                        break;
                    }
                }
                return true;
            case CONTEXTMENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXTMENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case CONTEXTMENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case CONTEXTMENU_REWIND:
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item; the bar is reset only when the shown track is the
                    // one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                // Unknown ids go to the base class, which decides whether they are handled.
                return super.onContextItemSelected(item);
        }

        // If the context menu is handled then track the result
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast15308");
        return true;
    }

    /**
     * Inflates the options menu and keeps the items the visibility helpers toggle; share stays
     * only when showShareItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and menu to finish building the menu.
        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Preferences and share build an intent and break to the shared startActivity at the end;
     * every other handled item returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            // Go-to loads the playlist's current index; a missing current track or playlist shows
            // a toast instead.
            case R.id.goto_current_track:
                int msgId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    msgId = R.string.no_current_track;
                } else {
                    msgId = R.string.error_no_playlist;
                }
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                return true;
            // Downloads without autoplay, through the service or a DOWNLOAD intent when unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same steps as the context menu's rewind entry.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // STOP only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The share text defaults to the activity title and is replaced by track details
                // when a playlist exists.
                String title = getTitle().toString();

                if (playlist != null) {
                    String text = "";
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String titleWithDetails = track.title;
                        String artist = track.artist;
                        String album = track.album;

                        //
                        // Build the formatted string...
                        //

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        String releaseDate = track.date;
                        boolean hasDate = releaseDate != null && releaseDate.length() > 0;

                        // Track(Artist, Album, Date)
                        // Track(Artist, Album)
                        // Track(Artist, Date)
                        // Track(Album, Date)
                        // Track(Artist)
                        // Track(Album)
                        // Track(Date)
                        // Track

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            // Details go in parentheses, comma-separated, in the order artist,
                            // album, date; for title "Ep 5" with album "Season 2", no artist and a
                            // parseable date, the result is "Ep 5 (Season 2, <date>)". A date that
                            // does not parse is left out.
                            titleWithDetails += " (";
                            if (hasArtist) {
                                titleWithDetails += artist;
                                if (hasAlbum)
                                    titleWithDetails += ", " + album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(releaseDate);
                                    if (dateValue != null)
                                        titleWithDetails += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                titleWithDetails += album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(releaseDate);
                                    if (dateValue != null)
                                        titleWithDetails += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(releaseDate);
                                if (dateValue != null)
                                    titleWithDetails += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            titleWithDetails += ")";
                        }

                        // The track URI follows after one space; with no item at trackIndex the
                        // text stays empty.
                        text = titleWithDetails + " " + track.uri;
                    }
                    title = text;
                }

                // The listening_to string wraps the text, sent as plain text through ACTION_SEND.
                final String message = getString(R.string.listening_to, title);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Reuses this instance for a new launch: the manager's playlist replaces the current one when
     * present, and TRACK_INDEX is loaded when given; without the extra the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast15308_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The saved "Track" value is read back in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }

    /**
     * Runs on every start: loads the track, reads the play mode, binds both services if needed,
     * registers receivers and syncs the bar; onStop undoes the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the current playlist
        if (playlist == null)
            playlist = Podcast15308_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A kept trackIndex wins over the launch intent's extra, so a restart shows the last
            // track shown.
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

        // Update from preferences
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            // The audio service is only bound here with a START action; startAudioService starts
            // it when playback is requested.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);

            // Set the preferred player type to use
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, and BIND_IMPORTANT asks the system to
            // rank it as important as this activity.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // An already bound cache service reloads the same two files the connection callback
            // loads.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15308_cache.dat");
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {
            final String STATE_CHANGED = "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED";
            final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String POSITION_CHANGED = "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED";
            final String TRACK_CHANGED = "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED";
            final String ERROR = "com.mivorio.dev430593.app453820.broadcast.ERROR";

            // Create filter to catch broadcasts from the audio service
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver instance
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the localBroadcastManager
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final String PROGRESS = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS";
            final String DOWNLOADED = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED";
            final String CANCELLED = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED";
            final String ERROR = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR";

            // The file downloader filter lists downloaded, progress, cancelled and error actions.
            IntentFilter filter = new IntentFilter(DOWNLOADED);
            filter.addAction(PROGRESS);
            filter.addAction(CANCELLED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();

            // Register the localBroadcastManager
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            final String DOWNLOADED = "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED";
            final String ALREADY_IN_CACHE = "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE";
            final String DELETED = "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED";
            final String CANCELLED = "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED";
            final String STATUS_CHANGE = "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE";
            final String ERROR = "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR";

            IntentFilter filter = new IntentFilter(DOWNLOADED);
            filter.addAction(STATUS_CHANGE);
            filter.addAction(ALREADY_IN_CACHE);
            filter.addAction(DELETED);
            filter.addAction(CANCELLED);
            filter.addAction(ERROR);
            // The cache receiver also listens for LOADED and DOWNLOADING, handled in its first two
            // branches.
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioCacheReceiver = new AudioCacheServiceReceiver();

            // Register the localBroadcastManager
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }

        }

        // Syncing last lets the bar use services bound earlier; while a bind is pending it does
        // nothing, and the connection callback repeats it.
        syncSeekBar();
    }

    /**
     * Re-finds the bar every call and needs a bound service; the live position is used when the
     * service is on this track, the stored cache progress otherwise.
     */
    private void syncSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Get current track by comparing
            boolean isPlaying = false;
            boolean isCurrentTrack = false;
            if (playlist != null)
                isPlaying = playlist.isEqualTo(audioService.getPlaylist());
            if (isPlaying)
                isCurrentTrack = audioService.currentTrackIndex == trackIndex;

            int duration;
            int currentPosition;
            // The live source is used only when the service is prepared and on this track; the max
            // becomes the service's duration, and the ticker starts if it is playing.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                // Total time shows the service duration, or "0:00" when it is not positive.
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Sync to current position
                if (audioService.isPlaying()) {
                    // The first tick runs after 1000 ms and reschedules itself while playback
                    // continues.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                // Not playing this track...
                AudioItem track = null;
                // Stored progress from the cache is used, widening the max as restoreProgress
                // does; with no cache or track the bar goes to 0.
                if (playlist != null)
                    track = playlist.getItem(trackIndex);
                if (audioCacheService != null && track != null) {
                    // Get current progress from cache, since audio isn't playing
                    currentPosition = audioCacheService.getProgress(track.uri);
                    if (currentPosition > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), currentPosition));
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each sync so it always reads the current fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only user drags act: the service seeks only if it is on this track, while
                    // the time text and stored progress update either way, so dragging a track
                    // that is not playing sets its resume point for the next Play.
                    if (fromUser && audioService != null) {
                        boolean isPlaying = false;
                        boolean isCurrentTrack = false;
                        if (playlist != null)
                            isPlaying = playlist.isEqualTo(audioService.getPlaylist());
                        if (isPlaying)
                            isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            // Update play/pause buttons based on current state
            boolean statePlaying = false;
            // The pause button shows only while the service plays this very track.
            if (audioService != null && audioService.isPlaying())
                if (isCurrentTrack)
                    statePlaying = true;
            updatePlayPauseButtons(statePlaying);
        }
    }

    /**
     * Every second it copies the service position into the bar while the service is on this track;
     * it reschedules only while playing, so a pause gets one final update and then stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Paused also counts so the final position is drawn once after a pause.
                boolean playing = (audioService.isPlaying() || audioService.isPaused()) ? true : false;
                if (playing) {
                    boolean isCurrentTrack = false;
                    if (playlist != null && playlist.isEqualTo(audioService.getPlaylist()))
                        if (audioService.currentTrackIndex == trackIndex)
                            isCurrentTrack = true;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String currentTime = TimeFormatter.formatTime(position);
                            setCurrentTime(currentTime);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * The cache is saved before unbinding, since the reference is nulled right after.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the audio cache if it changed
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Check for player reference, then unbind
        if (serviceBound || serviceBindRequested) {
            // Flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Check for cache reference, then unbind
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcasts and clean-up
        if (audioServiceReceiver != null) {
            // Unregistering and nulling lets onStart register fresh receivers on the next start.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are cleared and looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used for the paused state; starting the controller runs the runnable that toggles the
     * current-time text's visibility.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the controller and forces the current-time text visible, since toggling may have
     * stopped on an invisible phase.
     */
    private void startBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes the go-to and download items on each menu preparation; cancel here uses
     * isQueuedOrDownloading, while updateOptionsMenu uses isDownloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isEqualTo(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Go-to is visible when the service holds an equal playlist whose current index is
                // set and is not the track on screen.
                gotoTrackItem.setVisible(isPlaying && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need the static switch, a cache service and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean remoteTrack = track != null && track.isRemote() && !audioCacheService.isDownloaded(url);

            if (downloadItem != null) {
                boolean visible = remoteTrack && canDownload(url);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = remoteTrack && isQueuedOrDownloading(url);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());
                deleteItem.setVisible(visible);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load repeats the ad request made in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Applies the service's state when it is on this track, matching the STATE_CHANGED branch of
     * AudioServiceReceiver; a bound service on another track just shows the play button.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null && isCurrentPlaying()) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                syncSeekBar();
                startBlinking();

                String url = getCurrentUrl();
                CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.PLAYING);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped resets the bar and resolves status with a STOPPED fallback, which
                // setStatusText shows as empty.
                resetProgress();
                startBlinking();

                // get the current status and set the status text
                String url = getCurrentUrl();
                CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.STOPPED);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering is shown only for a remote track with no downloaded copy.
                        if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

            }
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            startBlinking();
        }
    }

    /**
     * Resets the bar to 0 and the current time to "0:00", looking the bar up if needed.
     */
    private void resetProgress()
    {
        // Clear the seek bar and the current time text

        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Turns playback broadcasts from the audio service into updates of buttons, bar, status and
     * shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // State applies only for player type 2 with the playlist's current index at
                // trackIndex and the broadcast item equal to that item; any other update,
                // including another screen's playback, resets the bar and shows the play button.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant; another value makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startBlinking();

                        String url = getCurrentUrl();
                        CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();

                        // get the current status and set the status text
                        String url = getCurrentUrl();
                        CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.STOPPED);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri))) {
                                    setStatusMessage(context.getString(R.string.buffering));
                                }
                            }
                        }

                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        // The go-to item is refreshed when playback starts.
                        updateGotoMenuItem();
                    }
                } else {
                    // Playback is either playing a different track or nothing at all
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by the FILE URL and refresh both the bar and the
                // stored progress.
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(url)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(url, seekPosition);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not handled on this screen
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Follows the service to another track within this playlist, so the screen shows
                // what is playing.
                if (isPlaylistActive() && track != trackIndex) {
                    // Load the new track
                    loadTrack(track);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Errors set the ERROR status only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into menu, status and progress-bar updates for the current
     * URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    // LOADED matters only for the two cache files this screen loads.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast15308_cache.dat")) {
                        // Update options menu (which may handle the forced invalidation)
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateOptionsMenu();
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // When the service holds this track, its current position is stored
                            // together with DOWNLOADED. Otherwise only the status changes, and the
                            // stored position is left as it was.
                            int seekTo = -1;
                            if (isCurrentPlaying())
                                seekTo = audioService.getPosition();
                            if (seekTo != -1)
                                audioCacheService.setProgressWithState(url, seekTo, CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setState(url, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms, then the status is rebuilt from
                        // the service's playing or paused state or from the cache state, and the
                        // menu is refreshed.
                        if (handler != null) {
                            // Restore the regular status text after a delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        boolean playing = audioService.isPlaying();
                                        if (playing) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else {
                                            boolean paused = audioService.isPaused();
                                            if (paused)
                                                setStatusText(CacheStatus.PAUSED);
                                            else {
                                                if (audioCacheService != null) {
                                                    setStatusText(audioCacheService.getState(getCurrentUrl()));
                                                }
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentUrl()));
                                        }
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }

                        // toast the delete notice
                        Toast.makeText(Podcast15308_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get the current status and set the status text
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        CacheStatus cacheStatus = CacheStatus.CANCELLED;
                        // Cancelled downloads show CANCELLED and refresh the menu, so Download can
                        // return.
                        setStatusText(cacheStatus);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the current status and set the status text
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message is shown in the error_message format;
                            // otherwise the ERROR label.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            CacheStatus cacheStatus = CacheStatus.ERROR;
                            setStatusText(cacheStatus);
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URL in FILE rather than FROM_URI, and its STATUS name
                // is converted with valueOf.
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // Get the current status and set the status text
                        String cacheStatusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (cacheStatusStr != null) {
                            CacheStatus cacheStatus = CacheStatus.valueOf(cacheStatusStr);
                            setStatusText(cacheStatus);
                            updateOptionsMenu();
                        }
                    }
                }

            }
        }
    }

    /**
     * Turns file downloader broadcasts into status text and the download progress bar for the
     * current URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                        // With a known total, the message shows bytes of total and the bar is set
                        // from toProgressValue of both sizes, hidden once progress reaches max;
                        // with no total, only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // The menu is refreshed on each progress update so cancel and download
                        // stay in step with the cache state.
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        setStatusText(CacheStatus.CANCELLED);
                        // Cancel and error both hide the progress bar and refresh the menu.
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            }
        }
    }
}
