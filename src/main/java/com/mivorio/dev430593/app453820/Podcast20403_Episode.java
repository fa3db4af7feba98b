/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, seek, share, download, cancel a download or delete the cached file. onStart binds an
 * audio player service and an audio cache service and registers three local broadcast receivers;
 * onStop unbinds and unregisters them, so the service and receiver fields are only usable between
 * those two calls. The episode shown is trackIndex within playlist: showTrack fills the views, and
 * the service connections, broadcast receivers and menu handlers then keep the buttons, seek bar,
 * status text and menu items in step with the player and cache state for that item's uri. Each
 * playback or cache request is either a direct call on a bound service or, when that service is
 * not bound, an intent passed to startService.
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
 * Detail activity for a single episode; the options menu, the context menu on the play controls
 * and the broadcast receivers all act on the item at trackIndex.
 */
public class Podcast20403_Episode
        extends
        MivorioActivity {

    /**
     * Stays -1 until onCreate looks up this activity's index; showTrack uses it to name the
     * podcast in its analytics event.
     */
    int podcastId = -1;

    /**
     * Static, so its value is shared by every instance; the options-menu download, cancel and
     * delete items and the context-menu download entries only appear while it is true.
     */
    private static boolean canDownload;
    /**
     * Starts as STREAM and is replaced in each onStart by the saved preference; the play button
     * and context entry 15 use it, while entry 14 forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static resolver shared by all instances, asked whether the parent screen can be reached for
     * the "material" style.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    // Toggles the current time text on and off
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows the time when statusBlinkOn is true and hides it when false, then
            // flips the flag, so runs alternate; it does nothing until setCurrentTime has looked
            // up currentTimeText.
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Set only from onServiceConnected once a live service reference is obtained, and cleared on
     * disconnect and in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again while a bind is pending; onStop unbinds if either this or
     * audioServiceBound is set.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    /**
     * Shared playlist for this screen; after the audio service connects it may be replaced by the
     * service's own instance so both read the same current index.
     */
    private Playlist playlist;

    /**
     * Unlike audioServiceBound, this is set on connection even when the binder's service reference
     * turns out to be null.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Phase flag read and flipped by the blink runnable; true means the next tick shows the time.
     */
    private boolean statusBlinkOn;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    /**
     * Index into playlist of the episode on screen, -1 when none; showTrack sets it only after the
     * playlist yields an item for the index, and it is saved under the "Track" key.
     */
    private int trackIndex = -1;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShare = false;

    /**
     * Default tint until applyToolbarColor replaces it with a theme or swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private SeekBar seekBar;
    private TextView currentTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView totalTimeText;
    private View buttonsView;

    private AudioService audioService;

    private MenuItem gotoCurrentTrackItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs on each audio service connection and decides whose playlist wins: ours, the service's,
     * or neither.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(final ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service; if it has been cleared the method
            // returns with audioServiceBound still false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Refreshes the seek bar and play/pause buttons right away, since the service may
            // already be playing this track.
            updateSeekBar();

            // Three cases when we have a playlist: the service has none or an empty one, so it
            // takes ours; it holds the same playlist, so we adopt its instance; or it holds a
            // different one and is not preparing, playing or paused, so it takes ours; a busy
            // service keeps its own playlist.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Using the service's object means getCurrentIndex here reads the service's
                    // live position in the list.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // The service is idle, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity both sends in its intents and
                    // matches in broadcasts to recognise its own playback.
                    audioService.playerType = 2;
                }
                // audioService is now set, so the options menu is rebuilt and onPrepareOptionsMenu
                // can recompute the go-to-current-track item.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the paused current item is the one shown, the blink stops so the time
                    // stays steady while paused.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // We do not have a playlist...let's see if the service has one
                Playlist oldPlaylist = audioService.getPlaylist();
                // With no playlist of our own, the service's playlist is adopted only when its
                // player type is 2 and its recorded class name equals this class or contains the
                // recorded fragment; the track shown is then the service's current index.
                if (oldPlaylist != null && oldPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // The class name tells us if this activity is the right player
                        String ourClassName = Podcast20403_Episode.this.getClass().getName();
                        if (ourClassName.equals(oldPlaylist.className)) {
                            playlist = oldPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        } else if (ourClassName.contains(oldPlaylist.classNameFragment)) {
                            playlist = oldPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Dropping the reference makes every later check see the player as unavailable until it
        // reconnects.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On cache connection, loads the cache files and refreshes the status, saved position and menu
     * items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(final ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is made current and this podcast's own file is merged into
                // it; onStart repeats the same pair when already bound, and the LOADED broadcast
                // is matched against these two names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast20403_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        boolean inPlaylist = false;
                        if (audioService != null) {
                            // The track counts as in the player only if the service holds the same
                            // playlist and its current index is the shown one; then the service
                            // position shown by updateSeekBar is kept instead of the cached one.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                inPlaylist = true;
                            }
                        }

                        if (!inPlaylist) {
                            // Show the position saved in the cache unless the player has this track
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs whenever there is a playlist, even with no item at trackIndex, so
                    // download, cancel and delete visibility follow the newly bound cache.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the bar up lazily; onStop clears seekBar, so the next call after a restart finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this app; all three receivers register with this manager in
        // onStart.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Podcast20403_Episode.this);

        setToolbarTitle(R.string.Podcast20403_activity_title);

        // Swaps in the episode controls layout before inflating, so the play, pause, time and
        // status views looked up below exist.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated ID of NO_ID lets the inflated view keep the ID set in its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If nothing was inflated the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is registered for a context menu, so a long press opens
        // onCreateContextMenu; the buttons view's click listener is swapped later by
        // updatePlayPauseButtons.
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

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; podcastId is only -1 before this lookup.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast20403");
        }

        // The restored index is kept so onStart can show that track once the playlist is fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20403_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // The ad container is filled now and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch yet, so the foreground color comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so a recreated activity reopens the same episode under the "Track" key read in
        // onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when none is held; a saved index wins over
        // the intent's TRACK_INDEX extra.
        if (playlist == null) {
            playlist = Podcast20403_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start so a preference change made while away applies to the next play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries player type 2; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent service = new Intent("com.mivorio.dev430593.app453820.audio.action.START",
                    null, getApplicationContext(),
                    AudioService.class);
            service.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it keeps running after onStop unbinds;
        // when already bound only the cache files are reloaded.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else {
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast20403_cache.dat");
                }
            }
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs last so the bar reflects whatever the player already holds when the screen returns.
        updateSeekBar();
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

        // Saved before unbinding, because audioCacheService is nulled a few steps below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds even if only the request was made, then clears both flags so the next onStart
        // binds again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;

            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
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

        // These views are looked up again lazily, and progressUpdater stops once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // Closes this screen outright rather than leaving it on the back stack.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent reads in onStart see it.
        if (intent != null) {
            setIntent(intent);

            // The manager's current playlist replaces ours only when it is non-null.
            Playlist playlist = Podcast20403_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            // This local index shadows the field; showTrack sets the field once it finds the item.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu items are kept in fields so onPrepareOptionsMenu, updateGotoItem and
        // updateMenuItems can change their visibility later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the toolbar with its icon only when showShare is set; otherwise it is
        // removed from the menu.
        if (showShare) {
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


        // The base class inflates its own items with the same inflater and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service plays this playlist and its current
        // index is a real track other than the one shown; for example current 4 while showing 2
        // makes it visible.
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1 && currentTrackIndex != trackIndex) {
                        visible = true;
                    }
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        // Download, cancel and delete all stay hidden unless downloads are allowed, the cache is
        // bound and there is a playlist.
        if (canDownload && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                // A file already in the cache is not downloadable, which also hides cancel in
                // this method; delete shows for it.
                if (!audioCacheService.isDownloaded(fileName)) {
                    isDownloadable = true;
                }
            }

            // An item already in the cache is not downloadable, and a queued, downloading,
            // downloaded or playing state also hides Download via isDownloadable.
            if (downloadItem != null) {
                boolean visible = false;
                if (isDownloadable) {
                    visible = isDownloadable(fileName);
                }
                downloadItem.setVisible(visible);
            }

            // Cancel shows for the QUEUED and DOWNLOADING states here, whereas updateMenuItems
            // shows it only for DOWNLOADING.
            if (cancelDownloadItem != null) {
                boolean visible = false;
                if (isDownloadable) {
                    visible = isQueuedOrDownloading(fileName);
                }
                cancelDownloadItem.setVisible(visible);
            }

            // Delete needs a downloadable item whose file the cache reports as downloaded.
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            // Builds "title (artist, album, date) uri", dropping absent parts; for example title
            // "Ep 5", artist "Ann", no album and no date gives "Ep 5 (Ann) " followed by the uri.
            case R.id.share: {
                String message = "";
                String itemTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Date is appended only when DateParser can parse it; an unparsable date
                        // with no artist or album leaves an empty "()".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;

                        message = title;
                    }
                    // With a playlist, the shared title is the built message, which stays empty
                    // when there is no item at trackIndex; the activity title is used only when
                    // there is no playlist.
                    itemTitle = message;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes out through the system share chooser as plain text, wrapped by the
                // listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
                startActivity(intent);
                return true;
            }

            // Shows whichever track the playlist marks as current, with a toast when there is no
            // playlist or no current track.
            case R.id.goto_current_track: {
                boolean showTrackMessage = false;
                int trackIndex = -1;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex == -1) {
                        showTrackMessage = true;
                    }
                }
                if (playlist ==  null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (showTrackMessage) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
                return true;
            }

            // Stop is sent only when the service plays this same playlist, so another podcast's
            // playback is left alone.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            // isPlaylistActive guarantees audioService is non-null; the saved progress reset is
            // for the playlist's current item, and the bar is reset only when that item is also
            // the track shown.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Uses the bound cache directly, else asks the cache service by intent; autoplay is
            // false for a plain download.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling is only possible while the cache is bound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Like download, deletion falls back to an intent to the cache service when unbound.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills every episode view for the given index, then syncs status, menu and player state; an
     * out-of-range index or missing playlist leaves everything unchanged.
     */
    private void showTrack(int index) {
        String title, description;
        String date = "";

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // trackIndex changes only after the item is found, so later getCurrentFile calls return
        // this item's uri.
        trackIndex = index;

        title = item.title;
        description = item.description;

        // Parsable dates are shown relative to now with minute resolution; unparsable ones are
        // shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date current = new Date();
            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                        current.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        String trackStr = null;
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The display is one-based; index 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            int trackNumber = trackIndex + 1;
            trackStr = getString(R.string.x_of_y, trackNumber, playlist.size());
            if (textView != null) {
                textView.setText(trackStr);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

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

        // A null description is replaced by the no_description string so the view is never left
        // with the previous episode's text.
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status comes from the cache state for this uri and is only set while the cache is bound.
        updateStatusFor(item.uri);

        // The download bar stays visible only while this item is downloading, so switching tracks
        // does not keep another file's progress.
        if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The bar's maximum is the item's duration times 1000, so a duration of 90 gives a maximum
        // of 90000; a duration of 0 or less leaves total time and maximum untouched.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Shows the saved position for this uri before syncing, so a playing service can then
        // overwrite it with the live position.
        restoreProgress(item.uri);

        updateGotoItem();
        updateMenuItems();

        // Sync with the service if it is bound
        syncWithService();

        getActivityTitleForAnalytics();
        // The event label includes the podcast's app name looked up by podcastId.
        Analytics.trackEvent("Podcast ("+ AppUtils.getAppName(this, podcastId) +")", "Show Track", title);
    }

    /**
     * Play uses the play mode from preferences, then records the play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20403");
        }
    }

    /**
     * Pause only acts when the shown track is the one the service is playing.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            pausePlayback();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background of -1 means no swatch color, so the controls and header keep their colors;
        // the foreground is applied in every case.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout topView = (LinearLayout) findViewById(R.id.music_controls);
            if (topView != null) {
                topView.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fg);
    }

    private void applyToolbarColor(int fg) {
        // With no foreground given, the toolbar theme's text color is used; if that attribute does
        // not resolve, accentColor keeps its previous value.
        if (fg == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, attr);
                fg = ThemeUtils.getTextColor(themedContext);
                accentColor = fg;
            }
        } else {
            accentColor = fg;
        }

        // The play and pause icons are tinted and the time, status, track and date texts recolored
        // so they read against the toolbar-colored background.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Starts the service with the play intent and binds if not yet bound; when already bound only
     * the seek bar is refreshed, since the connection callback will not run again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Chooses between direct playback, playing a cached copy, streaming or downloading first,
     * depending on the item type, cache contents and the given mode.
     */
    private void playTrack(PlayMode mode) {
        // isValidIndex has to accept the shown index. A missing playlist or a rejected index makes
        // Play do nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets our playlist and autoplay before the PLAY intent, so the TRACK_INDEX
        // extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local and bundled files, live streams and non-downloadable items are played directly,
        // whatever the play mode, because nothing needs to be cached; the remote ones stream.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
            // Play directly, there is nothing to cache
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // Playback starts at the bar's position, which is also saved as the item's progress; a
            // bar at 0 starts from the beginning.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, position);
            }
            // A remote item played directly is labelled streaming, any other as playing.
            updateStatusText(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        // The remaining paths need the cache, so without it the user gets a toast and nothing
        // plays.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // Labelled streaming only if the service's current item is this file and the service
            // reports streaming; otherwise playing.
            updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        // STREAM mode plays the remote file now; the label is playing only when the service
        // already has this file cached.
        if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // The current item is read from the service only when the service has one.
            updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)
                    && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }

        // Download first, playback starts once the file is in the cache
        if (isDownloadable(item.uri)) {
            // Any other mode downloads first with autoplay set, after saving the bar position; a
            // queued, downloading or downloaded state or an empty uri does nothing.
            String file = item.uri;
            if (file != null && file.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // A false return from download is shown as a toast; the method returns either
                    // way once storage is available.
                    if (!audioCacheService.download(file, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Reached only when external storage is unavailable, since the available case has
                // already returned.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stopping the blink leaves the time text in whatever visibility the last tick set.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * The time is made visible as blinking starts, so the blink always begins from a shown state.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode effectivePlayMode;
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        // A fresh request code per download keeps each pending play intent
                        // distinct from earlier ones with the same target.
                        int requestCode = RequestCodes.next();

                        PendingIntent pendingIntent = Podcast20403.createPlayPendingIntent(this, playlist, trackIndex, clickedItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The pending intent lets the cache start playback of this track once
                            // the download completes.
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20403");
                    }
                }
                return true;

            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // Stream
                effectivePlayMode = PlayMode.STREAM;
                playTrack(effectivePlayMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast20403");
                return true;

            case 15:
                // Use Preferences
                effectivePlayMode = playMode;
                playTrack(effectivePlayMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast20403");
                return true;

            case 16:
                // Pause
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Adds an item only if the menu lacks that id, so the base class or an earlier step cannot
     * cause duplicates.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int resId) {
        MenuItem existing = menu.findItem(itemId);
        if (existing == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache or a playlist only the header title is shown.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // For a downloadable item not yet cached, the menu offers download, cancel, stream, pause
        // and stop by state; otherwise it offers play, pause and stop.
        if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {

            // Show "Download" if we're not already downloading/downloaded
            if (canDownload && isDownloadable(getCurrentFile())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            // Show "Cancel Download" if we're queued or downloading
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Show "Stream" if we're not already streaming/downloading/downloaded/playing/paused
            boolean isStreamable = false;
            CacheItem.CacheStatus state;
            String fileName = getCurrentFile();
            if (audioCacheService != null) {
                // Stream is offered only when the cache state is none of streaming, downloading,
                // downloaded, playing or paused.
                state = audioCacheService.getState(fileName);
                if (state != CacheItem.CacheStatus.STREAMING &&
                    state != CacheItem.CacheStatus.DOWNLOADING &&
                    state != CacheItem.CacheStatus.DOWNLOADED &&
                    state != CacheItem.CacheStatus.PLAYING &&
                    state != CacheItem.CacheStatus.PAUSED) {
                    isStreamable = true;
                }
            }
            if (isStreamable) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            // Show "Pause" if we're playing
            if (isTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            // Show "Stop" if we're playing or paused
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // isTrackPlaying is false when audioService is null, so Play is always offered here
            // and the service is not dereferenced.
            if (!isTrackPlaying() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // Play is offered unless this track is the one the service is playing right now.
            if (!isTrackPlaying() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }

            // Show "Pause" if we're playing
            if (isTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            // Show "Stop" if we're playing or paused
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind needs a nonzero bar position; seekBar may be null after onStop until it is looked
        // up again.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // The cache is known to be non-null here because of the early return, so a downloaded file
        // always gets Delete.
        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Returns the cache's state for the file, using the fallback when it is NONE or the cache is
     * unbound; for example NONE with fallback PLAYING gives PLAYING.
     */
    private CacheItem.CacheStatus stateOrDefault(String fileName, CacheItem.CacheStatus fallbackValue) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileName);
        }
        if (state == CacheItem.CacheStatus.NONE) {
            state = fallbackValue;
        }
        return state;
    }

    /**
     * Mirrors the service's state onto the controls when it plays this track; when the service
     * plays something else the play button shows and the time blinks.
     */
    private void syncWithService() {
        if (audioService != null && isTrackPlaying()) {
            updatePlayPauseButtons(audioService.isPlaying());
            String fileName;
            CacheItem.CacheStatus state;
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();

                fileName = getCurrentFile();
                state = stateOrDefault(fileName, CacheItem.CacheStatus.PLAYING);
                updateStatusText(state);

            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);

            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // A stopped track returns to 0:00 and blinks, with the status from the cache or
                // STOPPED.
                resetProgress();
                startBlink();

                fileName = getCurrentFile();
                state = stateOrDefault(fileName, CacheItem.CacheStatus.STOPPED);
                updateStatusText(state);

            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            // Buffering is shown only for downloadable items not yet in the cache,
                            // since cached ones play without buffering.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            // The service is bound but busy with another track, so this one shows as not playing.
            updatePlayPauseButtons(false);
            startBlink();
        }
    }

    /**
     * Re-fetches the bar, then shows the live position when the service has this track prepared,
     * or the saved cached position otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrack = inPlaylist && audioService.currentTrackIndex == trackIndex;

            // Only a prepared service playing this exact track supplies duration and position.
            if (audioService.isPrepared() && isTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatTime(duration);
                }
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // While playing, the bar refreshes once a second through progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Show the position saved in the cache
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // With no cache or no item the bar resets to 0 and the time text is left as it
                // was.
                if (audioCacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        // The maximum only grows, so a saved position beyond the current maximum
                        // still fits on the bar.
                        seekBar.setMax(Math.max(seekBar.getMax(), progress));
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            // The listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress updates are ignored; only drags by the user seek or
                    // save.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isTrack = inPlaylist && audioService.currentTrackIndex == trackIndex;
                            // The service seeks only when it is playing this track; otherwise the
                            // drag just updates the time text and saved progress, which playTrack
                            // later reads as the start position.
                            if (isTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatTime(progress));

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

            // The pause button shows only when the service is playing this exact track.
            boolean showPauseBtn = audioService.isPlaying() && isTrack;
            updatePlayPauseButtons(showPauseBtn);
        }
    }

    /**
     * Refresh loop that reposts itself every second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The loop ends when onStop clears seekBar or audioService.
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {

                boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isTrack = inPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // A paused service gets one final update but no repost, which ends the loop until
                // updateSeekBar restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Resets both the bar and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows go-to-current-track only when the service plays our playlist and its current index
     * differs from the one shown, rebuilding the menu only on a change.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean needsInvalidate = false;

            boolean makeVisible = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistActive()) {
                        if (!isCurrentTrackIndex()) {
                            makeVisible = true;
                        }
                    }
                }
            }

            // Comparing with the current visibility avoids rebuilding the menu when nothing
            // changed.
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            if (wasVisible != makeVisible) {
                gotoCurrentTrackItem.setVisible(makeVisible);
                needsInvalidate = true;
            }

            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu but without the canDownload check, and it
     * rebuilds the menu only when something changed.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                if (!audioCacheService.isDownloaded(fileName)) {
                    isDownloadable = true;
                }
            }

            if (downloadItem != null) {

                boolean makeVisible = false;
                if (isDownloadable) {
                    makeVisible = isDownloadable(fileName);
                }

                boolean wasVisible = downloadItem.isVisible();
                if (wasVisible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean makeVisible = false;
                if (isDownloadable) {
                    // Here only an active download shows Cancel; a queued one does not.
                    makeVisible = isDownloading(fileName);
                }

                boolean wasVisible = cancelDownloadItem.isVisible();
                if (wasVisible != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean makeVisible = false;

                boolean wasVisible = deleteItem.isVisible();
                if (item != null && item.isDownloadable()) {
                    makeVisible = audioCacheService.isDownloaded(getCurrentFile());
                }

                if (wasVisible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }
        } else {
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

        // One rebuild covers all three items however many changed.
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The time, total and status setters each look up their view once and skip the update when the
     * view is missing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the status; every other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String statusText;
            if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
                statusText = "";
            } else {
                statusText = state.getLabel(this);
            }

            setStatusText(statusText);
        }
    }

    /**
     * The buttons view's click action follows the same flag, so tapping anywhere on it pauses when
     * playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * True when the service is bound and plays the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Downloadable unless the cache is unbound or the file is queued, downloading, downloaded or
     * playing.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus state = audioCacheService.getState(file);
        return (!(state == CacheItem.CacheStatus.QUEUED ||
                  state == CacheItem.CacheStatus.DOWNLOADING ||
                  state == CacheItem.CacheStatus.DOWNLOADED ||
                  state == CacheItem.CacheStatus.PLAYING));
    }

    /**
     * True when the playlist's current index equals the shown track.
     */
    private boolean isCurrentTrackIndex() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the bound service plays this playlist and its current track index is the one
     * shown.
     */
    private boolean isTrackPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An empty or null file never matches, so broadcasts are ignored while no track is shown.
     */
    private boolean isCurrentItem(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Handles cache broadcasts, acting only on the shown file except for the cache LOADED event.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED concerns whole cache files, so only the two files this screen loads refresh
            // the menu.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20403_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // A download has begun for this file, so Download hides and Cancel can appear.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Update the status (this code is invoked upon download but also when
                    // the file is already in the cache).
                    CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.DOWNLOADED;
                    // Both a finished download and a file already cached show DOWNLOADED.
                    updateStatusText(cacheState);

                    // Store the state, with the player's position when there is one
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // A progress of -1 means no player holds this episode. In that case only the
                        // DOWNLOADED state is stored, and any saved position is left untouched.
                        int progress = -1;
                        // isTrackPlaying makes audioService non-null here, so its position can be
                        // read and stored with the new state.
                        if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1) {
                            audioCacheService.setProgressWithState(fromUri, progress, cacheState);
                        } else {
                            audioCacheService.setState(fromUri, cacheState);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message and a toast, then after 4.5 seconds replaces the message
                // with the real state.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After the delay the status shows playing or paused from the service, or
                        // else the cache state, and the menu items are refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast20403_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This event carries the file under FILE, not FROM_URI; the status string must be
                // an exact CacheStatus name for valueOf to accept it.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusStr != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // Applies the state only for player type 2 with the current item being the one
                // shown; every other state change resets this view to not playing.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // The state string must be an exact PlaybackState name for valueOf to accept
                    // it.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        String fileName = getCurrentFile();
                        CacheItem.CacheStatus status = stateOrDefault(fileName, CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);

                        updateGotoItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();

                        String fileName = getCurrentFile();
                        CacheItem.CacheStatus status = stateOrDefault(fileName, CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // Another player or another track is active, so this episode shows 0:00, the
                    // play button and a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and time and are saved as this
                // file's progress.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentItem(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to the new track only while the service plays our
                // playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles file downloader broadcasts for the shown file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows "x of y" and the progress bar fills; a
                    // total of 0 shows only the bytes received so far.
                    if (total > 0) {
                        String progressMessage = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressMessage);

                        // Both values are scaled the same way for the progress bar; the bar hides
                        // once p reaches t, for example when progress equals total.
                        int p = TimeFormatter.toProgressValue(progress);
                        int t = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(t);
                            downloadProgress.setProgress(p);
                            downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressMessage = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressMessage);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Leaves the status unchanged while the cache is unbound.
     */
    private void updateStatusFor(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(fileName);
            updateStatusText(state);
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
     * Used by the options and context menus to decide whether Cancel is offered.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by updateMenuItems, which offers Cancel only during an active download.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * NONE when the cache is unbound, so callers comparing with DOWNLOADING treat the file as not
     * downloading.
     */
    private CacheItem.CacheStatus getCacheState(String fileName) {
        CacheItem.CacheStatus state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileName);
        } else {
            state = CacheItem.CacheStatus.NONE;
        }
        return state;
    }

    /**
     * A saved position of 0 or less resets the bar to 0.
     */
    private void restoreProgress(String fileName) {
        // Does nothing without the cache; a positive saved position also widens the bar's maximum
        // when needed so it fits.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * 0 when the bar cannot be found, which makes playback start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The shown item's uri is the key for every cache lookup and broadcast match; it is an empty
     * string when there is no playlist or item.
     */
    private String getCurrentFile() {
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
     * Acts only when the service is playing the shown track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            // Quickly update the cached status indicator
            if (audioCacheService != null) {
                String file = getCurrentFile();
                // The cache state is set to PAUSED before the service confirms, so the status
                // label can change without waiting.
                audioCacheService.setState(file, CacheItem.CacheStatus.PAUSED);
            }

            Intent ourIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
                    getApplicationContext(),
                    AudioService.class);
            startService(ourIntent);
        }
    }
}
