/*
 * Lists podcast episodes and drives their playback, downloads and system-sound settings through
 * two bound services (audio and audio cache) and a playlist manager service. onStart binds both
 * services and registers four local broadcast receivers. onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds both services and unregisters those receivers. The playlist
 * is either built directly from resource arrays in onCreate or, when expandable, loaded or
 * expanded by the playlist manager; its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the
 * list in, hand it to the audio service and refresh the adapter. After each service connection and
 * each cache LOADED broadcast, a CacheSyncTask reconciles every episode's cache state with the
 * files on storage and with what the audio service is playing.
 */
package com.mivorio.dev430593.app453820;

import android.Manifest;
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
 * Implements the adapter's click and context-menu listener interfaces, so the activity itself can
 * be passed to PlaylistAdapter in refreshEpisodeList and receive onEpisodeClick and
 * onCreateItemContextMenu calls for each row.
 */
public class Podcast18230 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {


    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here, and it passes the literal "material".
     */
    private static MivorioActivity.ParentChecker toolbarHelper = new MivorioActivity.ParentChecker();
    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu. Because it is
     * static, its value is shared by every instance of this activity rather than kept per screen.
     */
    private static boolean offlineCacheEnabled;
    protected RecyclerView episodeList;
    protected LinearLayoutManager episodeLayoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart. The service calls in this class still
     * write the literal player type 2 rather than this value.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * When true, the next service connection or refreshEpisodeList call plays track 0, but only if
     * no autoPlayTrack is pending. It is then cleared so the start happens once; onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed. It is set when
     * the playlist is expandable and survives recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh progress view should be expanded once the menu item exists.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays it after inflating the menu.
     */
    private boolean progressWhenReady;
    /**
     * Only non-null while needRefreshAction is true; otherwise onCreateOptionsMenu removes the
     * item and clears this reference, so show and hide become no-ops.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays describe a list the playlist manager must expand. It
     * enables loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Activity state for dialogs
    String trackInfoTitle;      // Title to display in track info dialog
    String trackInfoAlbum;      // Album to display in track info dialog
    String trackInfoArtist;      // Artist to display in track info dialog
    String trackInfoYear;      // Year to display in track info dialog
    String trackInfoShoutcast;  // Shoutcast info to display
    /**
     * True while the track info dialog (id 2) is meant to be shown. Its OK button and its cancel
     * listener clear it, and it is saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    String trackInfoDescription;// Description to display in track info dialog
    int trackInfoScrollY;       // y-position of text in scrollview
    /**
     * The item whose info request is in flight. It is saved as a parcelable, and in onCreate a
     * non-null value marks the activity as restored, which changes the maximum age passed to
     * loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * isNewHtml compares a live stream's address with this value; when they are equal,
     * onPrepareDialog skips the stream info request. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog. onSaveInstanceState also
     * reads the scroll offset from it while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The running metadata or stream info task. Canceling the progress dialog cancels it, and so
     * does onDestroy. Each result path clears it, so a non-null value means a request is still
     * pending.
     */
    TrackInfoTask activeTask;

