/*
 * Shows a podcast's episode list and connects it to a bound audio playback service and a bound
 * audio cache service, turning taps, context-menu choices, toolbar items and transport buttons
 * into service calls or intents. The playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose local broadcasts replace the
 * playlist, sync it with the service and rebuild the adapter. onStart binds both services and
 * registers four local broadcast receivers. onStop saves state, unbinds and unregisters them. A
 * background CacheSyncTask reconciles each track's cache state with files on storage and with what
 * the service is playing. Setting a track as a ringtone runs through write-settings and storage
 * permission steps, with the pending type and track index held in fields between callbacks.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for transport buttons, its own episode-click listener and its
 * own context-menu builder for the playlist adapter; refreshAdapter passes this instance for those
 * roles.
 */
public class Podcast19467 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Instance Data
    //
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null after onStop unbinds; audioServiceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and nulled in onStop after the cache is saved; every
     * cache menu action checks it and falls back to starting the service by intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers only when the field is null, and onStop unregisters and nulls it, so a
     * receiver is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before replacing
     * it, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * audioServiceStarting is set just before bindService in onStart and playTrack; onStop unbinds
     * when either flag is set, so a bind that has been requested but not yet connected is still
     * released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Same pairing for the cache service: cacheStarted marks a start-and-bind request, cacheBound
     * a live connection, and both are cleared together in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Holds the last toolbar swatch colour; a swatch value of -1 leaves the previous colour in
     * place.
     */
    private int toolbarColor;
    /**
     * Kept so the status line survives a restart: it is saved in onSaveInstanceState and shown
     * again by onCreate.
     */
    private String statusText;
    /**
     * -1 means not yet known; onCreate fills it from AppUtils, and the share actions use it to
     * name the app when no track text is available.
     */
    int podcastId = -1;
    /**
     * -1 means nothing pending. The type is 1 for ringtone, 2 for notification and 3 for alarm,
     * and the same number is used as the storage-permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from preferences in every onStart.
     */
    private PlayMode streamingMode = PlayMode.STREAM;
    /**
     * A single reused toast, so toggling shuffle or repeat several times replaces the message
     * instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * These three flags gate the ringtone, notification and alarm cases of onContextItemSelected;
     * while false those cases do nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the per-track Share entry both when the context menu is built and when it is selected.
     */
    private boolean shareEnabled = false;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar Share item is pinned as an action or
     * removed.
     */
    private boolean shareMenuVisible = false;

    // Scrolling list support
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row when list state is saved and to scroll back to it
     * when the adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    private AudioCacheApi cacheIndex;

    /**
     * True while the track info dialog (id 2) is up; cleared by its OK button or by cancelling,
     * and saved across restarts so onPrepareDialog can refill it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched for the progress dialog (id 3); saved as a
     * parcelable so a restart during the fetch can restart it.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write on one thread is seen by reads on another; isNewBadHtml
     * compares a live stream's uri with it, and a match skips the stream-stats fetch.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's description; read from the view in onSaveInstanceState,
     * applied by a posted scroll in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored with the instance
     * state, and any that is null or empty hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Null until built in onCreate or delivered by a playlist manager broadcast, so nearly every
     * handler checks it first.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager; it selects the async load
     * path in onCreate, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the Refresh item in the options menu; it is removed when this is false.
     */
    private boolean refreshNeeded;
    /**
     * autoPlayTrack is -1 when nothing is queued; a queued track takes priority over
     * autoPlayFirst, and both are consumed once, either when the audio service connects or when
     * refreshAdapter runs with the service present.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * True means the refresh progress should start as soon as the menu item exists; it is saved as
     * StartProgressWhenActionReady so it survives a restart.
     */
    private boolean refreshSpinning;
    /**
     * Null when the menu has not been built or the Refresh item was removed; showRefreshAction and
     * hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on each blinker tick so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * These views are looked up lazily and dropped in onStop; playTrack also drops trackTitleView
     * so the next status update finds the view again.
     */
    private TextView trackTitleView;

    /**
     * Created with the activity, so posts run on that thread's looper; showTrackInfo and
     * onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Static, so one value is shared by every instance; while false the context menu never offers
     * Download or Download and Play.
     */
    private static boolean downloadEnabled;


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Static Methods
    //

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int index, String title, int requestCode) {

        // The caller passes a fresh request code from RequestCodes.next(); the system matches
        // PendingIntents by request code and intent fields but not extras, so this keeps play
        // intents for different tracks from collapsing into one.
        Intent playerIntent = buildPlayIntent(context, playlist, index, title);
        int flags = 0;

        PendingIntent pendingIntent
            = PendingIntent.getService(context, requestCode, playerIntent, flags);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2 (the value this activity
     * always sets on the service), the playlist id when there is a playlist, the manager prefix,
     * an optional title, and a PendingIntent the service can fire to reload this playlist's saved
     * JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title) {

        Class serviceClass = AudioService.class;
        Intent playerIntent
            = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, serviceClass);
        playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast19467_PlaylistManager.getPackagePrefix());

        // A null or empty title is left out, so the service never receives a blank TITLE extra.
        if (title != null && !title.isEmpty()) {
            playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        // Lets the audio service reload this playlist.
        Intent loadIntent = Podcast19467_PlaylistManager.newLoadIntent(context,
            "Podcast19467_playlist.json");
        // Each load PendingIntent also gets its own request code, for the same reason as in
        // createPlayPendingIntent.
        int requestCode = RequestCodes.next();
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, requestCode,
            loadIntent, 0);
        playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
            pendingLoadIntent);

        return playerIntent;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Service Connections
    //
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName components, IBinder binder) {
            // The service is read through the binder's reference; if that yields null, the
            // playlist setup below is skipped and only the menu is refreshed.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;
            // With no playlist yet, nothing is handed to the service here; auto-play then waits
            // for refreshAdapter, which runs when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty copy of this playlist, so the
                // activity adopts the service's object to show its current track and state; the
                // service holds a different non-empty playlist, which is left untouched; or it
                // holds none, so this playlist is handed over.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // Set the playlist in the audio client. It will be used if we start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // The sync runs after the service is known so it can mirror the service's playback
                // state into the cache entries.
                startCacheSync();

                // A specific queued track wins over playing the first one, and both requests are
                // cleared so refreshAdapter cannot start them again. Example: launched with
                // AutoPlayTrack 3, track 3 plays and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Allow user to go to "Now Playing" screen.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName components, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder's reference is cast directly to AudioCacheService; this callback uses it
            // without a null check.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Merge this activity's cache into the global cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The global cache file is selected first, so the per-activity cache file is merged
            // into it, not the other way round.
            audioCacheService.loadAndMerge("Podcast19467_cache.dat");

            // When the service already plays this same playlist, auto-advance is turned on again.
            if (audioService != null && playlist != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(existingPlaylist)) {
                    audioService.setAutoPlay(true);
                }
            }

            // Propogate the cache service to the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may not exist yet if the playlist has not arrived; refreshAdapter passes
            // the cache service when it builds the adapter later.
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Re-run the sync now that cache states can be read.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache from the adapter so rows stop querying a service that has gone away.
            cacheBound = false;
            cacheIndex = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Blink Control
    //
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        // Visibility is applied first and then flipped. Example: blinkVisible starts false, so the
        // first tick hides the text and sets the flag to true, and the next tick shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting if the service or seek bar is gone, so nulling seekBar in
            // onStop ends the loop.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 is shown as 0:00 instead of being formatted.
            if (position == -1) {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }

            if (audioService.isPlaying()) {
                // Reposts itself once a second only while playing; after a pause or stop the loop
                // ends and something else must post it again.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    //
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19467_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Disabling the inherited behavior.
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded after the superclass runs its delayed-load handling, into the same
        // contentAdLayout that onCreate fills.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // -1 means no swatch was found, so the previous colour is kept.
        if (swatchRgb != -1) toolbarColor = swatchRgb;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The playlist list view context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index adds no entries at all, not even Track info or Share.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected reads both back.
        menu.add(Menu.FIRST+5, index, 0, R.string.audio_context_menu_track_info);

        // All playback and cache entries need the bound cache service; without it the menu offers
        // only Track info and, if enabled, Share.
        if (audioCacheService != null) {
            // True for a remote, downloadable item that has no downloaded copy; such items get the
            // stream-oriented entries below, while local or already downloaded items take the else
            // branch.
            boolean hasStream = (audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile()
                && !(audioCacheService.isDownloaded(audioItem.uri));

            if (hasStream) {
                if (downloadEnabled) {
                    // Add the Download and Download and Play options if the item is not
                    // downloaded, queued, downloading or playing.
                    boolean showDownload = false;
                    if (audioCacheService != null) {
                        String key = audioItem.uri;
                        CacheItem.CacheStatus state = audioCacheService.getState(key);
                        // Download is offered only when the item is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        showDownload = (state != CacheItem.CacheStatus.QUEUED)
                            && (state != CacheItem.CacheStatus.DOWNLOADING)
                            && (state != CacheItem.CacheStatus.DOWNLOADED)
                            && (state != CacheItem.CacheStatus.PLAYING);
                    }
                    if (showDownload) {
                        // Download and Play is left out while the item is streaming, but plain
                        // Download is still offered.
                        if (audioCacheService.getState(audioItem.uri)
                            != CacheItem.CacheStatus.STREAMING) {
                            // Not streaming.
                            menu.add(
                                Menu.FIRST+10,
                                index,
                                0,
                                R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(Menu.FIRST+11, index, 0,
                            R.string.audio_context_menu_download);
                    }
                }

                // If there is a download in progress, add an option to cancel it.
                boolean downloading = false;
                String key = audioItem.uri;
                CacheItem.CacheStatus state;
                if (audioCacheService != null) {
                    state = audioCacheService.getState(key);
                    downloading = (state == CacheItem.CacheStatus.DOWNLOADING);
                }
                // Cancel appears only while a download is actually running.
                if (downloading) {
                    menu.add(
                        Menu.FIRST+12,
                        index,
                        0,
                        R.string.audio_context_menu_cancel_download);
                }

                // Show a stream option if there is no downloaded copy and streaming
                // isn't in effect.
                boolean showStream = false;
                key = audioItem.uri;
                if (audioCacheService != null) {
                    state = audioCacheService.getState(key);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing. Example: a PAUSED item gets both Stream and, when
                    // downloads are enabled, the Download entries.
                    showStream = (state != CacheItem.CacheStatus.STREAMING)
                        && (state != CacheItem.CacheStatus.DOWNLOADING)
                        && (state != CacheItem.CacheStatus.DOWNLOADED)
                        && (state != CacheItem.CacheStatus.PLAYING);
                }
                if (showStream) {
                    menu.add(Menu.FIRST+13, index, 0, R.string.audio_context_menu_stream);
                }

                // An item counts as current and active only when the service holds this same
                // playlist and the item is that playlist's current index.
                boolean isCurrentAndActive = (audioService != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(index);

                // For streamable items the service is asked directly whether it is playing.
                if (isCurrentAndActive && audioService.isPlaying()) {
                    menu.add(Menu.FIRST+15, index, 0, R.string.audio_context_menu_pause);
                }

                // Stop covers playing or paused; Rewind needs a position past 0. An item that is
                // not active can still be rewound when the cache holds saved progress above 0.
                if (isCurrentAndActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(Menu.FIRST+16, index, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(Menu.FIRST+17, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(Menu.FIRST+17, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local, non-downloadable or already downloaded items use the playlist's own
                // playbackState instead of querying the service.
                boolean isCurrentAndActive = (audioService != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(index);
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is hidden only when this item is current, active and already Playing.
                if (!isCurrentAndActive || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(Menu.FIRST+14, index, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentAndActive) {
                    // Pause is also offered while Preparing, so a track that is still loading can
                    // be held.
                    if ((playbackState == AudioService.PlaybackState.Playing)
                        || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(Menu.FIRST+15, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Any state other than Stopped gets a Stop entry.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(Menu.FIRST+16, index, 0, R.string.audio_context_menu_stop);
                    }

                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(Menu.FIRST+17, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if ((audioItem != null) && (audioCacheService.getProgress(audioItem.uri) > 0)) {
                    menu.add(Menu.FIRST+17, index, 0, R.string.audio_context_menu_rewind);
                }

                // Support deleting files we've downloaded.
                if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(Menu.FIRST+18, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share this track
        if (shareEnabled) {
            // Share is added outside the cache checks, so it appears whenever sharing is enabled
            // and the index is valid.
            menu.add(Menu.FIRST+3, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id holds the track index that was stored when the menu was built.
        int index = item.getItemId();

        // Items without a valid ID are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Each group value here must match the Menu.FIRST offset used in onCreateItemContextMenu for
        // the same action. If the two drift apart, a menu entry runs a different action.
        switch (item.getGroupId()) {
            case Menu.FIRST:
                // Ringtone
                if (canSetRingtone) {
                    // Write-settings access is checked before storage permission; the type code 1,
                    // 2 or 3 is carried through both steps.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case Menu.FIRST+1:
                // Notification
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case Menu.FIRST+2:
                // Alarm Clock
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case Menu.FIRST+3:
                // Share this track
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareMessage = describeTrack(audioItem);
                            // If the built message is empty, the text falls back to naming the
                            // app.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case Menu.FIRST+5:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to decide which info fetch to start.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case Menu.FIRST+10:
                Intent cacheIntent;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams can't be downloaded, so only finite downloadable items go
                    // through this path.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The PendingIntent plays this track once the download finishes; it gets a
                        // fresh request code so it doesn't replace one made for another track.
                        PendingIntent pendingIntent
                            = Podcast19467.createPlayPendingIntent(
                            this,
                            playlist,
                            index,
                            audioItem.title,
                            requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent with the same uri and auto-play PendingIntent
                                // starts it.
                                audioCacheService.startDownload(
                                    audioItem.uri, false, true, pendingIntent);
                            } else {
                                cacheIntent = new Intent(
                                    "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev430593.app453820.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast19467");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case Menu.FIRST+11:
                cacheIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
                        // A direct call needs nothing more; the intent below is built only when
                        // the cache service is not bound, and is started after the branch.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            cacheIntent = new Intent(
                                "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.mivorio.dev430593.app453820.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                                false);
                        }
                    }
                }
                if (cacheIntent != null) {
                    startService(cacheIntent);
                }
                break;
            case Menu.FIRST+12:
                // Cancelling needs the bound service; with no binding the choice is silently
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case Menu.FIRST+13:
            case Menu.FIRST+14:
                // Stream and Play share one path: playTrack makes the item current and sends the
                // service a play request.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19467");
                break;

            case Menu.FIRST+15:
                // Pause (from this menu)
                if (audioService != null && playlist != null) {
                    // Pause is sent only when this item is the one the service is playing from
                    // this playlist.
                    boolean isCurrentAndActive =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (isCurrentAndActive) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case Menu.FIRST+16:
                // Stop (from this menu)
                if (audioService != null && playlist != null) {
                    boolean isCurrentAndActive =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (isCurrentAndActive) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case Menu.FIRST+17:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean isCurrentAndActive =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    boolean updated = false;
                    if (isCurrentAndActive) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // For the active track the player seeks to 0 and the saved progress is
                        // reset too; for other tracks only the saved progress is reset. Example:
                        // saved progress 90000 becomes 0, so playTrack's next SEEK_TO starts at
                        // the beginning.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        // Redraw every row so progress indicators show the reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case Menu.FIRST+18:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheIntent = null;
                        if (audioCacheService != null) {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // the cache service to do it.
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            cacheIntent = new Intent(
                                "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.mivorio.dev430593.app453820.extra.FROM_URI",
                                audioItem.uri);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        // Any case that ran returns true; only unknown groups reach the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onEpisodeClick(int position) {
        // A negative adapter position means no row, so nothing opens.
        if (position < 0) {
            return;
        }

        Intent detailsIntent = new Intent(this, Podcast19467_Episode.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra("TRACK_INDEX", position);
        // The current playlist is stored in the manager before launch so the episode screen can
        // read it; the launch itself runs through AdLoader.showInterstitial wrapped in
        // IntentLauncher.
        Podcast19467_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, detailsIntent));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Request playback of the currently selected track.
            if (audioService != null) {
                // Play hands the current playlist to the service and asks for its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19467");
            }
        } else if (viewId == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous track
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next track
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newOrder, message);
            } else {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newOrder, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Auxilary methods
    //

    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, date) uri", leaving out missing parts, and then wraps the
        // result in the listening_to string. Example: title "Ep 1" and album "S2" with no artist
        // or date gives "Ep 1 (S2) ep1.mp3". With no title, only the uri is used; a null item
        // gives an empty detail.
        String shareMessage = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            shareMessage = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            String shareDetail = "";
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Parentheses are added only when at least one of artist, album or date is present.
            if (hasArtist || hasAlbum || hasYear) {
                shareDetail = shareMessage + " (";
                if (hasArtist) {
                    shareDetail += artist;
                    if (hasAlbum) shareDetail += ", " + album;
                    if (hasYear) {
                        // The date string is parsed and shown as an abbreviated date in the device
                        // locale.
                        Date date = DateParser.parse(audioItem.date);
                        shareDetail += ", " + DateUtils.formatDateTime(
                            this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    shareDetail += album;
                    if (hasYear) {
                        Date date = DateParser.parse(audioItem.date);
                        shareDetail += ", " + DateUtils.formatDateTime(
                            this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasYear) {
                        Date date = DateParser.parse(audioItem.date);
                        shareDetail += DateUtils.formatDateTime(
                            this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                shareDetail += ")";
                shareMessage = shareDetail;
            }
            // Separates the text from the uri with one space.
            if (shareMessage.length() > 0) shareMessage += " ";
            shareMessage += audioItem.uri;
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            shareMessage = audioItem.uri;
        }
        return getString(R.string.listening_to, shareMessage);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo stats) {
        // The task and pending track are cleared at once, so a cancel arriving later finds nothing
        // left to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread: the progress dialog is removed, not just
                    // dismissed, so it is built fresh next time; then the fields are set, the
                    // scroll is reset to the top and dialog 2 is shown.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo stats) {
        String shoutcastInfo;
        // This is an identity test against StreamInfo.empty(). Stats that are equal to it in
        // content but a different object still take the full branch.
        if (stats != null && stats != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // When the stream reports a song title, it goes under the item title after a blank
            // line.
            trackInfoTitle = stats.getSongTitle().length() > 0
                ? item.title + newline + newline + stats.getSongTitle()
                : item.title;
            // Five stream lines in order: online or offline status, current and unique listeners,
            // peak, maximum, and bitrate.
            shoutcastInfo = new StringBuilder()
                .append(getString(stats.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners),
                    Integer.valueOf(stats.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so those dialog sections are hidden for
        // every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // The helper methods
    //

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, a playlist exists and the service holds the same
        // playlist; transport buttons and service broadcasts use it.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE; it returns false only for a device that reports no phone radio, and
     * setRingtoneFromTrack then refuses TYPE_RINGTONE.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager telManager
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager == null) return true;
        int phoneType = telManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {

        boolean result;
        // Before API 23 the permission was granted at install, so the check passes; from API 23
        // the user must allow it in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private static boolean cachedFileExists(AudioCacheService service, String path) {
        // Returns false for a missing service or an empty path before touching the file system.
        return service != null && path != null && path.length() > 0
            && new File(service.getFilePath(path)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startCacheSync() {
        // Each call cancels the previous task and starts a new one, which is the one onStop
        // cancels.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // The pending values are stored before the dialog opens, so the answer from the settings
        // screen can finish the request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult checks for.
                        Intent intent
                            = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                        break;

                    // Any button other than OK clears the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast19467.this.pendingRingtoneType = -1;
                        Podcast19467.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing with back or a tap outside also drops the pending request.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast19467.this.pendingRingtoneType = -1;
                Podcast19467.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, ok, cancel);
    }

    private void setRingtoneAfterPermission(int type, int index) {
        // Setting a ringtone needs permission to write to external storage.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        int permCheck = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system advises an explanation, this dialog asks first, and OK starts the
            // permission request using the stored type as request code.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast19467.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Podcast19467.this.pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast19467.this.pendingRingtoneType = -1;
                                Podcast19467.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast19467.this.pendingRingtoneType = -1;
                        Podcast19467.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, ok, cancel);
                return;
            }
            // The request code is the type (1, 2 or 3), which onRequestPermissionsResult maps back
            // to a ringtone kind.
            ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        // With permission already granted, the type maps directly. Example: type 2 becomes
        // TYPE_NOTIFICATION. The pending request is then cleared.
        switch (type) {
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickHandler,
        DialogInterface.OnCancelListener cancelHandler) {

        // The same click handler serves both buttons; the handler tells them apart by its which
        // argument.
        DialogInterface.OnClickListener positiveListener = clickHandler;
        DialogInterface.OnClickListener negativeListener = clickHandler;
        DialogInterface.OnCancelListener cancelListener = cancelHandler;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, negativeListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int result;
        // Only the three RingtoneManager types have labels; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }
            if (selectedItem != null) {

                if (selectedItem.isLiveStream()) {
                    // A live stream can't be set as a ringtone or notification sound.
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isNonGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Devices without telephony can't use a ringtone.
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // The work goes to SetRingtoneService with the item, the playlist folder and the
                // type; its result broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void refreshPlaylist() {
        // Expansion runs in the playlist manager service. A fresh, trackless playlist with this
        // activity's path and settings is stored as the manager's current playlist first, then the
        // intent passes the resource array ids and asks for a save once expanding is done.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast19467_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast19467/podcast_playlist_14";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19467_Episode";
        Podcast19467_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast19467_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast19467_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast19467_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast19467_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
            "Podcast19467_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // If the menu item isn't there yet, start the progress once it is.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // When the item is already present it is expanded now and the flag stays false; otherwise
        // onCreateOptionsMenu sees the flag and starts the progress.
        refreshSpinning = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also stops a progress that was deferred until the menu existed.
        refreshSpinning = false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // The lifecycle handlers
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19467_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is set up before any playlist exists; the adapter is attached later by
        // refreshAdapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) podcastId = AppUtils.getPodcastId(this);

        // Set when track info was being loaded before a restart.
        boolean needInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in progress at restart forces an immediate reload of the playlist
            // below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) needInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again right away.
            if (statusText != null) showStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play comes only from a fresh launch, never from a restore, so rotating the screen
        // does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Three paths: expandable track lists are loaded from the saved file, fixed lists are
        // built at once, and when the manager is already busy the activity waits for its
        // broadcast.
        if (!Podcast19467_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast19467_track_types, R.array.Podcast19467_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; force a reload if track info is being shown.
                refreshNeeded = true;
                // maxAge is 0 when track info is involved, forcing a reload; otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylistIfStale(
                    (showingTrackInfo || needInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Set the playlist immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast19467/podcast_playlist_14";
                expander = expander.addTracks(
                    this,
                    R.array.Podcast19467_track_files,
                    R.array.Podcast19467_track_titles,
                    R.array.Podcast19467_track_descriptions,
                    R.array.Podcast19467_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19467_Episode";
                // A fixed list needs no service round trip, so the adapter is filled here.
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // If someone else is expanding my playlist, show the spinner and
            // add the action to the menu.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast19467_track_types, R.array.Podcast19467_track_files);
            // If the manager is currently expanding, the refresh spinner is shown.
            if (Podcast19467_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Prepare to determine display rotation
        WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display is available; otherwise it stays
            // -1.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before every showing. Id 3 is the progress dialog and id 2 the info dialog.
        Dialog dialog = null;

        LayoutInflater inflater;
        switch (id) {
            case 3:
                // Waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                // Track info
                inflater = LayoutInflater.from(this);
                // A new info view is inflated each time the dialog is created and kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear the flag, so a later restart does not
                            // reopen the dialog.
                            Podcast19467.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast19467.this.showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // The fetch depends on the item: a live stream gets stream stats, an asset is read
                // from the APK, and anything else is fetched by uri. The listener finishes through
                // showTrackInfo.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the stats request, and
                        // empty stats are shown at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            Downloader.DownloadListener statsListener = new Podcast19467DownloadListener(this, item);
                            StreamInfoTask statsTask = new StreamInfoTask(statsListener);
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrack = item;
                    TrackInfoCallback tagListener = new Podcast19467TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: a folder of "Podcast19467" and uri "ep1.mp3" give
                            // "Podcast19467/ep1.mp3"; an empty or null folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Show what is known about the track.
                                handler.post(new Podcast19467ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending track the dialog has nothing to wait for; the removal is posted
                // so it runs after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            case 2:
                // Each section's heading, rule line and text are shown or hidden together
                // according to whether its field has text.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show the details for the current playlist item.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; an immediate scroll could land before the content has a
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is either pinned as an action with its icon or removed from the menu.
        if (shareMenuVisible) {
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

        // The Refresh item is kept only when needed, and a progress that was waiting for it starts
        // now.
        if (refreshNeeded) {
            // Add refresh support to the options.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Defers to the superclass's three-argument onCreateOptionsMenu with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // Only offer "Now Playing" when this playlist has a current track.
            boolean visible = false;
            // Now Playing is visible only when the service holds this playlist and it has a
            // current index; supportInvalidateOptionsMenu calls after connection or playlist load
            // rerun this check.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && index != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        Intent intent;

        switch (item.getItemId()) {
            // Options menu stuff goes here
            case R.id.repeat_mode_off:
                // The repeat and shuffle items count as handled only when a playlist exists;
                // otherwise they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.goto_current_track:
                // Go to the Now Playing screen, if we're playing the current playlist.
                boolean ready = false;
                boolean gotoCurrent = false;
                // Opens the episode screen for the current track only when the service plays this
                // playlist; otherwise a toast says there is none.
                if ((playlist != null)
                    && (audioService != null)) {
                    gotoCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (gotoCurrent && (index != -1)) {
                        Intent detailsIntent = new Intent(this, Podcast19467_Episode.class);
                        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("TRACK_INDEX", index);
                        Podcast19467_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailsIntent);
                        ready = true;
                    }
                }

                if (!ready) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                returnValue = true;
                break;

            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                returnValue = true;
                break;

            case R.id.share:
                String shareMessage = "";
                Intent shareIntent;
                // When the service is active, its now-playing text is shared unless it is the
                // no_track placeholder, followed by the current item's uri; otherwise the current
                // playlist item is described.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null)
                        && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(currentItem);
                }
                // If there is nothing to share, the text names the app.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                        AppUtils.getAppName(this, podcastId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                returnValue = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                returnValue = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh so it can be restored when the new
                // adapter data arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19467");
                returnValue = true;
                break;
        }

        return returnValue || super.onOptionsItemSelected(item);
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the saved JSON, passing maxAge in milliseconds; the answer
        // comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver
        // expand the playlist afresh.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.action.LOAD",
            null, this, Podcast19467_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
            "Podcast19467_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key strings here must match the ones read back in onCreate, or a restart loses that
        // value.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If access is now allowed and a request is
        // pending, the ringtone flow continues with the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from the storage permission requests; a grant sets the pending track
        // as that kind of sound, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position and current track.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists can change while the activity is stopped. An EXPANDED status
        // reruns expansion, SAVED loads the file if it is older than a day, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            // Act on playlist status, which may have changed
            // while we were not active.
            PlaylistStatus status = Podcast19467_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is reread on each start so changes made in the preferences
        // screen apply.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service and start and bind the audio cache service.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent(
                "com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            startService(intent);
            this.bindService(
                intent,
                cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Merge this activity's cache into the global cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast19467_cache.dat");
        }

        // Register for broadcasts from the audio cache.
        if (audioCacheReceiver == null) {
            // All receivers use LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach them.
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register for broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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

        // Register for broadcasts from the set ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                "com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager isn't already saving or expanding it, so the
        // two don't write the file at once.
        if (playlistExpandable
            && !Podcast19467_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync here stops it from touching the services released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the audio service.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Detach the cache service from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // Save the cache and unbind the cache service.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister for broadcasts from the audio cache.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister for broadcasts from the audio service.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from the set ringtone service.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for broadcasts from the playlist manager.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and the spinner hidden, so the next start looks them up again
        // and starts clean.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.action.SAVE",
            null, this, Podcast19467_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
            "Podcast19467_playlist.json");
        // The playlist is handed over through the manager's current-playlist slot before the SAVE
        // intent starts the service that reads it.
        Podcast19467_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void saveListState() {
        // Save the first visible list position, the playback state and the current track.
        if (layoutManager == null) return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, as with an empty or unmeasured list, is stored as row 0.
        if (position == RecyclerView.NO_POSITION) position = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", position);
        if (playlist != null) {
            // The playback state name and current index go with the scroll row; commit writes them
            // synchronously.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void restoreScrollPosition() {
        // Scroll to the last known first visible item in the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Falls back to row 0 when nothing was saved.
            int trackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Shuffle changes only the playlist object; unlike repeat, it is not sent to the
            // service or stored in preferences.
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Repeat mode goes to the service, the playlist and a named preferences file under
            // REPEAT_MODE. The playlist manager receiver still sets OFF on every loaded or
            // expanded playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // Priority order: the playlist's shuffle mode, then the service's, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set first so the adapter and the service agree on which track
            // is current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        // Nothing is sent unless the adapter has an item at that index and the service reference
        // exists.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent serviceIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume from the saved position.
                int progress = audioCacheService.getProgress(item.uri);
                // Saved progress resumes the track. Example: a saved 125000 becomes SEEK_TO
                // 125000, and a saved 0 is still sent, starting from the beginning.
                if (progress >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            startService(serviceIntent);
            trackTitleView = null;
            // If the binding was lost, the play intent is also used to bind again, and
            // audioServiceStarting marks it for unbinding in onStop.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list differs from this activity's playlist but is the same
                // playlist, the service's current track is kept. A service playing another
                // playlist returns here without any handover.
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current track.
                    int index = currentList.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise newPlaylist is searched by item and then by uri.
                    // Example: current item "b.mp3" not at the service's index but found at 4 in
                    // newPlaylist gives index 4.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, then newPlaylist replaces the service's
                // playlist; this also happens when the service had no playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public void showStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
        // non-null uri counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The first call builds the adapter with this activity as its listeners; later calls swap
        // in the new playlist and, if bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            // Set an Adapter that creates a view for each track in the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast19467));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Put back the last saved position.
        restoreScrollPosition();

        // Start a pending auto play request.
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a service. A queued track is consumed even when
            // playback is refused; autoPlayFirst is cleared only when there is a playlist and
            // service to act on.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. In every other state the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // The handlers for service-related broadcasts
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not update this list.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so play and pause markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Update our playback position indicator.
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used here.
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used here.
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String detail = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (detail != null) {
                    // Service errors replace the status line only when a message is supplied.
                    showStatusText(detail);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any cache status change redraws all rows.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((uri != null)
                    && (uri.length() > 0)
                    && (playlist != null)) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((uri != null)
                    && (uri.length() > 0)
                    && (playlist != null)) {
                    // A deletion toast appears only for uris that belong to this playlist.
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(
                            Podcast19467.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                // Resync the cache states when one of our cache files is loaded.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the global cache file or this activity's own file triggers a resync and
                // redraw.
                if ((filename != null)
                    && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast19467_cache.dat"))) {
                    startCacheSync();

                    // Refresh the adapter in case any tracks change status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                // Cache errors are shown only when they carry a non-empty message.
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast19467.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both outcomes of setting a ringtone are received and ignored.
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // keepPlaying is computed before the playlist is swapped: false with no service,
                // true when the service has no playlist, and otherwise true only when the service
                // holds this same playlist.
                boolean keepPlaying = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        keepPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                } else {
                    keepPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so it carries over from the old
                // playlist; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast19467_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter is rebuilt, so the list shows the service's
                    // current track.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    // Resave the loaded playlist.
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No saved playlist; expand it again.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without resaving, since refreshPlaylist
                // already asked the manager to save after expanding.
                boolean keepPlaying = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        keepPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                } else {
                    keepPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast19467_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app453820.Podcast19467.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status
                    = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra carries an enum name; only ERROR_EXPANDING is acted on, by
                    // stopping the spinner.
                    PlaylistStatus statusValue
                        = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Our cache handling routines
    //

    /**
     * Brings the cache states of the playlist's items in line with the files on storage
     * and with the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean syncNeeded = false;
            // Read once, so a later change to the fields on the main thread is not seen here.
            final AudioCacheService audioCacheService = Podcast19467.this.audioCacheService;
            final AudioService audioService = Podcast19467.this.audioService;
            final Playlist playlist = Podcast19467.this.playlist;
            if ((playlist != null) && (audioCacheService != null)) {
                // Both storage checks are read once per run and used for every track.
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem
                        = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each track, so a cancelled task stops at the
                    // next item.
                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(audioItem);
                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // An entry marked downloaded whose file is gone, or whose storage is
                            // unavailable, loses its keep flag.
                            if (cacheItem.downloaded) {
                                // Clear the flag when the kept file is gone.
                                if (!(cacheEnabled && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setKeepFile(uri, false);
                                    syncNeeded = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cacheEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                                syncNeeded = true;
                            }

                            CacheItem.CacheStatus state = cacheItem.status;
                            // With auto-download allowed, a QUEUED finite item is sent to the
                            // downloader again.
                            if (autoDownload && (state == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isDownloadable() && !item.isLiveStream()) {
                                    // Enqueue the request to download the file.
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (((state == CacheItem.CacheStatus.PLAYING)
                                || (state == CacheItem.CacheStatus.STREAMING))
                                && (!playing || !isCurrentTrack)) {
                                // Only the current track can be playing.
                                audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                syncNeeded = true;
                            }
                        }

                        // Mirror the playback state of the current track.
                        if (playing && isCurrentTrack) {
                            // The current track copies the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; in any other state it is left as is.
                            CacheItem.CacheStatus state;
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setState(uri, state);
                            syncNeeded = true;
                        }
                    }
                } else {
                    // Without the audio service only file reconciliation runs; playback states are
                    // left alone.
                    int trackCount = playlist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A downloaded entry whose file is still there needs no change;
                            // otherwise its keep flag is cleared.
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setKeepFile(uri, false);
                            } else {
                                // Entries not in the DOWNLOADED state are skipped; DOWNLOADED ones
                                // are kept or reset to NONE depending on whether the file exists.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            syncNeeded = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cs = audioCacheService;
            }
            // The result tells onPostExecute whether any entry changed.
            return syncNeeded ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * An empty override, so a cancelled task never touches the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
