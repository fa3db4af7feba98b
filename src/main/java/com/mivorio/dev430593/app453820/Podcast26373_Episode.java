/*
 * Shows one episode of a podcast playlist and controls its playback and offline download. On start
 * it binds to an audio service and a cache service and registers three local broadcast receivers.
 * The service connections either adopt a playlist or hand one over, and the receivers turn state,
 * position, download and cache events into the seek bar, the play and pause buttons, the status
 * text and which menu entries show. Requests to play, download or delete go as direct calls on a
 * bound service, or otherwise as start intents carrying the same URI extras. The playlist,
 * trackIndex and the two service references are shared by all of this, and onStop drops the
 * services and receivers again.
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

public class Podcast26373_Episode extends MivorioActivity {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Item ids for the context menu only. They must stay distinct from one another, because
     * addMenuItem skips an id that is already present and onContextItemSelected switches on them.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCELDOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_SEEK_TO_BEGINNING = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Assigned first thing in onCreate. onStart and onStop register and unregister all three
     * receivers through it, so it has to be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null means not registered. onStart creates and registers each receiver only while it is
     * null, and onStop unregisters it and nulls it again, so each start/stop pair registers a
     * receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Static, so it is shared by all instances. While it is false, onPrepareOptionsMenu hides
     * download, cancel and delete, and the context menu leaves out its two download entries.
     */
    private static boolean downloadsEnabled;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Both service references come from the binders in the connections below. Each is null while
     * unbound and after onStop, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;

    /**
     * True only for a non-empty string equal to the URI of the shown track. getCurrentUrl yields
     * "" when there is no such track, and an empty or null argument fails the length check first,
     * so it never matches "nothing shown".
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * Checks only that the audio service holds this same playlist. It says nothing about whether
     * that service is playing or which track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index, with no check on the service, so it can be true while
     * nothing is playing.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Service holds this playlist and its current track index equals the one shown here. Playing,
     * paused and stopped states all count.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * The three cache-state tests below all return false while the cache service is unbound, so
     * download-related menu entries stay hidden until it connects.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Any state except queued, downloading, downloaded or playing counts as downloadable. NONE and
     * CANCELLED do, so an entry whose download was cancelled can be downloaded again.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady; it is applied to
     * the controls bar and the episode header.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate looks it up; showTrack passes it to AppUtils.getAppName to build its
     * analytics label.
     */
    int podcastId = -1;

    /**
     * Returns the URI of the item at trackIndex, or "" when there is no playlist or getItem yields
     * null, for example while trackIndex is still -1. Download, delete and match checks all key on
     * this value.
     */
    private String getCurrentUrl() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Cached from the inflated options menu in onCreateOptionsMenu and null before that.
     * updateMenuItems and updateGotoTrackItem toggle them directly, so every use checks for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * -1 means no track is shown. It is set by showTrack, which first checks that the playlist has
     * an item there, and it is also restored from the saved "Track" key in onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;

    /**
     * Starting value only; onStart replaces it with the user's default play mode each time the
     * activity becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;

    private SeekBar seekBar;
    /**
     * Looks the bar up lazily. onStop nulls the field, so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    /**
     * Created with the activity, so its callbacks run on the main thread. It is used for the
     * delayed status refresh after a deletion.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays in the preferred play mode. It is attached to the play button, and to the buttons
     * layout while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            String eventLabel = getActivityTitleForAnalytics();
            // Send event
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast26373");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * serviceStarting and cacheStarted mark a bind request made but not yet connected. They stop
     * onStart from binding twice and tell onStop that unbindService is still needed even though
     * the connection never arrived.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * On connect it reconciles the playlist shown here with the one the service holds, deciding
     * which side adopts which.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference that can come back empty. In that case the method
            // returns with serviceBound still false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Refreshes the bar first. It may show stale data until the playlist below is
            // reconciled; later broadcasts update it again.
            updateSeekBar();
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service has no list yet, so it gets ours and is tagged with player type 2,
                // the type the receivers and onStart check for.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                } else {
                    // Only take over the service when its own playlist is idle
                    AudioService.PlaybackState state = svcPlaylist.playbackState;
                    // A different list: replace it only when the service is not preparing, playing
                    // or paused, so playback of another list is not cut off.
                    if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto-track entry depends on whether the service now holds this playlist, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Paused on the track shown here
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }

            } else {
                // No playlist here. Adopt the service's list only if it is type 2 and names this
                // class, either exactly or by a fragment the class name contains, then show its
                // current track.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(svcPlaylist.className) || className.contains(svcPlaylist.classNameFragment)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache at its shared file, merges this podcast's file into it, and then shows the
     * saved status and progress for the shown item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            if (audioCacheService != null) {
                // The order matters: the current file is set before the podcast-specific file is
                // merged into it. onStart repeats the same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast26373_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateDownloadStatus(item.uri);

                        // If the audio service is already on this track, updateSeekBar shows the
                        // live position, so the saved progress is only restored when it is not.
                        boolean previouslyPlayed = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!previouslyPlayed) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs only while a playlist exists; the download entries depend on the cache
                    // state just loaded.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips timeCurrent between visible and invisible, so the current time blinks while
     * the controller repeats it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Stopping leaves timeCurrent in whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Needs timeCurrent to have been looked up by setCurrentTime first. Until then nothing blinks.
     * It forces the view visible as the blink starts.
     */
    private void startBlinking() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Names of the allowed parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev430593.app453820.R.array.activity_000_classes);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev430593.app453820.R.string.Podcast26373_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev430593.app453820.R.layout.audio_episode_main);
    }

    /**
     * Restores the shown track, binds both services and registers the receivers. onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Falls back to the last playlist kept by the playlist manager when none is held yet, for
        // example after a restart.
        if (playlist == null) {
            playlist = Podcast26373_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, such as one restored from saved state, takes priority over the
            // TRACK_INDEX extra of the launching intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read again on every start, so a change made in the preferences screen applies when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with player type 2 in the intent. startAndBind
        // starts it when playback is actually requested.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startAudioServiceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startCacheServiceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheServiceIntent);
            bindService(startCacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast26373_cache.dat");
        }

        // Five actions from the audio service; the receiver turns them into seek bar, button and
        // status updates.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Download progress, completion, cancellation and errors for the shown URI.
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

        // Cache events. DOWNLOADED and ALREADY_IN_CACHE share one handler in the receiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date when the service was already bound from an earlier start.
        updateSeekBar();
    }

    /**
     * Polls the service once a second while it plays. Once seekBar is nulled in onStop, or
     * playback stops or pauses, it is no longer rescheduled, so the loop ends on its own.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Updates the bar only when the service is on this playlist and this track;
                // otherwise it just keeps ticking while the service plays something else.
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
                    // The value named duration is the service's current position, the same value
                    // the POSITION_CHANGED broadcast carries.
                    int duration = audioService.getPosition();
                    if (duration > 0) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.formatTime(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reschedules only while playing; a paused service lets the loop end until
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the shown track under "Track"; onCreate reads it back and onStart shows it once a
     * playlist is available.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A colour of -1 means the swatch has none; the backgrounds are then left as they are but the
     * tint is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // titleTextColor can itself be -1, which makes applyTint take the text colour from the
        // toolbar theme.
        applyTint(titleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast26373_activity_title);

        // Inflates the episode controls into the stub. With NO_ID the inflated root keeps the id
        // its own layout gives it instead of taking the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Click plays or pauses, and a long press opens the menu built in onCreateContextMenu for
        // the button, the pause button and the surrounding layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Looked up once per instance; showTrack uses it for its analytics label.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast26373");
        }

        // Restores the track from the "Track" key written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26373_PlaylistManager.getLastPlaylist();
                showTrack(track);
            }
        }

        // Load the content ad here...
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        
        // Hardware volume keys adjust the music stream while this screen is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme
        applyTint(-1);
    }

    /**
     * Default ARGB tint. It is kept whenever applyTint is asked for the theme colour and the theme
     * attribute does not resolve.
     */
    private int tintColor = 0xdfffffff;

    /**
     * A colour of -1 asks for the toolbar theme's text colour. If the attribute resolves to 0 the
     * previous tintColor stays. The result is applied to both icons, using SRC_IN so each icon
     * keeps its shape and takes the colour, and to five text views.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, com.mivorio.dev430593.app453820.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * The entries depend on cache and playback state, so the menu is rebuilt on every long press.
     * With no cache service or no playlist it shows only the header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: the item can be downloaded but is not yet. It offers downloading,
            // cancelling, streaming, pausing and stopping but no plain Play entry.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUrl())) {
                // Both download entries also need the global switch and a state that
                // isDownloadable accepts, for example NONE.
                if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, MENU_CANCELDOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only while the item is not already streaming, downloading,
                // downloaded, playing or paused.
                String currentUrl = getCurrentUrl();
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(currentUrl);
                    streamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (streamable) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be actively playing this track. Stop also allows a
                // paused one.
                if (isPlayingCurrent() && audioService != null && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {
                if (!isPlayingCurrent() || audioService == null || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

            } else {
                if (!isPlayingCurrent() || audioService == null || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrent() && audioService != null && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }

            }
            // Rewind needs progress above zero on the bar, whether that is live or restored from
            // the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_SEEK_TO_BEGINNING, R.string.audio_context_menu_rewind);
            }

            // Offered for any downloaded file, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so a repeated call leaves one
     * entry. All entries use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(0, id, 0, textId);
        }
    }

    /**
     * Every branch returns true once it has handled its id; unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Stream ignores the preferred play mode and always passes STREAM.
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);

                // Send event
                String eventLabel = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast26373");
                return true;
            case MENU_PLAY:
                playTrack(playMode);

                // Send event
                eventLabel = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast26373");
                return true;
            // Returns early when there is no playlist or item, so no download starts without an
            // item to play afterwards.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // A fresh request code per request keeps this autoplay PendingIntent distinct from
                // those made for earlier requests.
                int id = RequestCodes.next();

                PendingIntent autoplayIntent = Podcast26373.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
                // With the cache bound the request goes straight to it. Otherwise the service is
                // started with DOWNLOAD, the URI and AUTOPLAY set to true, plus the intent to
                // fire.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }

                // Send event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast26373");
                return true;
            // Plain download. The fallback intent sends AUTOPLAY false, so nothing plays once the
            // file arrives.
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCELDOWNLOAD:
                // Cancelling needs a bound cache; there is no intent fallback.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case MENU_PAUSE:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever the service holds this playlist, even if it is playing a
            // different track of it.
            case MENU_STOP:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 and clears the saved progress of the service's current item.
            // The bar here is reset only when that item is the one shown.
            case MENU_SEEK_TO_BEGINNING:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && (isPlayingCurrent())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Deletion goes through the bound cache or, when unbound, through a DELETE intent with
            // the URI.
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Caches the download-related items so later state changes can toggle them without rebuilding
     * the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.mivorio.dev430593.app453820.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs again after every supportInvalidateOptionsMenu, and its rules then decide the final
     * visibility of the cached items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Goto-track shows only when the service holds this playlist and its current index is
            // a real track other than the shown one, for example current 4 while 2 is shown.
            if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                int serviceTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(serviceTrackIndex != -1 && serviceTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete all stay hidden unless downloads are enabled, the cache is
        // bound and a playlist exists.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

        } else {
            String currentUrl = getCurrentUrl();

            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means a downloadable item that is not downloaded yet. Cancel here shows
            // for a queued or a downloading state, and delete shows for a downloaded downloadable
            // item.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(currentUrl)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int _id = item.getItemId();
        switch (_id) {
            // Jumps to the playlist's current index. Separate toasts cover the cases of no current
            // track (-1) and no playlist at all.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            // Same as the context menu rewind: it seeks the service, clears the saved progress of
            // its current item, and resets the bar only for the shown track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && (isPlayingCurrent())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Sends STOP whenever the service holds this playlist, whichever track it is on.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same request as the context-menu download, with the same intent fallback when the
            // cache is unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            // Builds "title (author, album, date) uri", leaving out empty parts. For example title
            // T, author A and album B give "T (A, B) " followed by the URI. A date that fails to
            // parse is dropped, so a title with only such a date ends in "()".
            case R.id.share:
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }

                                }

                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }

                                }
                            }

                            // With no author and no album, the date follows the "(" directly,
                            // without a leading comma.
                            if (!hasAuthor && !hasAlbum && hasDate) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null) {
                                    title += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }

                            }

                            title += ")";
                        }

                        shareText = title + " ";
                        shareText += audioItem.uri;
                    }
                    // Replaces the activity title whenever a playlist exists. If there is no item
                    // at trackIndex, this leaves an empty string.
                    listeningTo = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is formatted into the listening_to string and sent as plain text
                // to whatever app the user chooses.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                Intent prefs = new Intent(this, PodcastPreferences.class);
                startActivity(prefs);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the cache before dropping the reference, then unbinds both services and unregisters
     * the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called while audioCacheService is still set; the unbind below nulls it.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds when bound or when a bind is still pending, since bindService was called in
        // either case; the flags are then reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }

        // The cache service was also started in onStart, so unbinding it here does not stop it.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulls the cached views so they are looked up again. Nulling seekBar also ends the
        // seekUpdater loop on its next tick.
        statusText = null;
        seekBar = null;
    }

    /**
     * A new request to an existing instance: the intent is stored so later getIntent calls see it,
     * the manager's newest playlist is taken if there is one, and its TRACK_INDEX is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast26373_PlaylistManager.getLastPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Load the content ad here...
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusLabel(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
            if (statusText != null) {
                statusText.setText("");
            }
        } else {
            if (statusText != null) {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar's progress, or 0 without a bar. playTrack sends it as SEEK_TO so playback starts
     * where the bar stands.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Prefers the cache's state for the file. With the cache unbound or the state NONE it returns
     * the given default, e.g. PLAYING while the cache is disconnected.
     */
    private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result = audioCacheService != null ? audioCacheService.getState(file) : CacheItem.CacheStatus.NONE;
        if (result != CacheItem.CacheStatus.NONE) {
            return result;
        }
        return defaultStatus;
    }

    /**
     * Starts the shown track. Items without a download path play directly. A downloadable item
     * plays from the cache when it is stored, streams in STREAM mode, and is otherwise queued for
     * download, with the service set to play on its own.
     */
    private void playTrack(PlayMode playMode) {
        
        // Nothing happens without a playlist or with an invalid trackIndex such as -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist and auto-play are handed to the service before any PLAY intent is sent, so
        // the service has the list and the TRACK_INDEX refers to it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local or already completed items, live streams and other items that can't be downloaded
        // play directly, without consulting the cache; the remote ones stream.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // Each PLAY intent carries the track, player type 2 and the bar position. The same
            // position is saved to the cache so it survives a restart.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }

            // Remote items are labelled as streaming and local ones as playing.
            setStatusLabel(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBind(intent);
            return;
        }

        // An item that is remote and stream-only, or not downloadable, was streamed above.
        if (!item.isLiveStream() && item.isDownloadable()) {
            if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(item.uri)) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                    audioCacheService.setProgress(item.uri, seekTo);

                    // Already downloaded: the label says streaming only if the service is
                    // streaming this same file, otherwise playing.
                    setStatusLabel((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                    
                    return;
                }
                // Stream mode plays without downloading first; the label says playing only if the
                // service is on this file and reports it as cached.
                if (playMode == PlayMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                    audioCacheService.setProgress(item.uri, seekTo);

                    setStatusLabel((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                    startAndBind(intent);
                    return;
                }
                // Download mode: saves the bar position, then requests a download with its second
                // argument set to true. Nothing happens if the state is queued, downloading,
                // downloaded or playing.
                if (isDownloadable(item.uri)) {
                    String trackUrl = item.uri;
                    if (trackUrl != null && trackUrl.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            boolean started = audioCacheService.download(trackUrl, true);
                            // Shows a toast when the cache reports that the download did not
                            // start.
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Downloadable items need the cache service to choose a path, so only a toast is
                // shown when it is unbound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the service so it keeps running after this activity unbinds, then binds once. When
     * already bound it only refreshes the bar.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        
        if (!serviceBound) {
            // Marked before binding so onStop unbinds even if the connection has not arrived yet.
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Acts only when the service is on this playlist and on the shown track. The cache entry is
     * marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks the bar up again every time, and does nothing more without both a bar and a service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
            // Prepared and on this track: the bar takes the service's duration as its max and its
            // live position as progress, and polling restarts if it is playing.
            if (audioService.isPrepared() && isPlayingCurrent) {
                seekBar.setMax(audioService.getDuration());
                int duration = audioService.getPosition();
                if (duration > 0) {
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.formatTime(duration));
                } else{
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                setTotalTime(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00");
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }

            } else {
                // Otherwise the saved cache progress is shown. The max only grows so the progress
                // fits, e.g. max 100 and progress 250 give max 250. Progress drops to 0 when
                // nothing is saved or the cache is unbound.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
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
            }

            // A new listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. They seek the service only when it is on this track,
                    // but they always update the time text and the saved progress.
                    if (fromUser && audioService != null) {
                        boolean isPlayingCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                        if (isPlayingCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // The pause button shows only while the service plays this track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrent);
        }
    }

    /**
     * Reads the service's state directly and applies the same rules as the STATE_CHANGED
     * broadcast. A service on another track leaves play shown and the time blinking.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingCurrent()) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Playing refreshes the bar and labels with the cache state, falling back to PLAYING.
            // Paused stops the blink. Stopped resets the bar.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String currentUrl = getCurrentUrl();
                setStatusLabel(resolveStatus(currentUrl, CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusLabel(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                String currentUrl = getCurrentUrl();
                setStatusLabel(resolveStatus(currentUrl, CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            startBlinking();
        }
    }

    /**
     * Handles broadcasts from the audio service, each acting only on the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // Any event for another player type, another item or another track resets the bar,
                // shows play and starts the blink, so this screen never shows someone else's
                // progress.
                if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
                
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                // State names are parsed into the service's enum; only Playing shows the pause
                // button.
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    String currentUrl = getCurrentUrl();
                    setStatusLabel(resolveStatus(currentUrl, CacheItem.CacheStatus.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    setStatusLabel(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    String currentUrl = getCurrentUrl();
                    setStatusLabel(resolveStatus(currentUrl, CacheItem.CacheStatus.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }

                // Once playing, the goto-track entry can change, for example after the service
                // moves to the next track.
                if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }

            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file; each one also becomes the saved
                // progress for that URI.
                String path = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(path)) {
                    int duration = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.formatTime(duration));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(path, duration);
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for an episode
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service only while it holds this playlist; a track change in another
                // list is ignored.
                int track = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Follows the service onto another track of this playlist, for example when it
                // advances to the next item.
                if (track != trackIndex && isPlaylistPlaying()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusLabel(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Every branch ignores URIs other than the shown one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress against the total and the bar is
                    // scaled to values from toProgressValue. It hides once progress reaches the
                    // total. An unknown total of 0 shows only the bytes received.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressKbytes = TimeFormatter.toProgressValue(progressBytes);
                        int totalKBytes = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKBytes);
                            downloadProgress.setProgress(progressKbytes);
                            downloadProgress.setVisibility(progressKbytes < totalKBytes ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The menu is refreshed on every progress broadcast, but it is rebuilt only
                    // when an entry's visibility actually changes.
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    setStatusLabel(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {

                    // A non-empty message from the broadcast is shown; otherwise the generic ERROR
                    // label is.
                    String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(com.mivorio.dev430593.app453820.R.string.error_message, error));

                    } else {
                        setStatusLabel(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the bar up lazily, like downloadProgress in the progress handler.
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
     * Exactly one of play and pause is visible, and a click on the buttons layout does whatever
     * the visible button would do.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only positive progress is applied. Progress of 0 resets the bar to 0.
     */
    private void restoreProgress(String path) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(path);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * NONE while the cache is unbound, matching resolveStatus.
     */
    private CacheItem.CacheStatus getDownloadStatus(String url) {
        return audioCacheService != null ? audioCacheService.getState(url) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Handles cache broadcasts. Apart from LOADED, every branch ignores URIs other than the shown
     * one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two files loaded in cacheConnection and onStart trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26373_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menu
                // refreshed and the label set to downloaded.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusLabel(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for "the audio service is not on this track". In that case
                            // only the state is stored and the saved progress is left alone.
                            int progress = isPlayingCurrent() ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setProgressWithState(file, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted text at once, then after 4500 ms replaces it with the live
                // state: playing or paused from the service, otherwise the cache's state for the
                // shown URI.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {

                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    CacheItem.CacheStatus state;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            state = CacheItem.CacheStatus.PLAYING;
                                            setStatusLabel(state);

                                        } else if (audioService.isPaused()) {
                                            state = CacheItem.CacheStatus.PAUSED;
                                            setStatusLabel(state);

                                        } else if (audioCacheService != null) {
                                            state = audioCacheService.getState(getCurrentUrl());
                                            setStatusLabel(state);
                                        }

                                    } else if (audioCacheService != null) {
                                        state = audioCacheService.getState(getCurrentUrl());
                                        setStatusLabel(state);
                                    }
                                    // The menu refresh runs even when neither service is bound at
                                    // that point.
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast appears right away, independent of the delayed status refresh.
                        Toast.makeText(Podcast26373_Episode.this, context.getString(com.mivorio.dev430593.app453820.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        setStatusLabel(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(com.mivorio.dev430593.app453820.R.string.error_message, error));

                        } else {
                            setStatusLabel(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names its file in the FILE extra, not FROM_URI, and carries its new
                // status as an enum name.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusLabel(state);
                            updateMenuItems();
                        }
                    }

                }
            }
        }
    }

    /**
     * Lazily looks up the status view, as setStatusLabel does.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }

    }

    /**
     * Leaves the label untouched while the cache is unbound.
     */
    private void updateDownloadStatus(String path) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(path);
            setStatusLabel(state);
        }
    }

    /**
     * Changes only the items whose visibility differs and invalidates the menu once at most. With
     * no cache or no playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String currentUrl = getCurrentUrl();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUrl)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                boolean currentVal = downloadItem.isVisible();
                boolean newVal = downloadable && isDownloadable(currentUrl);
                if (currentVal != newVal) {
                    downloadItem.setVisible(newVal);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVal = cancelDownloadItem.isVisible();
                // Cancel here needs an actual DOWNLOADING state; onPrepareOptionsMenu, which the
                // invalidation reruns, also accepts QUEUED.
                boolean newVal = downloadable && isDownloading(currentUrl);
                if (currentVal != newVal) {
                    cancelDownloadItem.setVisible(newVal);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVal = deleteItem.isVisible();
                boolean newVal = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl());
                if (currentVal != newVal) {
                    deleteItem.setVisible(newVal);
                    menuChanged = true;
                }
            }
        }

        // Invalidating makes onPrepareOptionsMenu run again and recompute the final visibility.
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shown when the service holds this playlist and the playlist's current index differs from the
     * shown track. The menu is invalidated only when this changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVal = gotoTrackItem.isVisible();
            boolean dynVal = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (oldVal != dynVal) {
                gotoTrackItem.setVisible(dynVal);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Makes the given index the shown track and refreshes every view and menu entry that depends
     * on it. An index with no item is ignored, and trackIndex keeps its old value.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        trackIndex = track;

        String title = item.title;
        String description = item.description;

        // A parseable date becomes relative text against now, with minute resolution. An
        // unparseable one is shown as given, and an empty one hides the date view.
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date dt = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Track numbers are 1-based, so index 0 of 12 shows with the values 1 and 12.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackInfo);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }

        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            tv.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView contributorsView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String contributors = "";
        if (contributors != null && contributors.length() > 0) {
            if (contributorsView != null) {
                contributorsView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(contributors);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (contributorsView != null) {
                contributorsView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        // The label comes from the cache's state. The download bar stays only while the state is
        // DOWNLOADING.
        updateDownloadStatus(item.uri);

        CacheItem.CacheStatus status = getDownloadStatus(item.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Only a positive duration sets the total. The bar's max is item.duration times 1000, so
        // 90 gives 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Runs after the max is set, so the Math.max in restoreProgress keeps the max at least as
        // large as the restored value.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();
        // Runs last, once trackIndex and the bar are current, so the buttons and status reflect
        // the service for the new track.
        updatePlaybackState();

        String activityTitle = getActivityTitleForAnalytics();

        // podcastId comes from onCreate; -1 if it was never looked up.
        String eventLabel = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";

        Analytics.trackEvent(eventLabel, "Show Track", title);
    }

    /**
     * Lazily looks up the view. This lookup is also what lets startBlinking work.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Sets progress and time text to zero but leaves the bar's max unchanged.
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
}
