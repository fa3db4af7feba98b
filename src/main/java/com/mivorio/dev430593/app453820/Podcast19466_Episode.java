/*
 * Shows one episode of a podcast playlist, with its title, relative date, description and position
 * in the list, plus play, pause, seek, download, cancel, delete, rewind and share controls.
 * onStart binds to an audio playback service and an audio cache service and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Services arrive asynchronously through the two ServiceConnection callbacks, so most
 * methods check audioService and audioCacheService for null. trackIndex is the key the rest of the
 * code reads: showTrack sets it, and getCurrentFileUrl, isPlayingThisTrack and every receiver
 * branch use it to tell whether an event concerns the episode on screen. Seek positions are
 * written to the cache service as per-file progress, so a track shows where it was left when it is
 * shown again.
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
 * Episode screen. The playlist is held locally and may become the very instance the audio service
 * holds. It is kept in step with the service through the connection callbacks, the broadcast
 * receivers and the once-a-second progressUpdater.
 */
public class Podcast19466_Episode extends MivorioActivity {
	/**
	 * Set in serviceConnection.onServiceConnected and cleared on disconnect and in onStop. It is
	 * null until the connection arrives, so code that reaches it must check first or go through
	 * isPlaylistPlaying or isPlayingThisTrack, which include the null check.
	 */
	private AudioService audioService;
    /**
     * Set in cacheConnection and cleared on disconnect and in onStop. When it is null, the
     * download and delete actions fall back to starting AudioCacheService with an intent that
     * carries the file URL.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receiver fields are created and registered in onStart only while null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist whose item at trackIndex is shown. onStart and onNewIntent load it from
     * Podcast19466_PlaylistManager. onServiceConnected can replace it with the service's own
     * instance when the two are equal, after which getCurrentIndex reflects the service's current
     * track.
     */
    private Playlist playlist;
    /**
     * Menu item references are captured in onCreateOptionsMenu and stay null until the menu is
     * built. onPrepareOptionsMenu, updateCacheMenu and updateGotoMenuItem toggle their visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These views are looked up lazily on first use and then cached. onStop drops only statusView
     * and seekBar, so those two are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentView;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    /**
     * serviceBindRequested becomes true as soon as bindService is called, and serviceBound becomes
     * true once the connection delivers the service. Checking both in onStart prevents a second
     * bind while the first is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * The same requested/bound pair, kept for the cache service connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to build the analytics category name.
	 */
	int podcastId = -1;
    /**
     * Index of the shown item in playlist, or -1 when no track has been shown. onSaveInstanceState
     * saves it under "Track", and onStart shows it again.
     */
    private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false;
    /**
     * Read from PodcastPreferences in every onStart. In playTrack, STREAM streams a remote episode
     * that is not cached, and any other mode downloads it with autoplay instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created when the activity is constructed. The DELETED branch of the cache receiver uses it
     * to restore the normal status 4500 ms after showing the deleted message.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so it is shared by all instances. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu offers no download entries.
     */
    private static boolean downloadEnabled;
    /**
     * Background colour last received from onToolbarSwatchReady, applied to the controls and
     * header layouts.
     */
    private int backgroundColor;
    /**
     * Colour used for the control icons and text. It keeps this initial value unless
     * applyToolbarColor gets an explicit colour or resolves one from the toolbar theme.
     */
    private int toolbarColor = -536870913;
    /**
     * Visibility applied to the current-time view on the next blink tick, then inverted.
     */
    private boolean blinkVisible;
    // Toggles the current time text on each tick
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is only found once setCurrentTimeText runs, so ticks before that do
            // nothing.
            if (timeCurrentView != null) {
                // The view takes the current flag, then the flag flips. Successive ticks therefore
                // alternate visible and invisible, starting with invisible because the flag starts
                // false.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static helper shared by all instances. isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static final MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Finds the seek bar on first use and caches it in the field. Callers test this return value
     * and then use the seekBar field directly, which holds the same view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache service's state for a file, or the fallback when the
     * cache reports none.
     */
    private CacheStatus resolveCacheState(String fileName, CacheStatus fallback) {
        // An unbound cache counts as NONE. For example, a DOWNLOADED file shows "downloaded" while
        // playing, but a file with no cache entry shows the fallback, such as PLAYING.
        final CacheStatus cacheState = audioCacheService != null
                ? audioCacheService.getState(fileName) : CacheStatus.NONE;
        return (cacheState != CacheStatus.NONE) ? cacheState : fallback;
    }

    /**
     * Sets the colour of the play and pause icons and of five text views. Passing -1 means no
     * explicit colour: the colour is then read from the toolbar_theme attribute's themed context,
     * and if that attribute is missing, the previous toolbarColor is kept.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme, so no themed context
            // can be created.
            if (toolbarThemeResId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.toolbarColor = color;
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with toolbarColor.
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        final TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }

        final TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }

        final TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
    }

    /**
     * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
     * broadcasts, which onStart registers for. Each branch first checks that the event concerns
     * the shown track before it touches the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // The event applies only if the player type is 2 (the value this activity gives
                // the service), the playlist's current index is the shown track, and the broadcast
                // item matches that playlist item. For example, if track 3 plays while track 5 is
                // shown, the else branch resets the controls to idle.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the service must send an exact constant name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Only the Playing state shows the pause button and routes taps on the buttons
                    // area to the pause listener.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // syncSeekBar reads the service's live position and duration and, while
                        // playing, schedules progressUpdater.
                        syncSeekBar();
                        startBlink();
                        // Shows the cache state when the cache knows the file, for example
                        // DOWNLOADED, and PLAYING otherwise.
                        final CacheStatus displayState = resolveCacheState(
                                getCurrentFileUrl(), CacheStatus.PLAYING);
                        setStatusText(displayState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused is the only state that stops the blink controller; every other
                        // state starts it.
                        stopBlink();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        // A STOPPED fallback renders as empty text in setStatusText, so a stopped,
                        // uncached file shows no status.
                        final CacheStatus displayState = resolveCacheState(
                                getCurrentFileUrl(), CacheStatus.STOPPED);
                        setStatusText(displayState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            // Buffering is shown only for remote items that are not fully cached.
                            // Local, asset and downloaded items keep their current status while
                            // the service prepares.
                            final AudioItem currentTrackItem = playlist.getItem(trackIndex);
                            if (currentTrackItem != null) {
                                if (currentTrackItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(currentTrackItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (state == AudioService.PlaybackState.Playing) {
                        // The goto-current-track item is refreshed only when playback actually
                        // starts.
                        updateGotoMenuItem();
                    }
                } else {
                    // The broadcast is about another player, playlist or track, so the controls
                    // revert to idle: position 0:00, play button shown and blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is matched by file URL rather than index. isCurrentFile rejects
                // null or empty names, so nothing matches while no track is shown.
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(fileName)) {
                    final int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // Positions share the seek bar's scale. showTrack sets its max to duration
                        // × 1000, so an episode of 1800 has a max of 1,800,000.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        // Stores the live position as the file's progress, which
                        // restoreCacheProgress and syncSeekBar read back when the track is shown
                        // without live playback.
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. The screen is redrawn only when the service plays
                // this playlist and moved to a different track than the one shown.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Redraws only when this playlist is the one the service holds, so track changes
                // in another playlist leave the screen as it is.
                if (isPlaylistPlaying() && trackIndex != Podcast19466_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // While unbound, service errors are not shown.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Single listener instances. updatePlayPauseButtons swaps them on buttonsView, so tapping the
     * buttons area plays or pauses depending on the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the audio service with the given intent and binds to it if not
     * yet bound.
     */
    private void startAndBindAudio(Intent intent) {
        // Starting the service before binding means it keeps running after onStop unbinds, so
        // playback continues in the background.
        startService(intent);
        // When already bound, no new onServiceConnected call will come, so the seek bar is synced
        // here instead.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Connection to the audio service. It reconciles this screen's playlist with the one the
     * service holds, then syncs the seek bar and menu.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its service reference yields null, the method
            // returns without marking the service bound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;
            syncSeekBar();

            // Reconciliation rules: if the service has no playlist, this one is handed over. If
            // the two are equal, the service's instance is adopted so indexes and state stay
            // shared. If they differ, this one replaces the service's only when that one is not
            // preparing, playing or paused, so another podcast's playback is not interrupted.
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isEqualTo(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
                        && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
                        && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the goto item
                // for the reconciled playlist.
                supportInvalidateOptionsMenu();

                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    // A paused service playing the shown track stops the blink that onStart or
                    // showTrack may have started.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist if it is
                // non-empty, has player type 2, and its className equals this activity's class
                // name or its classNameFragment occurs in it. The screen then shows the service's
                // current track.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        if (Podcast19466_Episode.this.getClass().getName().equals(servicePlaylist.className) ||
                                Podcast19466_Episode.this.getClass().getName().contains(servicePlaylist.classNameFragment)) {
                            Podcast19466_Episode.this.playlist = servicePlaylist;
                            Podcast19466_Episode.this.showTrack(Podcast19466_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost. serviceBindRequested stays set, so onStop still
            // calls unbindService for this connection.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. It loads the cache files, then refreshes status, stored
     * position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the null check, so onStop unbinds even when the reference
            // yielded no service.
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Selects the shared cache file, then merges this podcast's own cache file into
                // it. onStart repeats the same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast19466_cache.dat");

                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Runs after onStart's showTrack, which had no cache yet, so status and
                        // progress are filled in now.
                        updateCacheStatus(currentItem.uri);
                        // Only restore cached position if not actively playing this file.
                        final boolean playingCurrentFile = (audioService != null) &&
                                playlist.isEqualTo(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (!playingCurrentFile) {
                            restoreCacheProgress(currentItem.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which is only
                    // known now.
                    updateCacheMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

	@Override
	protected String getActivityTitleForAnalytics() {
		// Also called from the play paths and showTrack, where the returned title is not used.
		return getString(R.string.Podcast19466_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows either play or pause, and points buttonsView at the matching listener. For example,
     * with isPlaying true the pause button is visible and tapping the area pauses. Views are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Plays the shown track with the preference-based playMode, then records a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
			getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19466");
        }
    }

    /**
     * pausePlayback does nothing unless the service is on this playlist and this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires the play, pause and buttons
     * area for tap and long-press, resolves podcastId, restores trackIndex, loads the ad, routes
     * volume keys and applies theme colours. The track itself is drawn in onStart, after the
     * playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19466_activity_title);

        // The controls layout is only present after this inflate, so the later lookups of play,
        // pause and buttons depend on it.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            // A null result hides the stub so no empty space remains.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The -1 check keeps a value that was already set.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast19466");

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The restored index is what onStart
            // then passes to showTrack.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19466_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // The ad is loaded here and again in onDelayedAdLoad, into the same layout.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Adds an entry only when the id is not already in the menu, so the same id is never listed
     * twice. Entries use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        final MenuItem existingItem = menu.findItem(id);
        if (existingItem == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY render as empty text. Every other status uses its own label, for example
     * PAUSED shows the paused label.
     */
    private void setStatusText(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)(findViewById(R.id.status_text));
        }

        if (statusView != null) {
            switch (status) {
                case STOPPED:
                case READY:
                    statusView.setText("");
                    break;
                default:
                    statusView.setText(status.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Shows arbitrary text, such as buffering, byte progress or an error message, instead of a
     * CacheStatus label.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)(findViewById(R.id.status_text));
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. It is used as the key for cache calls and for matching broadcasts.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Looks the bar up on first use. Called when a download ends, is cancelled or fails, and when
     * a shown track is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the seekbar position from the cache for the given file.
     */
    private void restoreCacheProgress(String fileName) {
        // A positive stored position moves the seek bar there. Zero or missing resets it to 0.
        if (audioCacheService != null) {
            // Used by showTrack and cacheConnection. Without a cache service the seek bar is left
            // unchanged.
            final int cachedProgress = audioCacheService.getProgress(fileName);
            if ((cachedProgress > 0) && (getSeekBar() != null)) {
                // SeekBar clamps progress to its max, so the max is raised first. For example, a
                // max of 60,000 and a stored 75,000 gives a max of 75,000 and the bar at its end.
                seekBar.setMax(Math.max(seekBar.getMax(), cachedProgress));
                seekBar.setProgress(cachedProgress);
                setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

	/**
	 * Handles the long-press menu ids 11 to 19 added in onCreateContextMenu. Ids 11, 14 and 15
	 * break out to record a Play analytics event; the others return without it, and unknown ids go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Download and play: the pending intent from Podcast19466.createPlayPendingIntent is what
		// the cache service fires when the download finishes. It is passed directly to a bound
		// service, or in the AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
		case 11:
            if (playlist == null) return true;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null) return true;

			// Each request gets a code from RequestCodes.next() for its pending intent.
			final int requestCode = RequestCodes.next();
            final PendingIntent pendingIntent = Podcast19466.createPlayPendingIntent(this,
                    playlist, trackIndex, audioItem.title, requestCode);

			if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
			}
			else {
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(intent);
			}
			break;
		// Download only: AUTOPLAY false, so nothing plays when it finishes.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound service; without it the selection is consumed and nothing
		// happens.
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		// Stream forces PlayMode.STREAM regardless of the preference. Play at 15 uses the
		// preference, which may download first.
		case 14:
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			playTrack(playMode);
			break;
		case 16:
			// Pause only applies when the service is on this playlist and this track.
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
            // Stop is sent as a STOP intent through startService, and only when the service holds
            // this playlist.
            if (isPlaylistPlaying())
            {
                intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
			return true;
        case 18:
            // Rewind seeks the service to 0 and stores 0 for the playlist's current item. The seek
            // bar is reset only when that item is the shown track.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
                    if (isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;
		case 19:
			// Delete goes directly to a bound cache service, or is sent as a DELETE intent
			// carrying the file URL.
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			}
			else {
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached only by the break cases 11, 14 and 15.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast19466");
		return true;
	}

	/**
	 * Builds the long-press menu. Beyond the header it needs the cache service and a playlist.
	 * Items that can play now (missing, local or already downloaded) get play, pause and stop.
	 * Remote items not yet cached get download, cancel, stream, pause and stop. Rewind and delete
	 * are added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        // For example, a remote episode already downloaded takes the first branch, and one not
        // downloaded takes the else branch.
        if ((audioItem == null) || !audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentFileUrl()))
        {
            if (audioService == null) {
                // With no service, isPlayingThisTrack is false, so the && stops early and Play is
                // always added.
                if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause and stop appear only for the track the service holds: pause while playing,
                // stop while playing or paused.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Both download entries need downloadEnabled and a cache state other than queued,
            // downloading, downloaded or playing.
            if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is hidden while the file is already streaming, downloading, downloaded,
            // playing or paused, so a NONE, CANCELLED or ERROR file offers it.
            final CacheStatus state = getCacheState(getCurrentFileUrl());
            final boolean showStreamButton = (state != CacheStatus.STREAMING) &&
                                             (state != CacheStatus.DOWNLOADING) &&
                                             (state != CacheStatus.DOWNLOADED) &&
                                             (state != CacheStatus.PLAYING) &&
                                             (state != CacheStatus.PAUSED);
            if (showStreamButton) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // When audioService is null, isPlayingThisTrack is false, so audioService.isPlaying()
            // is never reached.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the bar is past 0. The field is checked directly because
        // onStop clears it.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
	}

	/**
	 * Captures the goto, download, cancel and delete items for later visibility changes, and shows
	 * or removes share depending on showShare.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    gotoTrackItem = menu.findItem(R.id.goto_current_track);

	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // When shown, share is placed on the toolbar as an always-visible icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The download, cancel, stop, rewind and delete items do the same as context entries 12, 13,
	 * 17, 18 and 19. Goto jumps to the playlist's current track, preferences opens
	 * PodcastPreferences, and share sends a text description. Every handled item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int stringId;
		switch (item.getItemId()) {
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUrl(), false);
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            break;
        case R.id.stop:
            if (isPlaylistPlaying())
            {
                intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
                    if (isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            break;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }
            break;
        case R.id.goto_current_track:
            // 0 means no message. A non-zero value is shown as a long toast.
            stringId = 0;
            if (playlist == null) {
                stringId = R.string.error_no_playlist;
            }
            else {
                // With an adopted service playlist this is the track the service is on. -1 means
                // there is none, so a toast appears instead.
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                }
                else {
                    stringId = R.string.no_current_track;
                }
            }
            if (stringId != 0) {
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
		case R.id.share:
			// The activity title is the share text when there is no playlist.
			String shareText = getTitle().toString();
			if (playlist != null) {
				final StringBuilder stringBuilder = new StringBuilder();
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					final String title = currentItem.title;
					final String artist = currentItem.artist;
					final String album = currentItem.album;
					final String date = currentItem.date;

					final boolean hasArtist = (artist != null) && (artist.length() > 0);
					final boolean hasAlbum = (album != null) && (album.length() > 0);
					final boolean hasDate = (date != null) && (date.length() > 0);

					// Builds "title (artist, album, date) uri", leaving out missing parts. For
					// example, with artist "Host", no album and a parseable date, the text is "Ep
					// 5 (Host, <date>) uri". A date that does not parse is left out.
					stringBuilder.append(title);
					if (hasArtist || hasAlbum || hasDate) {
						stringBuilder.append(" (");
						if (hasArtist) {
							stringBuilder.append(artist);

							if (hasAlbum) {
								stringBuilder.append(", ").append(album);
							}

							if (hasDate) {
                                final Date formattedDate = DateParser.parse(date);
                                if (formattedDate != null) {
                                    // The date is shown as a date only, with abbreviated names, in
                                    // the device's locale.
                                    stringBuilder.append(", ").append(DateUtils.formatDateTime(this, formattedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
							}
						} else if (hasAlbum) {
							stringBuilder.append(album);

							if (hasDate) {
                                final Date formattedDate = DateParser.parse(date);
                                if (formattedDate != null) {
                                    stringBuilder.append(", ").append(DateUtils.formatDateTime(this, formattedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
							}
						} else if (hasDate) {
                            final Date formattedDate = DateParser.parse(date);
                            if (formattedDate != null) {
                                stringBuilder.append(DateUtils.formatDateTime(this, formattedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }

						stringBuilder.append(")");
					}

					stringBuilder.append(" ").append(currentItem.uri);
				}
				shareText = stringBuilder.toString();
			}
			// Plain-text ACTION_SEND lets the user choose the app. The text is wrapped by the
			// listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
	}

	/**
	 * Sets item visibility before each display of the menu. Goto needs this playlist in the
	 * service, a current index, and that index differing from the shown track. Download, cancel
	 * and delete need downloadEnabled, the cache service and a playlist, and are hidden otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean canShowGotoItem = false;

            if ((playlist != null) && (audioService != null)) {
                final boolean isPlayingInThisEpisode = playlist.isEqualTo(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();

                canShowGotoItem = isPlayingInThisEpisode && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
            }

            gotoTrackItem.setVisible(canShowGotoItem);
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            final String url = getCurrentFileUrl();
	        final AudioItem currentItem = playlist.getItem(trackIndex);
            // Only remote items not yet downloaded count as downloadable. Local, asset and cached
            // items never show download or cancel.
            final boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(url);
            if (downloadItem !=  null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                // Cancel also appears for QUEUED here, while updateCacheMenu uses DOWNLOADING
                // only.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem !=  null) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Finishes the activity without any other handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Loads the playlist and draws the track, from the saved index or else the intent's
     * TRACK_INDEX. It then refreshes playMode, binds the audio service, starts and binds the cache
     * service, registers the three receivers and syncs the seek bar. Drawing happens before the
     * services connect, so the connection callbacks fill in cache state and live position
     * afterwards.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast19466_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It is started when the user plays
        // something, through startAndBindAudio.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);

            // Player type 2 is the type every intent from this activity carries and the one
            // AudioServiceReceiver checks for.
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is both started and bound. BIND_IMPORTANT raises the bound
            // service's priority to that of this activity.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast19466_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to all three filters, so broadcasts are matched on action
            // and may carry that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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

        // Until onServiceConnected runs, audioService is null and this only looks up the seek bar
        // view. The connection callback syncs again.
        syncSeekBar();
    }

    /**
     * Saves the cache if it changed while the cache service is still referenced, then unbinds both
     * services, unregisters the receivers and drops the cached status and seek bar views. Because
     * seekBar becomes null, any pending progressUpdater tick stops its chain.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Must run before audioCacheService is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views found again after restart. The other cached views stay referenced.
        statusView = null;
        seekBar = null;
    }

    /**
     * Receives toolbar colours. A background of -1 leaves the controls and header backgrounds
     * unchanged, and a text colour of -1 falls back to the toolbar theme's colour in
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            backgroundColor = bgColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }

            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarColor(textColor);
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new intent. The playlist is replaced only when the
     * manager has one, and a missing TRACK_INDEX (-1) keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast19466_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Brings the seek bar, time texts and play/pause buttons in line with the service. When the
     * service is not prepared or holds another track, the stored cache progress is shown. When it
     * holds the shown track, its live position and duration are shown. It then installs the drag
     * listener. Nothing beyond the view lookup happens without a bound service.
     */
    private void syncSeekBar() {
        // Always looked up again, unlike getSeekBar, so a recreated view is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            final boolean isPlaylistPlaying = (playlist != null) && playlist.isEqualTo(audioService.getPlaylist());
            final boolean isServiceOnSameTrack = isPlaylistPlaying && (audioService.currentTrackIndex == trackIndex);

            if (!audioService.isPrepared() || !isServiceOnSameTrack) {
                AudioItem currentPlaylistItem = null;
                if (playlist != null) {
                    currentPlaylistItem = playlist.getItem(trackIndex);
                }

                if ((audioCacheService != null) && (currentPlaylistItem != null)) {
                    final int cachedProgress = audioCacheService.getProgress(currentPlaylistItem.uri);
                    // A stored 0 or no entry shows 0:00. A positive value raises the max as
                    // needed, as in restoreCacheProgress.
                    if (cachedProgress > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), cachedProgress));
                        seekBar.setProgress(cachedProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or item, the bar resets but the time text keeps its previous
                    // value.
                    seekBar.setProgress(0);
                }
            } else {
                // The max comes from the service here, replacing the value that showTrack derived
                // from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                progress = audioService.getDuration();
                if (progress > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(progress));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the 1000 ms progressUpdater chain, which reposts itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // A user drag seeks the service only when it holds this track. The time text and
            // stored progress are always updated, so the next playTrack passes this position as
            // SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if ((playlist != null) && playlist.isEqualTo(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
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

            // Pause shows only when the service is playing the shown track, not another one.
            final boolean isPlaying = audioService.isPlaying() && isServiceOnSameTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Needs timeCurrentView, which is found by setCurrentTimeText. Before that, nothing blinks.
     * The view is made visible right after start.
     */
    private void startBlink() {
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Runs once a second while the service plays. It moves the bar only when the service is on the
     * shown track, stops rescheduling once playback is paused or stopped, and does nothing after
     * onStop has cleared seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        final boolean isPlaylistPlaying = (playlist != null) && playlist.isEqualTo(audioService.getPlaylist());
                        final boolean isServiceOnSameTrack = isPlaylistPlaying && (audioService.currentTrackIndex == trackIndex);

                        if (isServiceOnSameTrack) {
                            int progress = audioService.getPosition();
                            if (progress > 0) {
                                seekBar.setProgress(progress);
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            // Paused still takes one update above, but no further tick is posted.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Local and asset items play directly, and so do live streams, shown as streaming. A remote,
     * non-live item plays from the cache when
     * downloaded. Otherwise it streams in STREAM mode, or downloads with autoplay in any other
     * mode. Nothing happens without a playlist or with an invalid trackIndex.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null)
            return;

        // Example: with a three-item playlist, trackIndex -1 or 3 returns here and nothing starts.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hand the playlist to the service if it is already connected.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // AudioServiceReceiver reacts to STATE_CHANGED only for player type 2, so this value
            // must match.
            audioService.playerType = 2;
            // Makes the service begin playback as soon as it is ready.
            audioService.setAutoPlay(true);
        }

        final AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream()) {
            // Local item or live stream: play it directly
            final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The seek bar position is the start point, and it is also stored as the file's
            // progress.
            final int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekTo);
            }
            // A live stream is remote and shows STREAMING, while a local file or asset shows
            // PLAYING.
            setStatusText(currentItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAndBindAudio(intent);
        } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
            // Remote episodes need the cache service to decide between cached, streamed or
            // downloaded playback. Without it a toast reports the cache as unreachable.
            if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(currentItem.uri)) {
                    final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    final int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(currentItem.uri, seekTo);
                    // Keep "Streaming" if this file is already being streamed
                    CacheStatus newStatus = CacheStatus.PLAYING;
                    // If the service is already on this file, its current mode decides the label,
                    // so a file still streaming keeps STREAMING after the download completes.
                    if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (audioService.isStreaming()) {
                            newStatus = CacheStatus.STREAMING;
                        } else if (audioService.isCached()) {
                            newStatus = CacheStatus.PLAYING;
                        }
                    }
                    setStatusText(newStatus);
                    startAndBindAudio(intent);
                } else {
                    if (playMode == PlayMode.STREAM) {
                        final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                        // Keep "Playing" if this file is already playing from a file
                        CacheStatus newStatus = CacheStatus.STREAMING;
                        // The reverse case: a file the service already plays from cache keeps
                        // PLAYING.
                        if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                            if (audioService.isCached()) {
                                newStatus = CacheStatus.PLAYING;
                            } else if (audioService.isStreaming()) {
                                newStatus = CacheStatus.STREAMING;
                            }
                        }
                        setStatusText(newStatus);
                        startAndBindAudio(intent);
                    } else {
                        // Download-then-play needs a state that allows downloading, a non-empty
                        // URL and available external storage. The seek position is stored first,
                        // so playback after the download can begin there.
                        if (isDownloadable(currentItem.uri)) {
                            final String fileUrl = currentItem.uri;
                            if ((fileUrl != null) && (fileUrl.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(currentItem.uri, getSeekPosition());

                                    // A false return means the cache service did not start the
                                    // download, and the user gets a toast.
                                    if (!audioCacheService.download(fileUrl, true)) {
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
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * True when this playlist equals the service's, whatever the track and whether or not the
     * service is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isEqualTo(audioService.getPlaylist());
    }

    /**
     * Adds the check that the service's current track is the shown one. Every pause, stop and
     * rewind condition uses this.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) && (playlist.isEqualTo(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The time text resets even when no seek bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Changes visibility only for items whose state differs and rebuilds the menu once if anything
     * changed, so repeated broadcasts do not keep invalidating it. Without a cache service or
     * playlist, all three items are hidden.
     */
    private void updateCacheMenu() {
        boolean needInvalidate = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String fileName = getCurrentFileUrl();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null) {
                final boolean isDownloadVisible = downloadItem.isVisible();
                final boolean newVisibility = isDownloadable && isDownloadable(fileName);
                if (isDownloadVisible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean isDownloadVisible = cancelDownloadItem.isVisible();
                // Cancel here needs DOWNLOADING, so a QUEUED file shows no cancel until
                // onPrepareOptionsMenu runs.
                final boolean newVisibility = isDownloadable && isDownloading(fileName);
                if (isDownloadVisible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                final boolean isDeleteVisible = deleteItem.isVisible();
                final boolean newVisibility = (currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());
                if (isDeleteVisible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needInvalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem .setVisible(false);
                needInvalidate = true;
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Example: with no shown track, getCurrentFileUrl is "" and an empty name is rejected before
     * comparing, so nothing matches.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUrl());
    }

    /**
     * False without a cache service. Otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR allow a new download.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheState = audioCacheService.getState(fileName);
        return !((cacheState == CacheStatus.QUEUED) || (cacheState == CacheStatus.DOWNLOADING) ||
                (cacheState == CacheStatus.DOWNLOADED) || (cacheState == CacheStatus.PLAYING));
    }

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isEqualTo(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex)) {
            // Marks the file PAUSED in the cache before sending PAUSE, so cache-based status reads
            // show paused right away.
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(),
                        CacheStatus.PAUSED);
            }

            final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getState(fileName) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index. That index follows the service only when the
     * service's playlist instance was adopted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheStatus state = audioCacheService.getState(fileName);
        return (state == CacheStatus.QUEUED) || (state == CacheStatus.DOWNLOADING);
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheStatus getCacheState(String fileName) {
        final CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getState(fileName);
        } else {
            status = CacheStatus.NONE;
        }

        return status;
    }

    /**
     * The first call also caches timeCurrentView, which startBlink and the blink runnable need.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the cache state's label, with NONE, STOPPED or READY giving their own text. Without a
     * cache service the status is left as it was.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(fileName));
        }
    }

    /**
     * Visible when a track is shown, this playlist is in the service and its current index is not
     * the shown track. The menu is rebuilt only when visibility changes.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem == null) {
            return;
        }

        final boolean isVisible = gotoTrackItem.isVisible();
        final boolean newVisibility = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
        if (isVisible != newVisibility) {
            gotoTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the controls and status text from the audio service's current state.
     */
    private void updatePlaybackState() {
        // Unlike AudioServiceReceiver, this reads the state from the service directly. showTrack
        // uses it so a newly shown track reflects playback at once.
        if (audioService == null) {
            return;
        }
        // The service is on another track or playlist, so the controls show idle without changing
        // the status text.
        if (!isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            startBlink();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        // Same handling as the STATE_CHANGED broadcast: playing syncs and blinks, paused stops
        // blinking, stopped resets, and preparing shows buffering for uncached remote items.
        final AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            syncSeekBar();
            startBlink();
            setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                final AudioItem currentTrackItem = playlist.getItem(trackIndex);
                if (currentTrackItem != null && currentTrackItem.isRemote()
                        && ((audioCacheService == null) || !audioCacheService.isDownloaded(currentTrackItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Does nothing without a playlist or an item at newTrackIndex. Otherwise it sets trackIndex
     * first, because the helpers it calls read it, then fills the text views, cache status, seek
     * bar, menus and playback state and records a Show Track analytics event.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(newTrackIndex);
        if (audioItem == null) return;

        trackIndex = newTrackIndex;

		final String title = audioItem.title;
		// The artist is a constant empty string, so the artist heading, divider and text are
		// always hidden below.
		final String artist = "";
		final String date = audioItem.date;
		final String description = audioItem.description;

        String formattedDate = "";
        if ((date != null) && (date.length() > 0)) {
            final Date parsedDate = DateParser.parse(date);
            final Date currentDate = new Date();
            if (parsedDate != null) {
                // Relative to now with minute resolution and abbreviated units and months. A date
                // that does not parse is shown as the raw string.
                formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                formattedDate = date;
            }
        }

        TextView textView;
		if ((textView = (TextView)findViewById(R.id.title_text)) != null) {
			textView.setText(title);
		}

        if ((textView = (TextView)findViewById(R.id.track_text)) != null) {
            String trackText = "";
            if ((trackIndex != -1) && (playlist != null)) {
                // Positions are 1-based for display. For example, index 0 of a 12-item playlist
                // passes 1 and 12 to x_of_y.
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        if ((textView = (TextView)findViewById(R.id.date_text)) != null) {
            if ((formattedDate != null) && (formattedDate.length() > 0)) {
                textView.setText(formattedDate);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        if ((textView = (TextView)findViewById(R.id.description_text)) != null) {
			// A null description shows the no_description string. An empty one is shown as empty.
			textView.setText(description != null ? description : getString(R.string.no_description));
		}

        textView = (TextView)findViewById(R.id.artist_heading);
        final View dividerView = findViewById(R.id.artist_line);
		if (artist.length() > 0) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
            }
			if ((textView = (TextView)findViewById(R.id.artist_text)) != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
			if ((textView = (TextView)findViewById(R.id.artist_text)) != null) {
				textView.setVisibility(View.GONE);
			}
		}

        updateCacheStatus(audioItem.uri);

        CacheStatus cacheStatus = getCacheState(audioItem.uri);
        // The download bar stays visible only while this file is downloading.
        if (cacheStatus != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                // The seek bar uses duration × 1000. For example, a duration of 1800 gives a max
                // of 1,800,000. A duration of 0 leaves the previous max and total time.
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Runs after the max is set, so a stored position within the duration is not clamped.
        restoreCacheProgress(audioItem.uri);

        updateGotoMenuItem();
        updateCacheMenu();

        updatePlaybackState();

		getActivityTitleForAnalytics();
        // The analytics category includes the app name looked up by podcastId.
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * Handles cache broadcasts. LOADED refreshes the menu for either of the two cache files. The
	 * other actions apply only when their FROM_URI or FILE extra equals the shown file, and they
	 * update status text, progress bar and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast19466_cache.dat"))) {
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				final String currentFileName = getCurrentFileUrl();
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(currentFileName)) {
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// ALREADY_IN_CACHE is handled like a finished download.
				if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateCacheMenu();
					setStatusText(CacheStatus.DOWNLOADED);

					// The service's position is stored along with DOWNLOADED so playback can
					// resume there. -1 means the service is not on this track, and then only the
					// state is set.
					if ((audioCacheService != null) && (playlist != null)) {
						// If the service is playing the shown track, its position is stored
						// together with DOWNLOADED. For example, at 90,000 the file becomes
						// DOWNLOADED with progress 90,000.
						int progressPosition = -1;
						if (isPlayingThisTrack()) {
							progressPosition = audioService.getPosition();
						}

						if (progressPosition != -1) {
                            audioCacheService.setProgressWithState(fileUrl, progressPosition, CacheStatus.DOWNLOADED);
						} else {
                            audioCacheService.setState(fileUrl, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0)) {
                    final String currentFileName = getCurrentFileUrl();
                    if (fileName.equals(currentFileName)) {
                        // The deleted message stays for 4500 ms and then gives way to the usual
                        // status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the service fields when it runs, so it uses
                            // whatever is bound at that time. If both are null by then, only
                            // updateCacheMenu runs, and it hides the download items.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                    updateCacheMenu();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast19466_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					final String currentFileName = getCurrentFileUrl();
					if (fileName.equals(currentFileName)) {
						setStatusText(CacheStatus.CANCELLED);
						updateCacheMenu();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					final String currentFileName = getCurrentFileUrl();
					if (fileName.equals(currentFileName)) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// A non-empty error message is shown inside error_message. Otherwise
							// the generic ERROR label is shown.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
                        }
                        updateCacheMenu();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0)) {
					final String currentFileName = getCurrentFileUrl();
					if (fileName.equals(currentFileName)) {
						final String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusString != null) {
                            // Enum.valueOf throws if STATUS names no CacheStatus constant, so the
                            // sender must use exact constant names.
                            final CacheStatus status = CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateCacheMenu();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Handles downloader progress, cancellation and errors for the shown file, driving the status
	 * text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				final String currentFileName = getCurrentFileUrl();
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(currentFileName)) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

					// A known total shows "x of y" text and the bar. An unknown total (0) shows
					// only the byte count and leaves the bar as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion to the int range that
						// ProgressBar accepts, so their ratio is kept.
						final int progress = TimeFormatter.toProgressValue(progressBytes);
						final int total = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total, so a finished
                            // download leaves no full bar behind.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenu();
                }
            }
			else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					final String currentFileName = getCurrentFileUrl();
					if (fileName.equals(currentFileName)) {
						setStatusText(CacheStatus.CANCELLED);
						// Cancellation and errors both hide the bar and refresh the menu so
						// download is offered again.
						hideDownloadProgress();
						updateCacheMenu();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					final String currentFileName = getCurrentFileUrl();
					if (fileName.equals(currentFileName)) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
            }
        }
    }
}
