/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete and share it. onStart binds an audio playback service and an
 * audio cache service, and onStop unbinds them. Between those two calls the activity listens for
 * local broadcasts from the playback service, a file downloader and the cache service. showTrack
 * fills the header, time and status views for trackIndex, then refreshes the menus and play
 * controls. Most broadcast handling is filtered by comparing the broadcast's file URL or track
 * index with the shown one. Playback positions flow from the service into the seek bar and are
 * written back to the cache, so a track can resume where it stopped.
 */
package com.mivorio.dev430593.app453820;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Keeps the shown track index, the two service references and cached view and menu lookups.
 * Service references are set by the connection callbacks and cleared in onStop or on disconnect.
 * Every path that uses them must check for null, because either can be missing at any moment.
 */
public class Podcast14200_Episode extends MivorioActivity {
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils using a class-name string, and
     * showTrack uses it only to build the analytics category name.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. Only showTrack (for an index that yields an item) and the
     * saved-state restore in onCreate assign it. It is compared with the service's
     * currentTrackIndex and the playlist's current index throughout the class.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the share branch of
     * onOptionsItemSelected cannot be reached from the toolbar.
     */
    private boolean shareEnabled = false;
    /**
     * Defaults to STREAM and is replaced in every onStart by the stored preference. The play
     * button and the context menu Play item pass it to playWithMode, where STREAM lets a remote
     * file play without downloading it first.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read by the blink runnable as the next visibility and flipped after each run, so successive
     * runs alternate between visible and invisible.
     */
    private boolean blinkVisible;
    private BlinkController blinkController;
    /**
     * True only after onServiceConnected received a usable service. serviceStarting is set as soon
     * as a bind is requested, so onStart does not bind twice and onStop still unbinds a connection
     * that has not been delivered yet.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    private TextView statusView;

    /**
     * Same pairing as serviceBound/serviceStarting, for the cache service: connected after the
     * callback, bind-requested as soon as onStart asks for it.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoTrackItem;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Static, so it is shared by every instance of this activity. While false, the options menu
     * hides download, cancel and delete, and the context menu leaves out its two download items.
     */
    private static boolean downloadsAllowed;

