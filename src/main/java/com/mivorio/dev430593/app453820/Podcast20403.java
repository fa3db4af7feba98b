/*
 * Runs an episode list whose playlist comes either straight from the track arrays or through
 * Podcast20403_PlaylistManager, whose LOAD and EXPAND answers return as local broadcasts to the
 * receiver registered in onCreate. The player and cache services are bound in onStart and unbound
 * in onStop. Their connection callbacks, adoptPlaylist and the player broadcasts keep the adapter,
 * the per-row cache states and the options menu in step with the playlist the player holds. Track
 * info is a chain: the row menu sets pendingTrackItem and shows dialog 3, preparing that dialog
 * starts a lookup task, and the result fills the trackInfo fields and swaps in dialog 2. The
 * dialog flags and fields survive recreation through the saved instance bundle.
 */
package com.mivorio.dev430593.app453820;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The episode list of podcast 20403. Its playlist is built from the set's track arrays, or, when
 * the arrays name a feed, loaded and expanded by Podcast20403_PlaylistManager. The rows
 * (PlaylistAdapter), the control buttons, a row's context menu and the options menu drive the
 * AudioService; a tap on a row opens the episode screen. The track info dialog is filled by the
 * Podcast20403DownloadListener, TrackInfoCallback, ShowTrackInfoRunnable and
 * ErrorRunnable helpers.
 */
