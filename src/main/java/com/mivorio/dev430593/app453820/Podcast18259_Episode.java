/*
 * Shows one episode of a podcast playlist and drives its playback and download. The activity binds
 * to AudioService for playback and to AudioCacheService for downloads and saved positions, and it
 * hears their broadcasts through LocalBroadcastManager. trackIndex is the shared key:
 * getCurrentFile turns it into the episode uri that each receiver compares before touching the
 * screen. A playlist-equality check combined with the service's currentTrackIndex decides whether
 * the live player position or the cached saved position drives the seek bar. onStart loads, shows,
 * binds and registers; onStop saves, unbinds and unregisters, so each visible period starts from
 * scratch.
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
 * Detail screen for a single episode. State is split between the bound services, which may outlive
 * the activity, and fields here that onStop partly clears. Every service call is guarded by a null
 * check because either service can be unbound at any point between onStart and onStop.
 */
public class Podcast18259_Episode extends MivorioActivity {

    /**
     * Static, so all episode screens share one checker; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Context menu ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Class Data
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any track is shown. Only showTrack
     * changes it, and only when the playlist has an item at the requested index. It is saved under
     * "Track" so a recreated activity reopens the same episode.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Swatch background most recently applied to the controls panel and the episode header.
     */
    private int toolbarColor;
    /**
     * Colour applied to the play and pause icons and to the five header and time texts;
     * applyToolbarColor replaces it with the swatch or theme text colour.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * References captured in onCreateOptionsMenu. They stay null until the menu exists, so every
     * visibility update before then is skipped through the null checks.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Single shared instances, so setPlayPauseVisible can swap the buttons area between them and
     * the play and pause buttons keep the same objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts as STREAM and is replaced in each onStart by the user's default play mode; the play
     * button and the PLAY context choice use it.
     */
    private PlayMode playerType = PlayMode.STREAM;

    // Playlist play support
    private Playlist playlist;
    /**
     * Set only while bound and the binder's reference resolves; onServiceDisconnected and onStop
     * set it back to null.
     */
    private AudioService audioService;
    private boolean audioBound;
    /**
     * Set before bindService so a second onStart or startAudioService does not bind twice while
     * the connection is pending. onStop unbinds when either this or audioBound is set, then clears
     * both.
     */
    private boolean audioBindRequested;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Static switch shared by all instances. While false, the context menu offers no download
     * choices and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean cacheEnabled = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioCacheServiceReceiver cacheReceiver;