    /**
     * Background color taken from the toolbar swatch and painted onto the music controls and the
     * episode header.
     */
    private int toolbarColor;
    public Podcast14200_Episode() {
        // The runnable passed to BlinkController toggles the current-time view between visible and
        // invisible. It does nothing until currentTimeView has been looked up, which
        // setCurrentTimeText does lazily.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it, and before
        // onStop, which unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14200_activity_title);

        //Inflate the episode controls
        ViewStub importContactViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (importContactViewStub != null) {
            importContactViewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls keep the id declared in their own layout, so later
            // findViewById calls for play, pause and buttons resolve inside them.
            importContactViewStub.setInflatedId( View.NO_ID );
            View importedContact = importContactViewStub.inflate();
            if (importedContact == null) {
                importContactViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. Registering them for a context menu makes a long press
        // open onCreateContextMenu, which builds the menu for the shown track.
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

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Resolved once per instance; after that the -1 check skips the lookup.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast14200");
        }

        //Reload the current track after orientation change
        if (savedInstanceState != null) {
            // trackIndex is restored even when no playlist is loaded yet. On a fresh instance
            // playlist is still null here, so onStart shows the track later using this value.
            int index = savedInstanceState.getInt("Track");
            this.trackIndex = index;
            if (playlist != null && index != -1) {
                showTrack(index);
            }
        }

        //show intent data
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14200_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing WHITE makes applyColors take the text color from the toolbar theme rather than
        // using WHITE itself.
        applyColors(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept in fields so onPrepareOptionsMenu, updateGotoTrackItem and
        // updateDownloadMenuItems can toggle them without searching the menu again.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows only when the service plays this same playlist, that playlist has a
        // current track, and that track is not the one shown. Example: service on 3 and screen on
        // 5 gives visible; screen on 3 gives hidden.
        if (this.gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // Download and cancel are offered only for a remote file that is not yet downloaded,
        // delete only for one that is. They need the cache service and a playlist, and downloads
        // must be allowed.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String currentFileUrl = getCurrentFileUrl();

            // An index outside the playlist gives a null item, which makes all three
            // download-related items hidden.
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            boolean isDownloadableFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFileUrl);

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadableFile && canDownloadFile(currentFileUrl));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(currentFileUrl));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false when no cache service is bound. It decides
     * whether Cancel is offered.
     */
    private boolean isQueuedOrDownloading(String currentFileUrl) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(currentFileUrl);
        return status == CacheItem.CacheStatus.QUEUED ||
               status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Every state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download.
     * Without a bound cache service the answer is false, so download items stay hidden.
     */
    private boolean canDownloadFile(String currentFileUrl) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(currentFileUrl);
        return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The no-argument Handler posts to the looper of the thread that creates the activity. It is
     * used to restore the status text a few seconds after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Tint used for the controls and text views until applyColors assigns a theme or swatch text
     * color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tints the play and pause images and the time, status, track and date texts with one color.
     * WHITE is treated as a request to read the toolbar theme's text color. Any other value is
     * used as given.
     */
    private void applyColors(int textColor) {
        if (textColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve (resource id 0), tintColor keeps its
            // previous value, either the initial one or the last color applied.
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // Each view is looked up fresh on every call, and any view missing from the layout is
        // skipped.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }

        TextView tracktextView = (TextView) findViewById(R.id.track_text);
        if (tracktextView != null) {
            tracktextView.setTextColor(tintColor);
        }

        TextView datetextView = (TextView) findViewById(R.id.date_text);
        if (datetextView != null) {
            datetextView.setTextColor(tintColor);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast14200_PlaylistManager.getSharedPlaylist();
            if (p != null) {
                playlist = p;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key in onCreate, so rotation returns to the same track.
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so the activity closes rather than doing
        // anything else the base class might do on back.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return true; }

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
    public void onStart() {
        // Resolves the playlist and track, re-reads the play-mode preference, binds both services,
        // and registers the broadcast receivers. Each step is guarded so repeated starts do not
        // bind or register twice.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast14200_PlaylistManager.getSharedPlaylist();
        }

        int index = -1;
        if (playlist != null) {
            // A trackIndex already held, whether restored or shown before a stop, wins over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                showTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Only binds. BIND_AUTO_CREATE creates the service if needed. Player type 2 is the same
        // value this screen sets on the service and accepts in STATE_CHANGED broadcasts.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceStartIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound. Because it was started, it keeps running
        // after onStop unbinds. BIND_IMPORTANT is added to the binding flags.
        if (!this.cacheServiceConnected && !this.cacheServiceBindRequested) {
            this.cacheServiceBindRequested = true;
            Intent audioCacheStartIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheStartIntent);
            bindService(audioCacheStartIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (this.cacheServiceConnected && this.audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14200_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so registration lasts exactly from start to stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Usually no service is bound yet at this point, so this does nothing. The connection
        // callback calls updateSeekBar again once the service arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved first, because the cache service reference is cleared further down in this method.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }

        if (this.cacheServiceConnected || this.cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            this.cacheServiceConnected = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next start.
        this.statusView = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A WHITE background is treated as no swatch: backgrounds stay untouched, but text colors
        // are still applied with the supplied textColor.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout)findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Lazily caches the seek bar. It returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows the playlist item at index in every view and then syncs status, times, menus and play
     * controls. An index with no item changes nothing, so trackIndex keeps its old value.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                // A date that parses is shown relative to now, abbreviated, with minute
                // resolution. A date that does not parse is shown as the raw string. A missing or
                // empty date leaves dateText empty, which hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = audioItem.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                // Example: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description string. An empty one is
                    // shown as it is.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // The artist section is always empty on this screen
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state of this item. The download progress bar is
                // hidden unless this item is DOWNLOADING, so a bar left over from another track
                // disappears.
                updateCacheStatus(audioItem.uri);
                if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Only a positive duration updates the total time and the bar maximum. Example:
                // duration 90 sets max 90000. A zero duration leaves both as they were.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // The cached position is applied first. syncPlaybackState may then override
                // controls and status with the live service state when the service is on this
                // track.
                restoreCachedProgress(audioItem.uri);

                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Built fresh on every long press from the current cache and playback state. Without a cache
     * service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            // A remote file not yet downloaded can be downloaded, cancelled, streamed, paused or
            // stopped, depending on its cache state and whether the service plays it.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                if (downloadsAllowed && canDownloadFile(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. Example: QUEUED or NONE offers Stream; PAUSED
                // does not.
                CacheItem.CacheStatus status = getCacheState(getCurrentFileUrl());
                boolean canStream = status != CacheItem.CacheStatus.STREAMING
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING
                                    && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingShownTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isPlayingShownTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingShownTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingShownTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any downloaded file, whichever branch was taken above.
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the item with group 0 and order 0 unless an item with that id is already present, so
     * the Play, Pause and Stop checks above never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int text) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, text);
        }
    }

    /**
     * The play button and, while not playing, the whole controls area use this listener. It plays
     * with the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14200");
        }
    }

    /**
     * Set on the pause button and, while playing, on the whole controls area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Works only when the service plays the shown track. The cache entry is marked PAUSED before
     * the PAUSE action is sent, so the stored state already reads PAUSED when the service reports
     * the change.
     */
    private void pausePlayback() {
        if (isPlayingShownTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. Download, cancel, delete, rewind and stop
     * repeat the options-menu handling in onOptionsItemSelected, so a change to one should be
     * mirrored in the other.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_PLAY:
            playWithMode(this.playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14200");
            return true;

        case MENU_ITEM_STREAM:
            // Forces streaming regardless of the preferred play mode.
            playWithMode(PlayMode.STREAM);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14200");
            return true;

        case MENU_ITEM_PAUSE:
            if (isPlayingShownTrack()) {
                pausePlayback();
            }
            return true;

        case MENU_ITEM_STOP:
            // STOP is sent whenever the service plays this playlist, even if a different track of
            // it is shown.
            if (isPlaylistActive()) {
                Intent serviceStopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(serviceStopIntent);
            }
            return true;

        case MENU_ITEM_REWIND:
            if (isPlaylistActive()) {
                // The cache progress reset goes to the playlist's current item, which may differ
                // from the shown track. The bar is reset only when the shown track is the one
                // playing.
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }

                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    if (isPlayingShownTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;

        case MENU_ITEM_DOWNLOAD:
            if (this.audioCacheService != null) {
                // Goes through the bound service when there is one. Otherwise a DOWNLOAD start
                // intent carries the URL, with AUTOPLAY false.
                this.audioCacheService.download(getCurrentFileUrl(), false);
            }
            else {
                Intent audioCacheDownloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                audioCacheDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                audioCacheDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                startService(audioCacheDownloadIntent);
            }
            return true;

        case MENU_ITEM_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(this.trackIndex);
                if (audioItem != null) {
                    // Each use takes a new request code, so one PendingIntent does not replace
                    // another created earlier for a different track.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast14200.createPlayPendingIntent(this, playlist, this.trackIndex, audioItem.title, requestCode);

                    if (audioCacheService != null) {
                        // The bound service gets the play intent directly. The intent fallback
                        // passes it as AUTOPLAY_INTENT, with AUTOPLAY set to true.
                        this.audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }

                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast14200");
                }
            }
            return true;

        case MENU_ITEM_CANCEL_DOWNLOAD:
            if (this.audioCacheService != null) {
                // Cancel has no intent fallback: with no bound cache service, nothing happens.
                this.audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;

        case MENU_ITEM_DELETE:
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else {
                Intent audioCacheDeleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                audioCacheDeleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                startService(audioCacheDeleteIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns NONE when no cache service is bound, so callers comparing against DOWNLOADING and
     * the like treat the file as having no state.
     */
    private CacheItem.CacheStatus getCacheState(String url) {
        return this.audioCacheService != null ? this.audioCacheService.getState(url) : CacheItem.CacheStatus.NONE;
    }

    /**
     * True only when the service is bound, plays the same playlist, and its current index equals
     * trackIndex.
     */
    private boolean isPlayingShownTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index, not the service's, and needs no service at all.
     */
    private boolean isShowingCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Ids for the context menu items. addMenuItem and onContextItemSelected match on these values,
     * so each must stay distinct.
     */
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;

    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Does nothing without a playlist or with an index outside it. Otherwise it hands the playlist
     * to the bound service first, so the TRACK_INDEX in the PLAY intent refers to this playlist.
     * It then picks among immediate play, playing a downloaded copy, streaming, or starting a
     * download.
     */
    private void playWithMode(PlayMode playerType) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 2;

                audioService.setAutoPlay(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Local and bundled files play at once, with no cache lookup. A live stream, and anything
                // neither local nor remote, plays here too, streamed.
                if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream() || !currentItem.isRemote()) {
                    Intent audioServicePlayIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    // Playback starts from the bar's current position, and that position is stored
                    // in the cache so the track resumes there later.
                    int seekPos = getSeekPosition();

                    audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekPos);
                    }

                    // A live stream can reach this branch while still remote, and is then labeled
                    // STREAMING. Local and bundled items are labeled PLAYING.
                    showCacheStatus(currentItem.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAndBind(audioServicePlayIntent);
                }
                else if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(currentItem.uri)) {
                        Intent audioServicePlayIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                        int seekToPos = getSeekPosition();

                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekToPos);

                        audioCacheService.setProgress(currentItem.uri, seekToPos);

                        // A downloaded file is labeled PLAYING unless the service is already
                        // streaming this same file.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                        startAndBind(audioServicePlayIntent);
                    }
                    else if (playerType == PlayMode.STREAM) {
                        Intent audioServicePlayIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                        int seekToPos = getSeekPosition();

                        audioServicePlayIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekToPos);

                        audioCacheService.setProgress(currentItem.uri, seekToPos);

                        showCacheStatus(
                                audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING);

                        startAndBind(audioServicePlayIntent);
                    }
                    else if (canDownloadFile(currentItem.uri)) {
                        String url = currentItem.uri;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                // Passes true, where the plain Download menu items pass false. A
                                // false return shows a toast.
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
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the bar's progress, or 0 when there is no bar.
     */
    private int getSeekPosition() {
        int seekToPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekToPosition = seekBar.getProgress();
        }
        return seekToPosition;
    }

    /**
     * startService delivers the action even when already bound. Binding is requested only when not
     * bound yet. When bound, the seek bar is refreshed at once instead.
     */
    private void startAndBind(Intent audioServicePlayIntent) {
        startService(audioServicePlayIntent);

        //Bind to the "play" service
        if (!serviceBound) {
            serviceStarting = true;
            bindService(audioServicePlayIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Toolbar counterparts of the context menu actions, plus goto, preferences and share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case R.id.download:
            if (this.audioCacheService != null) {
                this.audioCacheService.download(getCurrentFileUrl(), false);
            }
            else {
                Intent audioCacheDownloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                audioCacheDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                audioCacheDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                startService(audioCacheDownloadIntent);
            }
            return true;

        case R.id.cancel_download:
            if (this.audioCacheService != null) {
                this.audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;

        case R.id.delete:
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else {
                Intent audioCacheDeleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                audioCacheDeleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                startService(audioCacheDeleteIntent);
            }
            return true;

        // Jumps to the playlist's current track. Example: the playlist's current index is 4 and
        // the screen shows 7, so showTrack(4) runs. Index -1 shows the no_current_track toast.
        case R.id.goto_current_track:
            if (playlist != null) {
                int trackNo = playlist.getCurrentIndex();
                if (trackNo != -1) {
                    showTrack(trackNo);
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null) {
                        audioCacheService.setProgress(track.uri, 0);
                    }
                }

                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isPlayingShownTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.stop:
            if (isPlaylistActive()) {
                Intent serviceStopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(serviceStopIntent);
            }
            return true;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;

        // Builds "title (artist, album, date)" and leaves out the parts that are empty. Example:
        // artist A, no album and a parsable date D gives "title (A, D)". Album B with no artist
        // gives "title (B, D)". A date that fails to parse is left out. The text then ends with a
        // space and the track URI.
        case R.id.share:
            String formattedTrackName = "";

            String text;
            String trackName = getTitle().toString();

            if (playlist != null) {
                AudioItem track = playlist.getItem(this.trackIndex);
                if (track != null) {
                    trackName = track.title;
                    String artist = track.artist;
                    String album = track.album;
                    String releaseDate = track.date;
                    boolean hasArtistOrAlbum = (artist != null && artist.length() > 0) || (album != null && album.length() > 0);
                    boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                    if (hasArtistOrAlbum || hasReleaseDate) {
                        formattedTrackName = trackName + " (";
                        if ((artist != null && artist.length() > 0)) {
                            formattedTrackName += artist;
                            if ((album != null && album.length() > 0)) {
                                formattedTrackName += ", " + album;
                            }
                            if (releaseDate != null && releaseDate.length() > 0) {
                                Date dateValue = DateParser.parse(releaseDate);
                                if (dateValue != null) {
                                    formattedTrackName += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if ((album != null && album.length() > 0)) {
                            formattedTrackName += album;
                            if ((releaseDate != null && releaseDate.length() > 0)) {
                                Date dateValue = DateParser.parse(releaseDate);
                                if (dateValue != null) {
                                    formattedTrackName += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (releaseDate != null && releaseDate.length() > 0) {
                            Date dateValue = DateParser.parse(releaseDate);
                            if (dateValue != null) {
                                formattedTrackName += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        formattedTrackName += ")";
                        trackName = formattedTrackName;
                    }
                    text = trackName + " " + track.uri;
                }
                else {
                    // A playlist without the shown item shares an empty text inside the
                    // listening_to string.
                    text = "";
                }
            }
            else {
                // Without a playlist, the activity title stands in for the track.
                text = trackName;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

            startActivity(intent);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (this.statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            boolean isDownloading = status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY;
            statusView.setText(isDownloading ? "" : status.getLabel(this));
        }
    }

    /**
     * Lazily caches the current-time view. This is also what gives startBlink a view to work on.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setStatusText(String statusText) {
        if (this.statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Reads the service directly and applies the same state-to-UI rules as the STATE_CHANGED
     * branch of AudioServiceReceiver, so the two must change together. When the service plays a
     * different track, the play button is shown and the time blinks.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingShownTrack()) {
            updatePlayControls(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();

                // resolveCacheState lets a stored cache state, such as DOWNLOADED, replace the
                // plain PLAYING label.
                showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();

                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();

                showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Buffering is shown only for a remote track that has no downloaded copy, or when
                // no cache service is bound.
                startBlink();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(this.trackIndex);
                    if (track != null && track.isRemote()) {
                        if (this.audioCacheService == null || !this.audioCacheService.isDownloaded(track.uri)) {
                            String statusText = getString(R.string.buffering);
                            setStatusText(statusText);
                        }
                    }
                }
            }
        }
        else if (audioService != null) {
            updatePlayControls(false);
            startBlink();
        }
    }

    /**
     * The cache's own state wins unless it is NONE. Example: cache DOWNLOADED with fallback
     * PLAYING returns DOWNLOADED. No cache service gives NONE, so the fallback is returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String currentFileUrl, CacheItem.CacheStatus state) {
        CacheItem.CacheStatus cacheState = this.audioCacheService != null ? this.audioCacheService.getState(currentFileUrl) : CacheItem.CacheStatus.NONE;
        if (cacheState != CacheItem.CacheStatus.NONE) {
            return cacheState;
        }
        return state;
    }

    /**
     * Exactly one of play and pause is visible. The whole controls area gets the matching
     * listener, so tapping it pauses while playing and plays otherwise.
     */
    private void updatePlayControls(boolean showPauseButtons) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(showPauseButtons ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButtons ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButtons ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Recomputes the goto item's visibility and rebuilds the menu only when it actually changes,
     * so repeated calls from broadcasts do not keep invalidating the menu.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean gotoItemVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isShowingCurrentTrack();
            if (visible != gotoItemVisible) {
                this.gotoTrackItem.setVisible(gotoItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Registered from onStart to onStop. It reacts to the playback service's state, position,
     * track and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                // A missing extra reads as 0, which fails the player type 2 check, so the
                // broadcast is then treated as being about a different track.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // Update the controls only when the service plays the track shown here
                if (playerType == 2 && Podcast14200_Episode.this.playlist != null && item != null &&
                        Podcast14200_Episode.this.playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(Podcast14200_Episode.this.playlist.getCurrentItem())) {

                    // valueOf needs the extra to hold the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                    updatePlayControls(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)) {
                                    String statusText = getString(R.string.buffering);
                                    setStatusText(statusText);
                                }
                            }
                        }
                        // Preparing returns here, so the goto item is refreshed only for Playing
                        // below.
                        return;
                    }

                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    //The Podcast14200_Episode view shows a different track
                    resetSeekBar();

                    updatePlayControls(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URL rather than index, so a position for another file never
                // moves this bar. The position is also stored in the cache for later resume.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves on within this same playlist, the screen follows it to
                // the new track.
                int newServiceTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

                if (isPlaylistActive() && newServiceTrackIndex != trackIndex) {
                    showTrack(newServiceTrackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Shown only while a service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Unlike updateSeekBar, this reuses the cached bar if one is held. The time text is reset even
     * when no bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the bar on every call. While the service is prepared on the shown track, it takes
     * duration and position from the service. Otherwise it falls back to the cached position. It
     * always re-attaches the drag listener and the play controls, and does nothing at all without
     * a bound service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                if (total <= 0) {
                    setTotalTimeText("0:00");
                }
                else {
                    setTotalTimeText(TimeFormatter.formatTime(total));
                }

                // Starts the one-second refresh loop only while playing. seekBarUpdater keeps
                // rescheduling itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                //We should set the seek bar to the stored cached position
                AudioItem currentItem = this.playlist != null ? playlist.getItem(this.trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.uri);

                    if (position > 0) {
                        // The maximum only grows so the cached position fits. Example: max 30000
                        // with cached 42000 becomes 42000, while max 90000 with cached 42000 stays
                        // 90000.
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    // No cache service or no item: the bar goes to 0 but the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service is sought only when it plays this track,
                    // but the new position is always stored in the cache, so a later play starts
                    // from it.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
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
            // The pause button appears only when the service is playing and on this same track.
            boolean playing = audioService.isPlaying() && sameTrack;
            updatePlayControls(playing);
        }
    }

    /**
     * Runs once a second while the service plays the shown track. It stops rescheduling as soon as
     * the service is no longer playing, for example when paused.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                if (sameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                }

                // keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Needs currentTimeView to be cached already. The view is made visible at once, so blinking
     * starts from a shown state.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the toggling only. The current-time view keeps whatever visibility the last toggle
     * left it in.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * On connect, marks the service bound, refreshes the bar, and reconciles the local playlist
     * with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // When the reference yields no service, the connection is not marked bound and nothing
            // else happens.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;

            updateSeekBar();

            //switch to the service playlist if it is the same one as the local one
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this screen's playlist. Example: a
                // freshly created service with size 0 receives it, together with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // For the same playlist, the service's instance is adopted, so its current
                        // index and playback state are shared with this screen.
                        playlist = servicePlaylist;
                    }
                    else {
                        AudioService.PlaybackState state = servicePlaylist.playbackState;
                        // A different playlist replaces the service's only when the service is not
                        // preparing, playing or paused, so playback started elsewhere is not cut
                        // off.
                        if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so the goto item reflects the now-known service.
                supportInvalidateOptionsMenu();

                // The service is paused on the shown track, so the blinking time is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else { /// Restore the service playlist if no local playlist available
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityTag = Podcast14200_Episode.this.getClass().getName();
                        // The service's playlist is adopted only when its recorded class name, or
                        // name fragment, matches this activity. Then its current track is shown.
                        if (activityTag.equals(servicePlaylist.className) || activityTag.contains(servicePlaylist.classNameFragment)) {
                            Podcast14200_Episode.this.playlist = servicePlaylist;
                            showTrack(Podcast14200_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding flags are not touched here besides serviceBound, so onStop still unbinds
            // normally.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads the cache files and then refreshes status, progress and download items for
     * the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14200_cache.dat");

                if (Podcast14200_Episode.this.playlist != null) {
                    AudioItem currentItem = Podcast14200_Episode.this.playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && Podcast14200_Episode.this.audioService.currentTrackIndex == trackIndex;

                        // The cached position is applied only when the service is not on this
                        // track; otherwise updateSeekBar already showed the live position.
                        if (!isPlaying) {
                            restoreCachedProgress(currentItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Does nothing without a bound cache service, so the status text keeps its previous value.
     */
    private void updateCacheStatus(String currentFileUrl) {
        if (this.audioCacheService != null) {
            showCacheStatus(this.audioCacheService.getState(currentFileUrl));
        }
    }

    /**
     * Empty and null names never match, which keeps a missing file name from matching the empty
     * URL returned when no track is shown.
     */
    private boolean isCurrentFile(String filename) {
        if (filename == null || filename.length() == 0)
            return false;

        String currentFile = getCurrentFileUrl();
        return filename.equals(currentFile);
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl() {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but it compares each item with
     * its current visibility and invalidates the menu only when something changed. Note that it
     * does not check downloadsAllowed.
     */
    private void updateDownloadMenuItems() {
        if (this.audioCacheService != null && playlist != null) {
            boolean optionsMenuUpdated = false;

            String fileUrl = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(this.trackIndex);
            boolean isDownloadableFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUrl);

            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean downloadItemVisible = isDownloadableFile && canDownloadFile(fileUrl);
                if (visible != downloadItemVisible) {
                    this.downloadItem.setVisible(downloadItemVisible);
                    optionsMenuUpdated = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean cancelItemVisible = this.cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows Cancel; a QUEUED file does not.
                boolean visible = isDownloadableFile && isDownloading(fileUrl);
                if (cancelItemVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    optionsMenuUpdated = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean deleteItemVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());
                if (visible != deleteItemVisible) {
                    this.deleteItem.setVisible(deleteItemVisible);
                    optionsMenuUpdated = true;
                }
            }

            if (optionsMenuUpdated) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            boolean optionsMenuUpdated = false;

            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                optionsMenuUpdated = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                optionsMenuUpdated = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                optionsMenuUpdated = true;
            }

            if (optionsMenuUpdated) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazily caches the progress bar and hides it if present.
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
     * True only for DOWNLOADING, and false when no cache service is bound.
     */
    private boolean isDownloading(String currentFileUrl) {
        if (this.audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(currentFileUrl);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A position of 0 or less resets the bar to 0, so a fresh file never shows a position left
     * from before.
     */
    private void restoreCachedProgress(String currentFileUrl) {
        if (this.audioCacheService != null) {
            int position = this.audioCacheService.getProgress(currentFileUrl);

            if (position > 0 && getSeekBar() != null) {
                // The maximum only grows so the stored position fits on the bar.
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Registered from onStart to onStop. It reflects download progress, cancellation and errors,
     * but only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long currentSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total, the status text shows both sizes and the progress
                        // bar is updated. With an unknown total (0 or missing), only the bytes so
                        // far are shown.
                        if (totalSize > 0) {
                            String text = TimeFormatter.formatProgress(context, currentSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(text);

                            // Both ends go through the same conversion, so progress and max stay
                            // on one scale.
                            int progress = TimeFormatter.toProgressValue(currentSize);
                            int max = TimeFormatter.toProgressValue(totalSize);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max.
                                downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                            }
                        }
                        else {
                            String text = TimeFormatter.formatBytes(context, currentSize, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // A supplied message is shown through error_message. Without one, the generic
                // ERROR label is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop. It keeps the status text and download menu items in step
     * with the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files loaded by this activity trigger a menu refresh.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast14200_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // Store the playback position and the new state in the cache
                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (isPlayingShownTrack()) {
                                // The service position is stored only when the service is playing
                                // this track.
                                position = audioService.getPosition();
                            }
                            // Without a live position, only the state is stored, so any earlier
                            // stored progress is not overwritten.
                            if (position != -1) {
                                audioCacheService.setProgressWithState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted message stays for 4500 ms. After that, the status is
                        // restored from the service's playing or paused state, or else from the
                        // cache state, and the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 3000 + 1500);
                    }
                    // The toast appears right away, independent of the delayed status restore
                    // above.
                    Toast.makeText(Podcast14200_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Unlike the downloader's CANCELLED, this branch leaves the progress bar as it is.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Matched by file URL. The status extra must hold an exact CacheStatus constant
                // name for valueOf, and a missing extra is ignored.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