    /**
     * Passed to AppUtils.getAppName when a share action has no track text to fall back on.
     */
    int selectedTrackIndex = -1;
    /**
     * Together with pendingTrackIndex, this carries a set-as-sound request across the
     * write-settings screen and the storage permission prompt. -1 means nothing is pending, and
     * every deny, cancel or completion path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text put on the track title line. It is kept so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop set it to null, so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Every position update checks this for null, so progress is drawn only while a seek bar
     * reference is held; onStop drops the reference.
     */
    private SeekBar seekBar;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, restarts cache syncing and starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service instance is read from its
            // serviceReference rather than called through the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            Playlist servicePlaylist;
            AudioService service = audioService;
            // Playlist reconciliation and autoplay run only when both the playlist and the service
            // are present. The options menu is invalidated either way.
            if (playlist != null && service != null) {
                servicePlaylist = service.getPlaylist();
                // A service with no list or an empty list takes this activity's list and is set to
                // autoplay. A service already holding the same list keeps its own instance, and
                // the activity and adapter adopt that object so all three share it. A service
                // holding a different list is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.playerType = 2;
                    service.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.playerType = 2;
                    service.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The previous sync task, if any, is cancelled before a new one starts, so at most
                // one CacheSyncTask started by this activity is running at a time.
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                CacheSyncTask task = cacheTask;
                if (task != null) task.execute();
                // A track index from the launching intent takes priority over refreshPending. Both
                // are cleared after use, so a reconnect does not restart playback; for example,
                // AutoPlayTrack 4 plays index 4 once and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track item now
            // that the service's playlist can be compared.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };

    /**
     * Start playing a specific track through the audio service
     * @param index the index of the track to play
     */
    private void playTrack(int index) {
        // The playlist index is moved before the adapter lookup, so the current index changes even
        // when the adapter or service is missing and nothing gets played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        // Playback starts only with both an item and a service. The service gets this playlist,
        // player type 2 and autoplay before the play intent is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
            // A saved playback position from the cache is passed as SEEK_TO so playback resumes
            // where it stopped. A saved 0 is still sent; only a negative value, such as no saved
            // position, is left out.
            if (audioCache != null) {
                int position = audioCache.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText call look it up again.
            trackTitleView = null;
            // Binding here covers a play request that arrives before the connection exists.
            // audioServiceStarting stops onStart from binding a second time while this bind is
            // pending.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;


    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCache;
    /**
     * Connection to AudioCacheService. On connect it loads the cache files, gives the adapter the
     * cache and re-syncs; on disconnect it detaches the cache from the adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is made current before this activity's own cache file is
            // merged in. onStart repeats the same two calls when the cache is already bound.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast18230_cache.dat");
            // If the audio service is already playing this activity's list, autoplay is switched
            // back on now that cached positions and files are available.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter needs the cache to draw each row's download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCache);
            }
            // Cache states are reconciled again because the cache contents have just been loaded.
            if (cacheTask != null) cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            CacheSyncTask task = cacheTask;
            if (task != null) {
                task.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag and infoTask, then detaches the cache from the adapter so rows
            // stop reading from a disconnected service.
            audioCacheBound = false;
            infoTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            // The cast selects the AudioCacheApi overload of setCacheService for the null
            // argument, so the adapter stops using the unbound cache.
            if (adapter != null) adapter.setCacheService(null);
        }
    };
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private AudioCacheApi infoTask;

    /**
     * Written by onToolbarSwatchReady with the status bar color; the value -1 leaves it unchanged.
     */
    private int toolbarSwatch;
    /**
     * These flags all start false. The first three gate the ringtone, notification and alarm
     * groups (1, 2, 3) in onContextItemSelected; canShareTrack gates the share entry and its
     * handler, and showShareAction controls the toolbar share button.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = false;
    private boolean showShareAction = false;

    /**
     * Phase flag for titleBlinker: each run shows or hides the time view according to this value
     * and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Draws the service's position on the seek bar and time view. It reposts itself every 1000 ms
     * only while the service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService service = audioService;
            int position;
            if (service != null && seekBar != null) {
                position = service.getPosition();
                // A position of -1 means the service has none. The seek bar still receives -1 and
                // the time text shows "0:00" instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. Distinct reqCode values keep separate
     * PendingIntents apart even when their intents otherwise match, which is why callers pass
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int reqCode) {
        return PendingIntent.getService(context, reqCode,
                createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Alternates the current-time view between visible and invisible. blinkVisible starts false,
     * so the first run hides the view, the second shows it, and so on.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * One Toast is reused for shuffle and repeat messages, so quick repeated taps replace the text
     * instead of queuing several toasts.
     */
    private Toast toast;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once either by the
     * service connection or by refreshEpisodeList.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist object is passed through the manager's static setCurrentPlaylist, not through
     * the intent, which carries only the file name. It is therefore set before the save service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.action.SAVE",
                null, this, Podcast18230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast18230_playlist.json");
        Podcast18230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds a lowercase event name; for the literal here it yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the same JSON file. The builder repeats onCreate's path, source, shuffle, repeat and
     * item class but adds no tracks itself.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast18230_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast18230/podcast_playlist_24";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast18230_Episode";
        // This local playlist shadows the field. The field is replaced only when the
        // PLAYLIST_EXPANDED broadcast delivers the manager's result.
        Playlist playlist = builder.build();
        Podcast18230_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast18230_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast18230_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast18230_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast18230_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast18230_playlist.json");
        // Because SAVE_AFTER_EXPANDING is true, the manager saves the file itself, which is why
        // the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays up until the PLAYLIST_EXPANDED broadcast, or an ERROR
        // broadcast with status ERROR_EXPANDING, calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Collapses the refresh action view and clears progressWhenReady, so a later menu rebuild does
     * not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is bound and its playlist is the same list as this activity's.
     * Playback broadcasts and the prev/next buttons depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Static and free of any bound-service state, so it can build a play intent for an item whose
     * download finishes later.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String tag) {
        // Builds the play intent for the audio service without needing a bound service, as
        // download-and-play does. PLAYER_TYPE is 2, the same value written to playerType
        // elsewhere.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist is given; the manager prefix is always
        // added.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18230_PlaylistManager.getActionPrefix());
        // The title extra is left out for null or empty tags.
        if (tag != null && !tag.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", tag);
        }
        // The load PendingIntent gets a fresh request code from RequestCodes.next(), so it does
        // not collide with one created by an earlier call.
        Intent loadIntent = Podcast18230_PlaylistManager.createLoadIntent(context,
                "Podcast18230_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Handles cache broadcasts. It redraws rows on status changes and reloads, re-syncs after a
     * cache file loads, and reports deletions and errors in toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change may affect any row, so the whole adapter is refreshed.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        currentPlaylist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null && currentPlaylist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast18230.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast18230_cache.dat"))) {
                    if (cacheTask != null) cacheTask.cancel(true);
                    cacheTask = new CacheSyncTask();
                    CacheSyncTask task = cacheTask;
                    if (task != null) {
                        task.execute();
                    }
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are shown only when the message extra is present and non-empty.
                String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast18230.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, limited by maxAgeMsecs. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.action.LOAD",
                null, this, Podcast18230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast18230_playlist.json");
        // The age limit is passed in milliseconds. onCreate passes 0 while restoring track info
        // state and one day (86,400,000 ms) otherwise; onRestart passes one day.
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * When a stream info request is done, show the results in the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The request state is cleared right away on the calling thread, so a cancel arriving
        // before the posted Runnable runs finds no task to cancel.
        activeTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // The dialog work is posted to the main-thread handler, since this method can be
            // called from a stream info task's callback.
            mainHandler.post(new Runnable(){
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never appear together.
                    removeDialog(3);
                    // info != StreamInfo.empty() is a reference comparison with that returned
                    // object, so only that exact object, or null, selects the plain-title branch.
                    if (info != null && info != StreamInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        // A non-empty song title is appended after two line separators; for
                        // example, "Episode 5" and "Song" become "Episode 5\n\nSong" where the
                        // separator is "\n".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The stream details are gathered into trackInfoShoutcast in this order:
                        // online or offline status, current and unique listeners, peak, maximum,
                        // then bitrate, one per line. Any non-zero status reads as online.
                        int statusId;
                        // Any non-zero status value counts as online.
                        if (info.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        sb.append(getString(statusId));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(cr);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those rows. The description always comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id, while back
     * or outside-touch dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancellistener).create().show();
    }

    /**
     * Returns false for null. Otherwise it returns true unless the address equals lastBadHtml; for
     * example, with lastBadHtml null every non-null address counts as new.
     */
    private boolean isNewHtml(String bad7Html) {
        return bad7Html != null && !bad7Html.equals(lastBadHtml);
    }

    /**
     * Sets the status line of the player
     * @param text the new status text
     */
    private void setStatusText(String text) {
        // The text is stored before the view lookup, so it is still saved and restored when the
        // title view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the user to allow this app to modify system settings, which is needed
     * before a track can be set as a sound.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // The request is recorded before the dialog is shown, because onActivityResult resumes it
        // only if both pending values are still set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult checks for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Changes only the activity's playlist, not the service's copy. A null or empty message
     * changes the mode without showing a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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

    /**
     * Sets the mode on the service and on the playlist, and persists it under REPEAT_MODE as the
     * enum name, such as "ONE_TRACK". commit writes synchronously before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Also save the repeat mode in preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefedit = prefs.edit();
            if (prefedit != null) {
                prefedit.putString("REPEAT_MODE", mode.name());
                prefedit.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Returns true only when the cache is bound, the key is non-empty and the file path the cache
     * reports for it exists. CacheSyncTask calls it on a worker thread, passing a CacheItem's
     * fileName.
     */
    private boolean isCacheFileReady(String uri) {
        boolean result = false;
        AudioCacheService cache = audioCache;
        if (cache != null && uri != null && uri.length() > 0) {
            File file = new File(cache.getFilePath(uri));
            if (file != null) {
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * Format a playback position for display
     */
    private static String formatTime(int msecs) {
        // Delegates to TimeFormatter; the progress updater and the position broadcast both format
        // seek positions here.
        return TimeFormatter.formatTime(msecs);
    }

    /**
     * Set the currentTimeView text, calling findViewById as needed
     */
    private void setCurrentTimeText(String text) {
        // Looks the view up only when no reference is cached, then sets the text if the view
        // exists.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the bound service and carries over the track that is playing and its
     * playback state. If the service holds no playlist, the new list is simply set. If the service
     * holds the very list this activity holds (isEqualTo), the index is left alone and only the state
     * is copied. If the service is playing a list that does not match newPlaylist, nothing is
     * handed over and the service keeps its own list.
     */
    private void setPlaylistFor(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Determine the new index
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // If the service's own index is -1 or no longer points at the item the service
                    // is playing, the index is recomputed in newPlaylist, first by item and then
                    // by address. For example, a playing item that moved from index 3 to 5 in the
                    // new list gives 5.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem itemPlaying = audioService.getCurrentItem();
                        if (itemPlaying != null) {
                            newIndex = newPlaylist.indexOf(itemPlaying);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(itemPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when the playing item is absent
                    // from the new list, leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The state is copied in both the isEqualTo case and the matching case, so the
                // adapter shows the same playing or paused marks after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no playlist and when the lists matched. With no
            // service playlist, the playback state is not copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Start the SetRingtoneService which will attempt to set the selected item as a system sound
     */
    private void setAsSound(int index, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type and nothing starts.
        if (canPlayFromStorage()) {
            Playlist currentPlaylist = playlist;
            AudioItem item;
            if (currentPlaylist != null) {
                item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // Live streams are refused with a message naming the sound type, since no file
                    // exists to hand over.
                    if (item.type.isLiveStream()) {
                        String typeName = soundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 (ringtone) is refused on a device whose phone type is NONE.
                        // Notification and alarm sounds are still allowed there.
                        if ((!hasPhoneHardware()) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // sound type. Its outcome comes back as a RINGTONE_SET or ERROR
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return true if the external storage area is mounted (ie read/write)
     */
    private static boolean canPlayFromStorage() {
        // True only for MEDIA_MOUNTED; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Return the name of a sound type
     * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private String soundTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws. Alarm requests therefore have to be mapped from request
                // code 3 to type 4 before they reach setAsSound.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(messageId);
    }

    /**
     * Reconciles cache entries with the files on storage and with the service's playback on a
     * worker thread. It returns Boolean true when any entry changed, so the adapter is redrawn
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            // The fields are copied once into locals, so the loop works on one consistent cache,
            // playlist and service even if the activity replaces or clears them mid-run.
            final AudioCacheService audioCache = Podcast18230.this.audioCache;
            final Playlist playlist = Podcast18230.this.playlist;
            final AudioService audioService = Podcast18230.this.audioService;
            if (playlist != null && audioCache != null) {

                // allow_caching decides whether existing cached files count as valid;
                // allow_downloading decides whether queued downloads are started.
                boolean allow_caching = StorageUtils.isExternalStorageAvailable();
                boolean allow_downloading = StorageUtils.isDownloadAllowed();
                int size;
                if (audioService != null) {
                    // For another list, itemPlaying is AudioItem.empty(), so no item in this list
                    // is treated as the current track.
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem itemPlaying =
                            isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so onStop or a newer sync
                        // stops the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(itemPlaying);
                            if (audioCache.isInCache(uri)) {
                                CacheItem cacheItem = audioCache.getCacheItem(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, loses its keep flag.
                                if (cacheItem.downloaded) {
                                    boolean isOk = allow_caching && isCacheFileReady(cacheItem.fileName);
                                    if (!isOk) {
                                        audioCache.setKeepFile(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isOk = allow_caching && isCacheFileReady(cacheItem.fileName);
                                    if (isOk) {
                                        audioCache.setKeepFile(uri, true);
                                    } else {
                                        audioCache.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for downloadable items that are not live streams.
                                if (allow_downloading && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                            (!isCurrentList || !isCurrentTrack)) {
                                    audioCache.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (isCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCache.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.isInCache(uri)) {
                                CacheItem cacheItem = audioCache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isOk = allow_caching && isCacheFileReady(cacheItem.fileName);
                                    if (!isOk) {
                                        audioCache.setKeepFile(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isOk = allow_caching && isCacheFileReady(cacheItem.fileName);
                                    if (isOk) {
                                        audioCache.setKeepFile(uri, true);
                                    } else {
                                        audioCache.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and reported a change; a
            // cancelled run leaves the list as drawn.
            Boolean dbChanged = (Boolean)result;
            if (!isCancelled() && dbChanged && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes redraw the list, position
     * changes update the seek bar, and errors go to the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this activity's playlist, so
            // broadcasts about another list do not touch this screen.
            if (!isPlayingPlaylist()) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                // A state change can move the playing mark between rows, so the whole adapter is
                // redrawn.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are drawn only while a seek bar reference is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // A service error replaces the status line text; a missing message leaves the line
                // unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first visible row saved by saveScrollPosition from this activity's own
     * preferences, defaulting to 0 (the top).
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int list_index = preferences.getInt("listIndex", 0);
            if (episodeLayoutManager != null) {
                episodeLayoutManager.scrollToPosition(list_index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0. It also stores the
     * playlist's playback state name and current index; nothing is written without a layout
     * manager.
     */
    private void saveScrollPosition() {
        int list_index;
        if (episodeLayoutManager != null) {
            list_index = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == RecyclerView.NO_POSITION) {
                list_index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_index);

                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 (M) apps can write system settings without asking, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes phone hardware when no TelephonyManager is returned; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it sets progressWhenReady
     * so onCreateOptionsMenu shows the progress once the item is inflated.
     */
    private void showRefreshAction() {
        boolean active;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            active = false;
        } else {
            active = true;
        }
        progressWhenReady = active;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        // -1 means no status bar color was supplied, so the previous swatch is kept.
        if (statusBarColor != -1) {
            toolbarSwatch = statusBarColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
        // allowed, the pending request continues to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    openEpisodeAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restored = false;
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18230_activity_title);

        // Bind an episode list and layout manager to the recycler view
        episodeList = (RecyclerView)findViewById(R.id.recycler);
        // Each row has a fixed size, and the linear layout manager is kept in a field for saving
        // and restoring the scroll position.
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

        // Restores the dialog and status state written by onSaveInstanceState. The keys must stay
        // identical on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a track info request was in flight when the activity
            // was torn down.
            restored = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation or other recreation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is not already loading, an expandable list is requested from the saved
        // file; a plain list is built directly from the four resource arrays and shown at once.
        if (!Podcast18230_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast18230_track_types,
                            R.array.Podcast18230_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track info dialog or request is being restored, the load is given an age
                // limit of 0 instead of one day.
                boolean skipLoading = showingTrackInfo || restored;
                // The load asks for 0 when a track info dialog or request is being restored, and
                // for one day otherwise.
                loadPlaylist(skipLoading ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The directly built playlist uses the same path, source, shuffle, repeat and item
                // class as expandPlaylist, but its tracks come from the arrays through addTracks.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast18230/podcast_playlist_24";
                builder = builder.addTracks(this, R.array.Podcast18230_track_files,
                        R.array.Podcast18230_track_titles,
                        R.array.Podcast18230_track_descriptions,
                        R.array.Podcast18230_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast18230_Episode";
                playlist = builder.build();
                refreshEpisodeList();
            }
        } else {

            // While the manager is busy, only a fresh start recomputes whether the list is
            // expandable, and an expansion already under way puts the refresh progress back.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast18230_track_types,
                                R.array.Podcast18230_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast18230_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first use with the playlist, the cache (which may still be null) and
     * the row layout. Later calls swap in the current playlist and a bound cache.
     */
    private void refreshEpisodeList() {
        if (episodeList == null) return;
        if (episodeList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCache, R.layout.podcast_list_row_podcast18230);
            episodeList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheService(audioCache);
                }
            }
        }
        // The saved scroll position is applied after every refresh, so a reloaded list opens where
        // the user left it.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean run = false;
            if (autoPlayTrack >= 0) {
                // Pending playback starts only while the service is stopped, or paused on another
                // list, so a running or paused track of this list is not interrupted.
                // autoPlayTrack is cleared in every case, and refreshPending is cleared on both
                // branches.
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only while the service is stopped, or is paused on a different
                // list. The pending value is still cleared, so a playing service is never
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                run = true;
            } else if (refreshPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                run = true;
            }
            if (run) {
                refreshPending = false;
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before a track can be set as a sound. Without it, the request
     * is parked in the pending fields and resumes in onRequestPermissionsResult.
     */
    private void openEpisodeAsSound(int requestCode, int index) {
        // Save requested operation
        pendingRequestCode = requestCode;
        // Storing the request first lets both the rationale dialog and onRequestPermissionsResult
        // find which sound and track were asked for.
        pendingTrackIndex = index;
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Permission not granted: explain why it is needed if appropriate, then ask for it
            boolean toShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the platform says a rationale should be shown, a dialog explains it first, and
            // OK asks for the permission using pendingRequestCode as the request code.
            if (toShow) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast18230.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            } else {
                // With no rationale needed, the permission is requested directly using the
                // caller's request code, which must be 1, 2 or 3 for onRequestPermissionsResult to
                // act on it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission currently granted so do the requested operation
            int type = -1;
            // Maps request codes to sound types: 1 to ringtone (1), 2 to notification (2), 3 to
            // alarm (4). For example, an alarm request with code 3 calls setAsSound with type 4;
            // any other code sets nothing.
            switch(requestCode) {
                case 1:
                    type = 1;
                    setAsSound(index, type);
                    break;
                case 2:
                    type = 2;
                    setAsSound(index, type);
                    break;
                case 3:
                    type = 4;
                    setAsSound(index, type);
                    break;
            }
            // Clear saved requested operation
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onEpisodeClick(int index) {
        // A negative index, such as a row without a position, opens nothing.
        if (index < 0) {
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen rather than stacking another.
        // The playlist is handed over through the manager's static setter, and the screen opens
        // after the interstitial through IntentLauncher.
        Intent intent = new Intent(this, Podcast18230_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast18230_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Adds the context menu entries that apply to the track at the given index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added with the action as group id and the track index as item id;
        // onContextItemSelected decodes them the same way. An invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Track info (group 6) is offered for every valid track; every entry after it except
            // share needs a bound cache.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            if (audioCache != null) {
                // This branch covers remote, downloadable tracks that are not yet downloaded;
                // local, non-downloadable and downloaded tracks take the else branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() &&
                        !audioCache.isDownloaded(item.uri)) {
                    if (offlineCacheEnabled) {
                        boolean canDownload = false;
                        if (audioCache != null) {
                            CacheItem.CacheStatus status = audioCache.getState(item.uri);
                            // Downloading is offered only when the cache is not already queued,
                            // downloading, downloaded or playing the track; for example, a STOPPED
                            // track qualifies.
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        // Download-and-play is also withheld while the track is streaming, but
                        // plain download is still offered then.
                        if (canDownload) {
                            // A track that is not streaming can be downloaded & played
                            if (audioCache.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    boolean isDownloading = audioCache != null
                            && audioCache.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean isStreamable = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getState(item.uri);
                        // Streaming (group 14) is offered unless the track is already streaming,
                        // downloading, downloaded or playing.
                        isStreamable = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (isStreamable) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop depend on the live service. Pause needs the service playing
                    // this list's current track; stop also accepts paused. Rewind needs a position
                    // above 0, or a saved cache position when the track is not current.
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    // This branch reads the playlist's stored playbackState rather than querying
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this track is current in the service's list and its
                    // state is Playing.
                    if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    // For the current track, pause is offered while Playing or Preparing, stop
                    // whenever not Stopped, and rewind when the service position is above 0.
                    if (isPlaying) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Show rewind option if the track has a saved position
                        if (audioCache.getProgress(item.uri) > 0) {
                            // A non-current track offers rewind only when the cache holds a saved
                            // position above 0.
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete (group 19) is offered only for tracks that are already downloaded.
                    if (item != null && audioCache.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added outside the cache check, so it depends only on canShareTrack.
            if (canShareTrack) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu selection. The menu group identifies the action,
     * the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // result starts true; only an item id of -1 or an unknown group is handed to the
        // superclass.
        boolean result = true;
        int menuItemIndex = item.getItemId();
        int requestCode = 0;
        String shareText;
        // Item id -1 cannot be a track index, so such items go to the superclass.
        if (menuItemIndex == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // Take action depending on menu group item
            Playlist currentPlaylist = playlist;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog(3) then
                // starts the matching info task.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 go through the write-settings check first. When it fails,
                // requestWriteSettings parks the request until the settings screen returns.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            openEpisodeAsSound(1, menuItemIndex);
                        } else {
                            requestWriteSettings(1, menuItemIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            openEpisodeAsSound(2, menuItemIndex);
                        } else {
                            requestWriteSettings(2, menuItemIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            openEpisodeAsSound(3, menuItemIndex);
                        } else {
                            requestWriteSettings(3, menuItemIndex);
                        }
                    }
                    break;
                // Shares the item's description as plain text; when the description is empty, the
                // text is the listening_to string built with the app name.
                case 4:
                    if (canShareTrack) {
                        AudioItem itemPlaying = null;
                        shareText = "";
                        if (currentPlaylist != null) {
                            itemPlaying = currentPlaylist.getItem(menuItemIndex);
                            if (itemPlaying != null) {
                                shareText = describeItem(itemPlaying);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, selectedTrackIndex));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Groups 14 (stream) and 15 (play) both go through playTrack, which resumes at any
                // saved position.
                case 14:
                case 15:
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18230");
                    break;
                // Builds a play PendingIntent with a fresh request code and gives it to the
                // download, so the track starts once the file is in the cache. Without a bound
                // cache, the same request goes to AudioCacheService as a DOWNLOAD intent with
                // AUTOPLAY set.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            requestCode = RequestCodes.next();
                            PendingIntent cacheAndPlay =
                                    createPlayPendingIntent(this, currentPlaylist, menuItemIndex,
                                            selectedItem.title, requestCode);
                            if (cacheAndPlay != null) {
                                if (audioCache != null) {
                                    audioCache.startDownload(selectedItem.uri, false, true,
                                        cacheAndPlay);
                                } else {
                                    // Run intent to add this to the audio cache
                                    Intent cacheIntent =
                                            new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                                            cacheAndPlay);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast18230");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: the bound cache is called directly, otherwise a DOWNLOAD intent
                // with AUTOPLAY false is sent. Live streams and non-downloadable items are
                // skipped.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(selectedItem.uri, false);
                            } else {
                                // Run intent to add this to the audio cache
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache; without one the selection does nothing.
                case 13:
                    if (currentPlaylist != null && audioCache != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            audioCache.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Pause and stop are sent only when the chosen row is the current track of the
                // list the service is playing, so a menu left open after a track change cannot
                // stop a different track.
                case 16:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrent(menuItemIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrent(menuItemIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind seeks the service to 0 for the current track and also clears its saved
                // progress. For any other track only the saved progress is reset, which needs a
                // bound cache. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(menuItemIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(currentPlaylist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(currentPlaylist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache, or by sending a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Builds the text used to share a track.
     */
    private String describeItem(AudioItem item) {
        // The result is always wrapped in listening_to, even when message stays empty because the
        // item or its address is missing.
        String message = "";
        if (item != null) {
            String title = item.title;
            // With a title, the text is "title (artist, album, date) address", and absent parts
            // are skipped along with their commas; for example, title T, artist A, no album, no
            // year gives "T (A) " followed by the address.
            if (title != null && title.length() > 0) {
                message = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    Date date;
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown in abbreviated
                            // date form; the same formatting is repeated in all three year
                            // branches.
                            date = DateParser.parse(year);
                            message += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            message += album;
                            if (hasYear) {
                                date = DateParser.parse(year);
                                message += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            date = DateParser.parse(year);
                            message += DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    message += ")";
                }
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            } else {
                // Without a title, only the address is used, and only if it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the playlist's current index, or 0 with no playlist, with player type 2,
            // after handing the playlist to the service. Nothing happens until the service is
            // bound.
            if (viewId == R.id.play) {
                AudioService service = audioService;
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 2;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18230");
                }
            } else if (viewId == R.id.pause) {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else  if (viewId == R.id.stop) {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it is playing this list; otherwise
                // they move this playlist's current index and redraw without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so with
                // no playlist the service's mode decides.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from OFF
                // when there is no playlist.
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
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // With a current track in the service's list, the break leaves intent set, so the
            // episode screen is opened below the switch. Otherwise the code falls through to the
            // no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null ) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentList && index != -1) {
                        intent = new Intent(this, Podcast18230_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast18230_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share: {
                String shareText = "";
                AudioService service = audioService;
                // While the service is active, the share text is its now-playing text (unless it
                // equals no_track) followed by the playing item's address. Otherwise the
                // playlist's current item is described.
                if (service != null && service.isActive()) {
                    String text = service.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem itemPlaying = service.getCurrentItem();
                    if (itemPlaying != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += itemPlaying.uri;
                    }
                } else {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem itemPlaying = currentPlaylist.getCurrentItem();
                        shareText = describeItem(itemPlaying);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, selectedTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
                result = true;
                break;
            // Menu shuffle changes pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(item.getItemId() == R.id.shuffle_mode_on
                            ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                // The three repeat items map to ALL_TRACKS, OFF and ONE_TRACK, and are applied
                // without a toast.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = null;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }
                    if (repeatMode != null) {
                        setRepeatMode(repeatMode, null);
                    }
                    result = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The scroll position is saved before the list is rebuilt, so refreshEpisodeList can
            // restore it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18230");
                result = true;
                break;
            default:
                break;
        }
        // Any case that left an intent set starts it here and counts as handled.
        if (intent != null) {
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the go-to-current-track item with the same test its handler uses: the service
        // plays this list and the current index is not -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = isCurrentList && index != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Find out if requested permission was allowed
        switch (requestCode) {
            // Codes 1 to 3 are the set-as-sound requests and map to types 1, 2 and 4 for the
            // parked track. The pending request is cleared afterwards whatever the code or
            // outcome.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed from the manager's status.
        // EXPANDED triggers a new expansion and skips loading; SAVED reloads with a one-day limit.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast18230_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while an info request is outstanding; its absence on
        // restore tells onCreate that nothing was in flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is showing and its view
        // exists; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player mode is re-read from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind the audio service
        if (!audioServiceBound && !audioServiceStarting) {
            // Binds with the START action and player type 2; audioServiceStarting prevents another
            // bind until onStop resets it.
            audioServiceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service so we can manage offline files
        if (!audioCacheBound && !audioCacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. An already bound cache only reloads its two files.
            audioCacheStarted = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast18230_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all four, so every start registers them exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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
        // Register for playback broadcasts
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
        // Register for RingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded lists replace the current one, a
     * failed load triggers expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap, so it reflects whether the service held no list or the
                // old list, in which case the service is given the new list too.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded or expanded list starts with repeat OFF and keeps the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast18230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFor(playlist);
                    refreshEpisodeList();
                    // A loaded list is saved straight back; the expanded branch skips this because
                    // the manager already saves after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no usable saved list exists, such as one older than the age limit, the list
                // is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast18230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFor(playlist);
                    refreshEpisodeList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast18230.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; of the valid values, only ERROR_EXPANDING triggers
                    // an action.
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Podcast18230_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling the sync first stops it from reading the cache and service after they are
        // unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        // The adapter drops the cache before the cache service is unbound and the field is
        // cleared.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // The cache is saved while the field still points at the bound service; it is set to null
        // a few lines later.
        AudioCacheService.saveCacheIfChanged(this, audioCache);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, and the refresh progress is hidden, so the next start looks
        // them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18230_activity_title);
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the literal "material".
        return toolbarHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate into the same content ad layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it survives leaving the screen even
        // without a stop.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The platform calls this each time a managed dialog is shown, so dialog 2 is refilled
        // from the trackInfo fields, and showing dialog 3 starts a new info request.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView control;
                    View header;
                    View line;
                    TextView textview;
                    View hdr;
                    View albumLine;
                    TextView albumText;

                    // We have our own custom view, prepared in onCreateDialog

                    // Update the track info title
                    control = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text.
                    if (control != null) {
                        String desc = trackInfoTitle;
                        if (desc == null || desc.length() == 0) {
                            desc = getString(R.string.track_has_no_title);
                        }
                        control.setText(desc);
                    }

                    // Artist, album, year, stream details and description each have a heading, a
                    // rule line and a text view. A section is visible with its text when its value
                    // is non-empty and GONE otherwise.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View headerYear = trackInfoView.findViewById(R.id.year_heading);
                    View yearline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearval = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerYear != null) {
                            headerYear.setVisibility(View.VISIBLE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.VISIBLE);
                        }
                        if (yearval != null) {
                            yearval.setText(trackInfoYear);
                            yearval.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerYear != null) {
                            headerYear.setVisibility(View.GONE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.GONE);
                        }
                        if (yearval != null) {
                            yearval.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast stream details
                    View headerShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastval = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerShoutcast != null) {
                            headerShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastval != null) {
                            shoutcastval.setText(trackInfoShoutcast);
                            shoutcastval.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerShoutcast != null) {
                            headerShoutcast.setVisibility(View.GONE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.GONE);
                        }
                        if (shoutcastval != null) {
                            shoutcastval.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line  = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted Runnable, after the
                            // text has been laid out; scrolling earlier would have no content
                            // height to scroll into.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view is ready
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Dialog 3 fetches info for pendingItem: stream details for live streams, embedded
                // metadata for assets, and remote metadata for everything else.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {

                    if (requestedItem.type.isLiveStream()) {
                        // A live stream whose address was not marked bad starts a StreamInfoTask,
                        // whose listener delivers the result to showTrackInfo.
                        if (isNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Podcast18230DownloadListener(this, requestedItem));
                            activeTask = streamTask;
                            streamTask.execute(new String[] {requestedItem.uri});
                            return;
                        }
                        // The same stream address failed before: show the track without stream details
                        showTrackInfo(requestedItem, StreamInfo.empty());
                        // A stream matching lastBadHtml goes straight to showTrackInfo with an
                        // empty result, so the dialog shows without stream details.
                        return;
                    }
                    pendingItem = requestedItem;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves all four values null; the title then falls back
                            // to the item's own title, and the other sections are hidden as empty.
                            final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                                    album = info != null ? info.album : null, year = info != null ? info.year : null;
                            activeTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                // The callback may run off the main thread, so the dialog switch
                                // from 3 to 2 is posted to the main-thread handler.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : requestedItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        activeTask = assetTask;
                        try {
                            String assetUri = requestedItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are the playlist folder plus "/" plus the item address;
                            // for example, folder f and address a.mp3 give "f/a.mp3". An empty or
                            // missing folder uses the address alone.
                            String path = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + assetUri : assetUri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoArtist = requestedItem.artist;
                                        trackInfoAlbum = requestedItem.album;
                                        trackInfoYear = requestedItem.date;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                    activeTask = remoteTask;
                    remoteTask.execute(new String[] {requestedItem.uri});
                    return;
                }
                // With no pending item, the progress dialog is simply removed on the main thread.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the request,
                // but only when a task is active.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon only when showShareAction is
        // set; otherwise it is removed.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable lists, and a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending track info request
        if (activeTask != null) {
            // Cancels any info request still running and drops the service reference before the
            // activity is destroyed.
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Receive responses from SetRingtoneService on whether the track was set as a sound or not.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