    // UI support
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler used only for the delayed status refresh after a deleted download.
     */
    private final Handler handler = new Handler();

    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles this screen's playlist with whatever the service already holds, so opening an
        // episode does not interrupt playback of another playlist.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // If the binder's reference yields null the method returns early, so audioBound stays
            // false and nothing is synchronised.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioBound = true;
            // Runs as soon as audioService is set, because updateSeekBar returns early while it is
            // null.
            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Equal playlists: adopt the service's instance so the current index read
                    // later comes from the object the service updates.
                    if (playlist.isEqualTo(currentPlaylist)) {
                        playlist = currentPlaylist;
                    }
                    else {
                        // A different playlist is replaced only when the service is idle;
                        // Preparing, Playing or Paused playback of another playlist is left alone.
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // 2 is the same player type this activity sends in PLAYER_TYPE extras
                            // and expects back in STATE_CHANGED broadcasts and from getPlayerType.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // The service holds no playlist or an empty one, so this screen's playlist is
                    // handed over unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Lets onPrepareOptionsMenu recompute the go-to-current-track item now that the
                // service's playlist is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Paused on exactly this episode: the current-time text should stay still, so
                    // blinking is stopped.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own yet, the screen adopts the service's playlist only
                // when it was set from a matching class, by exact name or by name fragment, and
                // then shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String className = getClass().getName();
                        if (className.equals(currentPlaylist.className) || className.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads cached state once the cache service is reachable, then refreshes the status line,
        // seek bar and download menu items for the shown episode.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The same two calls run in onStart when the service is already bound, so both
                // paths end with the shared cache file and this podcast's file loaded.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast18259_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // When the service is playing this very track, its live position wins, so
                        // the saved position is not restored over the seek bar.
                        boolean itemOwnedByAudioService = (audioService != null &&
                                playlist.isEqualTo(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                        if (!itemOwnedByAudioService) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so later guards skip cache calls until the next bind.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time text, producing the blink; the timing belongs to
     * BlinkController. The null check covers ticks that arrive before setCurrentTime has looked up
     * the view.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second while this track is playing. It runs on the seek
     * bar's queue and stops reposting once playback pauses or stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            // Paused playback still gets one refresh, so the bar shows where it stopped, but only
            // Playing reposts.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean itemOwnedByAudioService = (playlist != null &&
                        playlist.isEqualTo(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex);
                if (itemOwnedByAudioService) {
                    int position = audioService.getPosition();
                    // A zero or negative position is shown as 0 and "0:00" rather than being
                    // formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Re-run after 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch was found: the panels keep their layout background and
        // applyToolbarColor falls back to the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
            panel = (LinearLayout)findViewById(R.id.episode_header);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }

    /**
     * Takes -1 as "use the theme". The toolbar_theme attribute is resolved to a style, a themed
     * context is built from it, and that context's text colour becomes the tint. If the attribute
     * does not resolve (id 0) the previous tint stays.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));

                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colour with the tint while keeping the icon's own alpha
            // shape.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            // Apply tinted color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            // Apply tinted color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            // Apply tinted color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and wires listeners; the playlist itself is loaded later, in
        // onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18259_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub must be inflated before the play, pause and buttons views below are looked
            // up, since they live in the inflated episode_controls layout.
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps the id given in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Null checks let setPlayPauseVisible and this method share the lazily found views
            // without looking them up twice.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-press on play, pause or the buttons area opens the same context menu, built by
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

        // The buttons view also offers the context menu
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            // Resolved once per instance and used only in the analytics category that showTrack
            // logs.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast18259");
        }

        if (savedInstanceState != null) {
            // The restored index is what onStart later hands to showTrack once the playlist is
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get the trackIndex, if set
            Intent intent = getIntent();
            if (intent != null) {
                // -1 means the intent carries no episode position.
                int pos = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast18259_PlaylistManager.getCurrentPlaylist();
                showTrack(pos);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme tint immediately; onToolbarSwatchReady may replace it when a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when no track is shown, which onCreate restores as "no track" and onStart then
        // resolves from the intent.
        outState.putInt("Track", trackIndex);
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
    public void onStart() {
        // Restores what onStop released: playlist, shown track, play mode, service bindings and
        // broadcast receivers, in that order, then refreshes the seek bar.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast18259_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int pos = -1;
            // A known trackIndex, from a restored bundle or an earlier visible period, takes
            // precedence over the launch intent's TRACK_INDEX.
            if (trackIndex != -1) {
                pos = trackIndex;
                showTrack(pos);
            }
            else {
                // Get the trackIndex, if set
                Intent intent = getIntent();
                if (intent != null) {
                    pos = intent.getIntExtra("TRACK_INDEX", -1);
                    if (pos != -1) {
                        showTrack(pos);
                    }
                }
            }
        }

        // Set the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Attach to the services
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; the extra carries the
            // same player type 2 used everywhere else in this activity.
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(intent);
            // The flag constants are separate bits, so adding them gives the same value as a
            // bitwise OR.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast18259_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so each visible period registers exactly once.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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

        if (downloadReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Does nothing until the audio service is connected; the connection callback calls
        // updateSeekBar again then.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ensure we have saved the cache
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // A requested but not yet connected binding is also unbound, and both flags reset so the
        // next onStart binds afresh.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            // Only the binding ends; the service was also started in onStart, so it keeps running.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;

            // Leave the service running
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

        // Cleared so the next visible period looks the views up again. Clearing seekBar also makes
        // a pending progressUpdater run return without reposting.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // setIntent makes the new extras the ones onStart reads from getIntent on a later
            // restart.
            setIntent(newIntent);

            // Reset the playlist in case it changed
            Playlist p = Podcast18259_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int pos = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (pos != -1) {
                showTrack(pos);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18259_activity_title);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Several branches of onCreateContextMenu can offer the same choice, so an id already in the
     * menu is not added again.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Needs-download branch: a downloadable item whose file is not yet in the cache.
                if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
                    if (cacheEnabled && canDownload(getCurrentFile())) {
                        addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(getCurrentFile())) {
                        addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isCurrentPlaying is false while audioService is null, so the calls after it
                    // run only with a bound service.
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // No download needed
                    if (audioService == null) {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                    else {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentPlaying() && audioService.isPlaying()) {
                            addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind is offered only when the bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isDownloaded(getCurrentFile())) {
                    addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        AudioItem i;
        switch (item.getItemId()) {
            // Episode context menu choices
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    i = playlist.getItem(trackIndex);
                    if (i != null) {
                        // A fresh request code from RequestCodes.next keeps this pending intent
                        // from being matched with an earlier one. The intent is what the cache
                        // service fires to start playback once the download completes.
                        int id = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast18259.createPlayPendingIntent(this, playlist, trackIndex, i.title, id);
                        if (audioCacheService != null) {
                            // Bound: call the service directly. Unbound: the same request goes as
                            // a DOWNLOAD intent with AUTOPLAY set and the pending intent attached.
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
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
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // Plain download without autoplay; the unbound path sends AUTOPLAY false.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_STREAM:
                // Streams even when the user's default play mode is different.
                playEpisode(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                playEpisode(playerType);
                break;
            case MENU_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                // The stop goes through a service intent and is sent only when the service holds
                // this screen's playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    // Seeks the service's current item, which may not be the shown episode; the
                    // saved progress reset targets that same current item.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The bar is reset only when the service is on this episode, so rewinding
                    // another track leaves this screen's position alone.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        // Reset seek position
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18259");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share menu item because it is not enabled for this app
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service holds this playlist and its current
        // index points at another episode. Example: trackIndex 2 with current index 5 shows it; 2
        // with 2, or current index -1, hides it.
        MenuItem item = gotoTrackItem;
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playListMatches = playlist.isEqualTo(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                item.setVisible(playListMatches && (index != -1 && index != trackIndex));
            }
            else {
                item.setVisible(false);
            }
        }

        // All three download items need the cache switch, a bound cache service and a playlist;
        // otherwise all are hidden.
        if (cacheEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem i;
            boolean downloadVisible = false;
            i = playlist.getItem(trackIndex);
            // Download and cancel appear only for a downloadable item not yet in the cache; cancel
            // additionally needs QUEUED or DOWNLOADING.
            if (i != null && i.isDownloadable() && !audioCacheService.isDownloaded(file)) {
                downloadVisible = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadVisible && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadVisible && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(i != null && i.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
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
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index, or explains with a toast when the
                // playlist has none or is missing.
                int index = -1;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                Intent intent;
                // Builds "title (artist, album, date) uri". With artist A, album B and a parsable
                // date it reads "Ep (A, B, <abbrev date>) uri". Album alone gives "(B, <date>)",
                // date alone gives "(<date>)" without a comma, and an unparsable date is dropped.
                // With no metadata only "Ep uri" remains.
                String message = "";
                String itemName = getTitle().toString();
                String shareText = itemName;
                // With no playlist the window title is shared; with a playlist but no item at
                // trackIndex message stays empty and is shared as such.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String artistText;
                        String albumText;
                        String dateText;
                        boolean songDefined;
                        boolean artistDefined;
                        boolean albumDefined;
                        boolean dateDefined;
                        itemName = audioItem.title;
                        artistText = audioItem.artist;
                        albumText = audioItem.album;
                        dateText = audioItem.date;
                        artistDefined = artistText != null && artistText.length() > 0;
                        albumDefined = albumText != null && albumText.length() > 0;
                        dateDefined = dateText != null && dateText.length() > 0;
                        songDefined = artistDefined || albumDefined || dateDefined;
                        if (songDefined) {
                            itemName += " (";
                            if (artistDefined) {
                                itemName += artistText;
                                if (albumDefined) {
                                    itemName += ", " + albumText;
                                }
                                if (dateDefined) {
                                    Date d = DateParser.parse(dateText);
                                    if (d != null) {
                                        itemName += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else {
                                if (albumDefined) {
                                    itemName += albumText;
                                    if (dateDefined) {
                                        Date d = DateParser.parse(dateText);
                                        if (d != null) {
                                            itemName += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            // Date alone (no artist or album)
                            if (!artistDefined && !albumDefined && dateDefined) {
                                Date d = DateParser.parse(dateText);
                                if (d != null) {
                                    itemName += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemName += ")";
                        }
                        itemName += " ";
                        message = itemName + audioItem.uri;
                    }
                    shareText = message;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is inserted into the listening_to string resource and sent as
                // plain text to any app handling ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu choice: seek the service to 0, clear the
                // saved progress of the service's current item, and reset the bar only when that
                // item is this episode.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            // Reset seek position
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void resetSeekBar() {
        // The time text is reset even when the seek bar view cannot be found.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looks the bar up on every call, because onStop nulls the field and the view may only
        // exist after inflation.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playListMatches = false;
        if (playlist != null) {
            playListMatches = playlist.isEqualTo(audioService.getPlaylist());
        }
        // "Owned" means the service plays this screen's playlist and is on this episode; only then
        // is the live player position shown.
        boolean itemOwnedByAudioService = playListMatches && audioService.currentTrackIndex == trackIndex;

        // Live path: max and progress come from the player, and a playing service starts the
        // one-second progressUpdater.
        if (audioService.isPrepared() && itemOwnedByAudioService) {
            // Get the current max value
            seekBar.setMax(audioService.getDuration());

            // Check for the current position
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Check for the total time
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Start periodic updates
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            // Otherwise the bar shows the saved resume position from the cache. Max is raised
            // first because SeekBar clamps progress to max; for example, max 600000 with a saved
            // 720000 becomes max 720000.
            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress > 0) {
                    // Resume at saved position
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
                else {
                    // Reset position
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on every call; only user drags act. A drag always saves
        // progress with the cache service and updates the time text, but seeks the player only
        // when it is on this episode.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        boolean itemOwnedByAudioService = (playlist != null &&
                                playlist.isEqualTo(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                        if (itemOwnedByAudioService) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // Save the position, if needed
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Shows pause only when the service is playing this episode; any other case shows play.
        setPlayPauseVisible(audioService.isPlaying() && itemOwnedByAudioService);
    }

    private void setCurrentTime(String text) {
        // Lazy lookup, since onCreate does not fetch this view.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void startBlinking() {
        // Does nothing until setCurrentTime has looked up the text, because the blink runnable
        // needs that view. Forcing it visible starts each blink cycle from a shown state.
        if (blinkController != null && timeCurrentText != null) {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent is reachable for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays in the preferred mode from onStart and logs a Play event under the fixed category
         * and label.
         */
        public void onClick(View v) {
            playEpisode(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18259");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private void pausePlayback() {
        // Pauses only the service's track when it is this episode, marking the file PAUSED in the
        // cache before sending the PAUSE action, so a pause never stops another track.
        if (audioService != null) {
            boolean currentlyPlaying = (playlist != null &&
                    playlist.isEqualTo(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex);
            if (currentlyPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starts this track in the given mode. Live, bundled and non-downloadable remote items play at
     * once. A cached file plays locally. STREAM plays without caching. Anything else starts a
     * download through the cache service.
     */
    private void playEpisode(PlayMode playerType) {
        // Requires a valid trackIndex in the playlist; otherwise nothing starts and no message
        // shows.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Make sure the player has our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Live, bundled and other remote items without a download are played directly
                if (item.isLiveStream() || item.isAsset() || item.isRemote() && !item.isDownloadable()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    // Start from the seek bar position
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                    // Save the seek position with the cache service
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                    return; // ====>
                }

                // Beyond the case above, only remote downloadable items do anything here. Local
                // items start nothing.
                if (!item.isLocalFile() && item.isDownloadable()) {
                    if (audioCacheService != null) {

                        // Check if file has been cached previously
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // The file is cached
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                            // Start from the seek bar position
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                            // Save the seek position with the cache service
                            audioCacheService.setProgress(item.uri, seekTo);
                            // Shows STREAMING only when the service is bound, its current item is
                            // this file and it is streaming; otherwise PLAYING.
                            setStatusText(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                            startAudioService(intent);
                        }
                        else if (playerType == PlayMode.STREAM) {
                            // Play without caching
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                            // Start from the seek bar position
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                            // Save the seek position with the cache service
                            audioCacheService.setProgress(item.uri, seekTo);
                            // The reverse of the cached case: STREAMING unless the service's
                            // current item is this file and it is cached.
                            setStatusText(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isCached() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            startAudioService(intent);
                        }
                        else {
                            // Download path: skipped when canDownload is false or the uri is
                            // empty, and refused with a toast when external storage is
                            // unavailable. The seek position is saved first so playback can resume
                            // from it.
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Set the current seek position with the cache service
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean result = audioCacheService.download(url, true);
                                        if (!result) {
                                            // A false return from download means the cache service
                                            // did not start it, which the user sees as a toast.
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Downloadable remote items cannot start without the cache service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The service is started so it outlives the binding, and bound only when not already bound.
     * When already bound the seek bar refreshes now; otherwise the connection callback refreshes
     * it.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // Only toggle button states if this is the current item
                if (playerType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, since Enum.valueOf
                    // throws otherwise.
                    AudioService.PlaybackState playbackState = Enum.valueOf(AudioService.PlaybackState.class, audioState);
                    setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String file = getCurrentFile();
                        // The cache's own state wins, for example DOWNLOADED; PLAYING is shown
                        // only when the cache reports NONE.
                        setStatusText(resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        String file = getCurrentFile();
                        setStatusText(resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(trackIndex);
                            // Buffering is shown only for a downloadable item not held in the
                            // cache, or when the cache service is unbound.
                            if (i != null && i.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(i.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                }
                else {
                    // Another track or playlist is active: the bar goes back to 0, play shows and
                    // the time text blinks.
                    resetSeekBar();

                    setPlayPauseVisible(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Position updates apply only to this episode's file; each is also saved with the
                // cache as the resume point.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }

                    // Save the current position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, pos);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Follows the player to its new track in this playlist. The same index is ignored
                // to avoid redrawing.
                if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error is shown only while bound; unbound, the broadcast is ignored.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download is allowed unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; NONE,
     * PAUSED and other states allow it. An unbound cache service disallows it.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return !(status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING ||
                status == CacheItem.CacheStatus.DOWNLOADED ||
                status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Streaming is blocked while the file streams, downloads, is downloaded, plays or is paused.
     */
    private boolean canStream(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return !(status == CacheItem.CacheStatus.STREAMING ||
                status == CacheItem.CacheStatus.DOWNLOADING ||
                status == CacheItem.CacheStatus.DOWNLOADED ||
                status == CacheItem.CacheStatus.PLAYING ||
                status == CacheItem.CacheStatus.PAUSED);
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu; updateMenuItems uses isDownloading
     * instead.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, which follows the service only when
        // the service's instance was adopted on connection.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentPlaying() {
        return (audioService != null &&
                playlist != null && playlist.isEqualTo(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String file) {
        // An empty name never matches, which matters because getCurrentFile returns "" when no
        // episode is shown.
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    private boolean isPlaylistActive() {
        // True when the service holds an equal playlist, whatever track it is on.
        return (audioService != null &&
                playlist != null && playlist.isEqualTo(audioService.getPlaylist()));
    }

    private CacheItem.CacheStatus getDownloadStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getState(file);
        }
        // NONE when the cache service is unbound, so showTrack hides the download progress.
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so receivers comparing a
     * non-empty uri never match.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalDownloadSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                        // A known total shows "x of y" and drives the bar; the bar hides once
                        // progress reaches the total. Both byte counts go through toProgressValue
                        // so they share one scale.
                        if (totalDownloadSize > 0) {
                            // Put the download status in the status text above the progress bar
                            setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalDownloadSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressAmount = TimeFormatter.toProgressValue(bytesDownloaded);
                            int totalAmount = TimeFormatter.toProgressValue(totalDownloadSize);

                            getDownloadProgress();
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalAmount);
                                downloadProgress.setProgress(progressAmount);
                                downloadProgress.setVisibility(progressAmount < totalAmount ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // Put the download status in the status text above the progress bar
                            setStatusMessage(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        // A provided message is shown inside error_message; otherwise the generic
                        // ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast18259_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // DOWNLOADED and ALREADY_IN_CACHE are treated alike: progress hidden,
                        // menus refreshed and status set to DOWNLOADED.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Unless the service is on this track the position is -1, and only the
                        // state is changed, so the saved resume position is kept.
                        if (audioCacheService != null && playlist != null) {
                            int pos = -1;
                            if (isCurrentPlaying()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                // Set current download position
                                audioCacheService.setProgressWithState(file, pos, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                // Set download complete state (do not override current location)
                                audioCacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The deleted notice stays for 4500 ms. The delayed runnable then shows
                        // the playing or paused state, or the cache state, and refreshes the
                        // menus, so the message replaces status only briefly.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast18259_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        // Returns right after the toast; the later branches are alternatives
                        // anyway.
                        return; // ====>
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must name a CacheStatus constant for Enum.valueOf.
                            CacheItem.CacheStatus cacheStatus = Enum.valueOf(CacheItem.CacheStatus.class, status);
                            setStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes the three download items and invalidates the options menu only when a visibility
     * really changed, so repeated progress broadcasts do not rebuild the menu each time.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadVisible = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean showDownload = downloadVisible && canDownload(file);
                if (downloadItem.isVisible() != showDownload) {
                    downloadItem.setVisible(showDownload);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel follows isDownloading only, while onPrepareOptionsMenu shows it for
                // QUEUED as well; invalidation runs that method again.
                boolean cancelVisible = downloadVisible && isDownloading(file);
                if (cancelDownloadItem.isVisible() != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    invalidateMenu = true;
                }
            }
        }
        else {
            // Without the cache service or playlist, any visible item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateStatus(String file) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(file));
        }
    }

    /**
     * Only a saved position above 0 moves the bar there. 0 or no entry resets the bar to 0.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            // Positions are in milliseconds, the same unit the seek bar and formatTime use
            // elsewhere in this activity.
            int pos = audioCacheService.getProgress(file);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    // Max is raised so SeekBar does not clamp the saved position.
                    seekBar.setMax(Math.max(seekBar.getMax(), pos));
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private void updateMenuVisibility() {
        if (gotoTrackItem != null) {
            // Compares against the current visibility so the menu is invalidated only on a change.
            boolean visible = gotoTrackItem.isVisible();

            // Show "go to current track" when another track of this playlist is active
            boolean newVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack());

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line empty; every other state shows its label.
            if (status == CacheItem.CacheStatus.STOPPED ||
                status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Prefers the cache state and falls back to the given default only for NONE. Example: cache
     * DOWNLOADED with default PLAYING gives DOWNLOADED; cache unbound gives the default.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getState(file);
        }
        if (result == CacheItem.CacheStatus.NONE) {
            result = defaultStatus;
        }
        return result;
    }

    private void hideDownloadProgress() {
        // Looks the bar up first because the field may still be null.
        getDownloadProgress();
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of play and pause shows, and a tap on the buttons area does what the visible
     * button does.
     */
    private void setPlayPauseVisible(boolean isPlaying) {

        if (playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Tapping the buttons area toggles playback
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Ignores an index with no item, leaving trackIndex and the screen unchanged. Otherwise it
     * fills the texts and then refreshes status, download progress, seek bar, menus and playback
     * state in that order, and logs a Show Track event.
     */
    private void showTrack(int pos) {
        if (playlist != null) {
            String episodeTitle = "";
            String description = "";
            String episodeDate = "";
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                trackIndex = pos;

                episodeTitle = item.title;
                description = item.description;

                if (item.date != null && item.date.length() > 0) {
                    // A parsable date becomes a relative span against now with minute resolution;
                    // an unparsable one is shown as stored.
                    Date d = DateParser.parse(item.date);
                    Date nowDate = new Date();
                    if (d != null) {
                        episodeDate =
                                DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        episodeDate = item.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(episodeTitle);
                }
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: trackIndex 0 in a 12-item playlist gives the x_of_y string
                    // with 1 and 12.
                    String result = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(result);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.date_text);
                if (episodeDate != null && episodeDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(episodeDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string; an empty one shows
                    // blank.
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView headerTextView = (TextView)findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    // Set the values
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the views
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);
                // Progress stays visible only while the cache reports DOWNLOADING for this file,
                // so a progress broadcast can keep updating it.
                if (getDownloadStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A zero or negative duration leaves both the total time and the bar's max as they
                // were.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000); // duration is in seconds, and max must be ms
                    }
                }
                // Runs after max is set so a saved position beyond it raises max;
                // refreshPlaybackState below can still replace it with the live position.
                restoreProgress(item.uri);

                updateMenuVisibility();
                updateMenuItems();

                // Needed because no STATE_CHANGED broadcast arrives for a track whose playback
                // began before it was shown.
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", episodeTitle);
            }
        }
    }

    /**
     * Shows the button, blink and status for the service's state while the service's track is this
     * one. Otherwise the play button shows and nothing blinks.
     */
    private void refreshPlaybackState() {
        // Refresh state and seek bar position (e.g., at resume time)
        if (audioService != null && isCurrentPlaying()) {
            setPlayPauseVisible(audioService.isPlaying());

            // Mirrors the STATE_CHANGED receiver's branches, so a track shown mid-playback looks
            // as if the broadcast had just arrived.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String file = getCurrentFile();
                setStatusText(resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                String file = getCurrentFile();
                setStatusText(resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem i = playlist.getItem(trackIndex);
                    if (i != null && i.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(i.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        else if (audioService != null) {
            // The service is on another track: play shows and blinking stops, unlike the
            // receiver's idle path, which starts blinking.
            setPlayPauseVisible(false);
            stopBlinking();
        }
    }
}