public class Podcast20403 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Given to every PlaylistExpander this screen makes, together with EPISODE_CLASS, through
     * newPlaylistBuilder.
     */
    private static final String PLAYLIST_PATH = "Podcast20403/podcast_playlist";
    /**
     * One file name is used by startPlaylistLoad, by the saving expansion in expandPlaylist and by
     * the LOAD request inside the PLAY intent, so all three read or write the same saved playlist.
     */
    private static final String PLAYLIST_FILE = "Podcast20403_playlist.json";
    private static final String EPISODE_CLASS = "com.mivorio.dev430593.app453820.Podcast20403_Episode";
    /**
     * Prefix of the cache service's broadcast actions; STATUS_CHANGE and LOADED are appended both
     * when the filter is built in onCreate and when the receiver matches, so the two spellings
     * must stay the same.
     */
    private static final String CACHE_BROADCAST = "com.mivorio.dev430593.app453820.AudioCache.broadcast.";

    /**
     * Dialog ids of showDialog: the track info, and the wait while it is looked up. The helper
     * files use the same numbers.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player type of this app's podcast screens, sent with every PLAY.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is its only user
     * here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Built during construction on the main thread, so its posts run on the main looper;
     * showTrackInfo and startTrackInfoLookup change dialogs through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    /**
     * Null until it is built from the arrays or adopted from the manager, which is why most
     * methods check it first.
     */
    private Playlist playlist;
    /**
     * True when the track arrays name something the manager must expand; it decides between
     * manager and arrays in onCreate and onRestart and whether the refresh item stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu for an expandable playlist, otherwise null; showRefreshProgress
     * falls back to refreshPending while it is null.
     */
    private MenuItem refreshMenuItem;
    // The spinner is shown once the menu item exists
    private boolean refreshPending;

    private AudioService audioService;
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first connection is still on its way.
     */
    private boolean audioBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same pattern as audioBindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;

    // Track info dialog: the running lookup, the episode it is for and the dialog's contents
    boolean showingTrackInfo;
    /**
     * Not private, so other classes of this package can read and set it. It is cancelled in
     * onDestroy and by the wait dialog's cancel listener, and showTrackInfo sets it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the row menu's track info action just before dialog 3 is shown, read by
     * startTrackInfoLookup, and saved in the bundle under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The last live stream without a status page; it is not asked again.
     */
    volatile String lastBadHtml;
    /**
     * The contents of dialog 2, written by showTrackInfo and read by onPrepareDialog. They are
     * saved as one six-string array whose order (title, artist, album, year, shoutcast,
     * description) onCreate reads back by index 0 to 5, so both places must keep that order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2's scroll offset. onSaveInstanceState reads it from the view while the dialog shows,
     * and each new lookup result sets it to 0, so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * A fresh view is inflated each time onCreateDialog makes dialog 2; it is null before that,
     * which onPrepareDialog and onSaveInstanceState check.
     */
    private View trackInfoView;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; when get() yields null, only the
            // bound flag is set and the playlist hand-over below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // With no playlist yet (the manager is still loading), nothing is handed over here;
            // adoptPlaylist does the hand-over once the playlist arrives.
            if (audioService != null && playlist != null) {
                // An idle service takes our playlist; one that holds it with the same items shares its copy
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                } else if (playlist.isEqualTo(servicePlaylist)) {
                    // The screen switches to the service's object, so index and mode changes made
                    // by the player show in the rows; a service holding some other playlist is
                    // left alone and this screen keeps its own.
                    playlist = servicePlaylist;
                    refreshList();
                }
            }
            // Runs whatever happened above, so the rows' cache states match the player; the menu
            // is rebuilt because goto_current_track depends on the service.
            syncCacheStates();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file, then this podcast's own merged into it (as the episode screen)
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast20403_cache.dat");
            }
            // The adapter now gets the cache service; syncCacheStates then marks play states,
            // which needs both services and does nothing until they are present.
            refreshList();
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
            // Hands the adapter a null cache service so the rows stop using the lost one.
            refreshList();
        }
    };

    /**
     * The playlist manager's, the player's and the cache's broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast20403_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)) {
                // The saved playlist was read: it replaces the shown one and, if the player is
                // idle or on the same playlist, the player's one too.
                adoptPlaylist(Podcast20403_PlaylistManager.getCurrentPlaylist());
            } else if (Podcast20403_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                adoptPlaylist(Podcast20403_PlaylistManager.getCurrentPlaylist());
                // The expansion started by expandPlaylist (or found running in onCreate) is over,
                // so the refresh progress is collapsed.
                hideRefreshProgress();
            } else if (Podcast20403_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist (or a stale one): build it again from the arrays and the feed
                expandPlaylist();
            } else if (Podcast20403_PlaylistManager.ACTION_ERROR.equals(action)) {
                // A failed load or expansion keeps the playlist already shown; only the progress
                // is hidden.
                hideRefreshProgress();
            } else if (AudioService.BROADCAST_STATE_CHANGED.equals(action)
                    || AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                // Player events for another playlist are ignored, so this screen's rows are not
                // marked by an episode they do not hold.
                if (isServicePlayingPlaylist()) {
                    syncCacheStates();
                    redrawList();
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (isServicePlayingPlaylist()) {
                    // The position extra defaults to 0 when it is missing.
                    setText(R.id.time_current, TimeFormatter.formatTime(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
                }
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                // Player errors are shown in the title view whatever playlist the player holds.
                setText(R.id.track_title, intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            } else if ((CACHE_BROADCAST + "STATUS_CHANGE").equals(action) || (CACHE_BROADCAST + "LOADED").equals(action)) {
                // Cache changes only redraw the rows; no state is rewritten here.
                redrawList();
            }
        }
    };

    /**
     * The PLAY intent for the episode at trackIndex, as a PendingIntent (a download started with
     * autoplay fires it). It carries what the player needs to load the playlist itself when it
     * holds another one: the playlist's id, the manager's prefix and a LOAD request of the saved
     * playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        if (playlist != null) {
            // Without a playlist the id extra is left out.
            intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast20403_PlaylistManager.getPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && title.length() > 0) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20403_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // The inner load request gets a fresh request code from RequestCodes.next(), so it never
        // matches an earlier pending intent for the same load intent.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // Intents that differ only in extras match each other, and without FLAG_UPDATE_CURRENT an
        // existing match keeps its old extras, so only distinct requestCodes keep two episodes'
        // PLAY intents apart.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20403_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A vertical list, one row per episode.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            // The track info dialog comes back with the activity: its contents are restored here
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Null when no lookup was pending when the state was saved.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            // With no saved array the six fields stay null, so onPrepareDialog shows the no-title
            // text and hides every section.
            if (info != null) {
                trackInfoTitle = info[0];
                trackInfoArtist = info[1];
                trackInfoAlbum = info[2];
                trackInfoYear = info[3];
                trackInfoShoutcast = info[4];
                trackInfoDescription = info[5];
            }
        }

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { Podcast20403_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Podcast20403_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Podcast20403_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Podcast20403_PlaylistManager.ACTION_ERROR, AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR,
                CACHE_BROADCAST + "STATUS_CHANGE", CACHE_BROADCAST + "LOADED" }) {
            filter.addAction(action);
        }
        // The filter's category does not require broadcasts to carry it; it only widens what
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before a load is started below, so the manager's answer cannot arrive
        // unheard, and it stays registered until onDestroy, so broadcasts still arrive while the
        // screen is stopped.
        broadcastManager.registerReceiver(receiver, filter);

        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20403_track_types, R.array.Podcast20403_track_files);
        if (playlistExpandable) {
            // A load or expansion under way broadcasts its playlist when it is done
            if (Podcast20403_PlaylistManager.isExpanding(this)) {
                // Only the progress is shown; the running expansion's EXPANDED broadcast delivers
                // the playlist.
                showRefreshProgress();
            } else if (!Podcast20403_PlaylistManager.isLoading(this)) {
                // Not loading either, so a load is asked for. A saved playlist more than one
                // DAY_IN_MILLIS old is answered with PLAYLIST_NOT_LOADED, which the receiver turns
                // into expandPlaylist.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        } else {
            // Not expandable: the playlist comes straight from the four arrays, with no manager
            // and no saved file.
            playlist = newPlaylistBuilder().addTracks(this, R.array.Podcast20403_track_files, R.array.Podcast20403_track_titles,
                    R.array.Podcast20403_track_descriptions, R.array.Podcast20403_track_types).build();
            refreshList();
        }

        // Volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when neither bound nor already asked. BIND_AUTO_CREATE creates the service if
        // needed, and the ACTION_START intent carries this app's player type.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            // Started as well as bound, so downloads go on while no screen is bound
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The same intent is used to start and to bind, so the bind reaches the service that
            // startService created.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshed while away: an expanded playlist is expanded again, a saved one loaded again
        if (playlistExpandable) {
            PlaylistStatus status = Podcast20403_PlaylistManager.readStatus(this);
            // Only EXPANDED and SAVED cause work; any other status keeps the playlist on screen.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved while the cache service is still at hand
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Unbinds when a bind was only requested as well, since bindService already registered the
        // connection; clearing both flags lets the next onStart bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
        }
        audioBindRequested = false;
        // The services are dropped so that no method uses them while the screen is stopped.
        audioService = null;
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheBindRequested = false;
        audioCacheService = null;
        // The adapter now gets a null cache service.
        refreshList();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(receiver);
        // A running lookup is cancelled and dropped when the screen goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBadHtml", lastBadHtml);
        // The scroll position is read from the dialog's view only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // The list keeps the theme's colours
    }

    // The playlist

    private Playlist.PlaylistExpander newPlaylistBuilder() {
        // Each call makes a new builder with this screen's path and item class: onCreate adds the
        // arrays' tracks to one, and expandPlaylist builds an empty playlist from one.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH;
        builder.itemClassName = EPISODE_CLASS;
        return builder;
    }

    /**
     * Asks the manager for the saved playlist; one older than maxAge milliseconds counts as not
     * loaded.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(Podcast20403_PlaylistManager.ACTION_LOAD, null, this, Podcast20403_PlaylistManager.class);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The receiver answers a too-old or missing file with PLAYLIST_NOT_LOADED and expands
        // instead.
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Has the manager build the playlist from the track arrays, fetching the feeds, and save it.
     * The manager expands the playlist it holds, so it is given an empty one first.
     */
    private void expandPlaylist() {
        Podcast20403_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Podcast20403_PlaylistManager.ACTION_EXPAND, null, this, Podcast20403_PlaylistManager.class);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast20403_track_files);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast20403_track_titles);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast20403_track_descriptions);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast20403_track_types);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With this flag the expanded playlist is written to PLAYLIST_FILE, the file
        // startPlaylistLoad reads, so the next load finds it.
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Before the menu exists this only sets refreshPending, and onCreateOptionsMenu shows the
        // progress later.
        showRefreshProgress();
    }

    /**
     * Shows the playlist the manager loaded or expanded. A player on this playlist (or on none)
     * takes the new copy; it keeps its current episode.
     */
    private void adoptPlaylist(Playlist loaded) {
        // The manager may have no current playlist; the shown one is then kept.
        if (loaded == null) {
            return;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A player on another, non-empty playlist keeps it; only this screen switches.
            if (servicePlaylist == null || servicePlaylist.size() == 0 || servicePlaylist.isSamePlaylist(loaded)) {
                audioService.setPlaylist(loaded);
                audioService.playerType = PLAYER_TYPE;
            }
        }
        playlist = loaded;
        refreshList();
        // The menu is rebuilt because goto_current_track depends on the playlist.
        supportInvalidateOptionsMenu();
    }

    /**
     * The adapter is made once; later calls hand it the current playlist and cache.
     */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // Built on the first call with the playlist and cache service as they are; either may
            // still be null.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast20403));
        } else {
            // Later calls reuse the adapter, so its rows keep their place while the data changes.
            adapter.setPlaylist(playlist);
            adapter.setCacheService(audioCacheService);
        }
    }

    private void redrawList() {
        // Before the first refreshList there is no adapter and nothing to redraw.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The rows show the cache's states: the episode the player is on is PLAYING (STREAMING from
     * the network) or PAUSED, any other one still marked so is STOPPED.
     */
    private void syncCacheStates() {
        if (playlist == null || audioCacheService == null) {
            return;
        }
        // Worked out once: when false, no row counts as current and every play mark becomes
        // STOPPED.
        boolean servicePlaylist = isServicePlayingPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
            CacheItem.CacheStatus newState = state;
            // When servicePlaylist is true, audioService is non-null because
            // isServicePlayingPlaylist checked it; when it is false, the && skips the call.
            boolean current = servicePlaylist && item.isSameAs(audioService.getCurrentItem());
            if (current && audioService.isPlaying()) {
                newState = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            } else if (current && audioService.isPaused()) {
                newState = CacheItem.CacheStatus.PAUSED;
            } else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING
                    || state == CacheItem.CacheStatus.PAUSED) {
                // Example: the player is paused on row 2 while row 5 is still marked PLAYING from
                // before; row 2 becomes PAUSED and row 5 STOPPED, and DOWNLOADING or other states
                // are left as they are.
                newState = CacheItem.CacheStatus.STOPPED;
            }
            // Only changed states are written, so an unchanged row makes no setState call.
            if (newState != state) {
                audioCacheService.setState(item.uri, newState);
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // False with no service or no playlist; otherwise Playlist.isSamePlaylist decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentEpisode(int index) {
        // A true result implies audioService is non-null, which the row menu and
        // onContextItemSelected rely on.
        return isServicePlayingPlaylist() && playlist.isCurrent(index);
    }

    // Playback

    /**
     * Plays the episode at index from the position the cache saved for it.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Nothing happens without a playlist item or a bound player.
        if (item == null || audioService == null) {
            return;
        }
        // The index is set and the playlist handed to the player before PLAY is sent, so the
        // player plays from this playlist whatever it held before.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(true);
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        // Only a saved progress of 0 or more is sent as EXTRA_SEEK_TO; a negative value adds
        // nothing.
        if (audioCacheService != null && audioCacheService.getProgress(item.uri) >= 0) {
            intent.putExtra(AudioService.EXTRA_SEEK_TO, audioCacheService.getProgress(item.uri));
        }
        startService(intent);
        Analytics.trackEvent("Podcast", "Play", "Podcast20403");
    }

    private void sendToPlayer(String action) {
        // A bare action as a start command, used for pause, stop, previous and next.
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * Applies the mode to the player and the playlist and keeps it under REPEAT_MODE; a message is
     * shown in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The player takes the mode only while it is bound; the preference below still records
            // it.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is stored by its enum name with commit(), which writes synchronously, so
        // renaming an enum constant changes what is stored.
        getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", mode.name()).commit();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The playlist's order: the player follows the playlist it holds, which is this one once it
     * plays from this screen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Unlike repeat mode, shuffle is neither sent to the player nor saved.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The control buttons of the screen (android:onClick in its layout).
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Plays the playlist's current episode, or the first (0) when there is no current
            // index (-1). With no playlist, playTrack does nothing.
            playTrack(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause) {
            sendToPlayer(AudioService.ACTION_PAUSE);
        } else if (id == R.id.stop) {
            sendToPlayer(AudioService.ACTION_STOP);
        } else if (id == R.id.prev || id == R.id.next) {
            // When the player holds this playlist, the player itself moves to the previous or next
            // episode.
            if (isServicePlayingPlaylist()) {
                sendToPlayer(id == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT);
            } else if (playlist != null) {
                // Not playing this playlist: only the current episode moves
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                }
                redrawList();
            } else {
                // No playlist to step through.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SHUFFLE goes to SEQUENTIAL; anything else, including no playlist, goes to
            // SHUFFLE.
            if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: ALL_TRACKS goes to ONE_TRACK (with a toast), ONE_TRACK goes to OFF, and OFF
            // or no playlist goes to ALL_TRACKS.
            Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : null;
            if (current == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else if (current == Playlist.RepeatMode.ALL_TRACKS) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
    }

    /**
     * Opens the episode screen, which takes the playlist from the manager.
     */
    @Override
    public void onEpisodeClick(int index) {
        Intent intent = new Intent(this, Podcast20403_Episode.class);
        // CLEAR_TOP closes the screens above an episode screen already in the task, so repeated
        // taps do not stack them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // Set before the launch because the episode screen reads the playlist from the manager.
        Podcast20403_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial through an IntentLauncher.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * A row's menu: group = action, item id = the row's index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (item.title != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean current = isCurrentEpisode(index);
        // playing implies current, so audioService is non-null wherever it is used in this method.
        boolean playing = current && audioService.isPlaying();
        if (!playing) {
            // Play and Pause are never offered together.
            menu.add(15, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        // Stop is offered only for the player's current episode while it plays or is paused.
        if (playing || current && audioService.isPaused()) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind: the player's position on the current episode, the saved one on any other
        if (current ? audioService.getPosition() > 0
                : audioCacheService != null && audioCacheService.getProgress(item.uri) > 0) {
            // Example: a downloaded episode the player is not on, with saved progress above 0,
            // gets Play, Rewind, Delete and Track info.
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        // Cancel download is offered only while the cache reports DOWNLOADING for this uri.
        if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
        // Track info is always offered.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        switch (item.getGroupId()) {
            case 6: {
                // Track info: the wait dialog starts the lookup (onPrepareDialog)
                AudioItem episode = playlist != null ? playlist.getItem(index) : null;
                if (episode != null) {
                    pendingTrackItem = episode;
                    // Setting pendingTrackItem before showDialog matters because preparing dialog
                    // 3 starts the lookup from that field.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }
            case 15:
                playTrack(index);
                return true;
            case 16:
                // Pause, stop and rewind check again that the row is the player's current episode,
                // since the player may have moved on while the menu was open.
                if (isCurrentEpisode(index)) {
                    sendToPlayer(AudioService.ACTION_PAUSE);
                }
                return true;
            case 17:
                if (isCurrentEpisode(index)) {
                    sendToPlayer(AudioService.ACTION_STOP);
                }
                return true;
            case 18:
                if (isCurrentEpisode(index)) {
                    audioService.seekTo(0);
                }
                // The saved progress is reset even for an episode the player is not on, so
                // playTrack's next seek for it is 0.
                if (audioCacheService != null && playlist != null && playlist.isValidIndex(index)) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                }
                redrawList();
                return true;
            case 13:
                if (audioCacheService != null && playlist != null && playlist.isValidIndex(index)) {
                    audioCacheService.cancelDownload(playlist.getUri(index));
                }
                return true;
            case 19:
                if (playlist != null && playlist.isValidIndex(index)) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(playlist.getUri(index));
                    } else {
                        // With no bound cache service, the delete goes as a DELETE intent carrying
                        // the uri, which starts the service to do it.
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", playlist.getUri(index));
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is never offered here.
        menu.removeItem(R.id.share);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh asked for before the menu existed is shown now.
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // Visible only while the player holds this playlist and it has a current episode.
            gotoItem.setVisible(isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    // Opens the episode screen at the player's current episode.
                    onEpisodeClick(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // A manual refresh always expands again, even when a saved playlist exists.
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20403");
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.stop:
                sendToPlayer(AudioService.ACTION_STOP);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded as the progress indicator; the pending
            // flag is cleared because the progress is now showing.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared, so a menu created later does not show a refresh that has already ended.
        refreshPending = false;
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        // A missing view is ignored.
        if (view != null) {
            view.setText(text);
        }
    }

    // Track info

    /**
     * Shows a live stream's status (StreamInfo.empty() when there is none) in the track info
     * dialog. A task's listener calls it, so the dialogs are changed in a posted run.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once on the calling thread; the dialog fields
        // are only set in the posted run.
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Lines are joined with the platform's line separator.
                String eol = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                if (info != null && info != StreamInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // Example: for a song title "X", the title becomes the item's title, two
                        // separators, then X, so a blank line sits between them.
                        trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                    }
                    // status 0 counts as offline and any other value as online; listener counts
                    // (current and unique), peak, maximum and bitrate follow on their own lines.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream has no file tags, so artist, album and year are cleared.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each new result opens dialog 2 at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view for every dialog created; onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // saved as not showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Giving up the wait gives up the lookup
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingTrackItem = null;
                        // Removing the dialog, rather than only dismissing it, makes the next
                        // showDialog(3) create and prepare a fresh one, which starts a new lookup.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // With no trackInfoView there is nothing to fill.
        if (id == DIALOG_TRACK_INFO && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows track_has_no_title instead.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so it scrolls once the new text is laid out
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Restores the saved offset, or 0 for new info.
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Every showing of dialog 3 starts a lookup for whatever pendingTrackItem holds.
            startTrackInfoLookup();
        }
    }

    /**
     * A section of the track info dialog, hidden when it has no text.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text sets heading, line and text to GONE, so the section takes no space;
        // any other text shows all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Looks up the info of pendingTrackItem: a live stream's status page (once a stream turned out
     * to have none it is not asked again), else the tags of the bundled or remote file. The
     * dialogs are changed in posted runs, as this runs while the wait dialog is prepared.
     */
    private void startTrackInfoLookup() {
        final AudioItem item = pendingTrackItem;
        if (item == null) {
            // Posted rather than run, since this is called while dialog 3 is being prepared; no
            // task is started.
            handler.post(new Podcast20403ErrorRunnable(this));
            return;
        }
        if (item.isLiveStream()) {
            // A stream with no uri, or whose uri equals lastBadHtml, gets the empty status at once
            // without a request.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast20403DownloadListener(this, item));
                // Stored before execute, so cancelling the wait dialog can stop the task.
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(item.uri);
            } else {
                showTrackInfo(item, StreamInfo.empty());
            }
            // Streams never fall through to the tag lookups below.
            return;
        }
        TrackInfoCallback listener = new Podcast20403TrackInfoCallback(this, item);
        if (item.isAsset()) {
            // Bundled episodes sit in the playlist's asset folder
            String folder = playlist != null ? playlist.folder : null;
            try {
                // The path is the folder, a slash and the uri, e.g. folder "a" and uri "b.mp3"
                // give "a/b.mp3"; a null or empty folder uses the uri alone. openFd throws for a
                // missing asset and for one stored compressed, and both land in the catch.
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                // Stored before execute, for the same cancel reason as the stream task.
                trackInfoTask = assetInfoTask;
                assetInfoTask.execute(file);
            } catch (IOException e) {
                // Unreadable: the dialog shows the episode's own title and description
                handler.post(new Podcast20403ShowTrackInfoRunnable(this, item));
            }
            // An asset never goes on to the remote lookup.
            return;
        }
        // Anything that is neither a stream nor an asset has its tags read remotely from its uri.
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(item.uri);
    }
}
