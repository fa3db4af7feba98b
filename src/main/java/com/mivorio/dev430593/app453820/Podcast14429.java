/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from the Podcast14429_PlaylistManager
 * service, whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it, saves the
 * cache and, for expandable playlists, saves the playlist. CacheSyncTask checks cache entries
 * against files on disk in the background whenever a service connects or a cache file loads.
 * Context menu items carry the track position as item id and the action as group id; ringtone
 * actions go through a write-settings step and a storage permission step, parking the pending
 * request in fields between callbacks.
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

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu callback, so the adapter and buttons route their events into this one activity.
 */
public class Podcast14429 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate looks it up through AppUtils; it is later used to fill the app name
     * into share text when no track text is available.
     */
    int podcastId = -1;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none; whichever of the audio service connection or refreshList reaches it first
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reloaded from the PodcastPreferences default play mode in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Each run flips the elapsed-time view between visible and invisible. blinkVisible starts
     * false, so the first run hides the view and sets the flag true, the next run shows it, and so
     * on; nothing happens until the view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private AudioService audioService;
    /**
     * The bound and binding flags together keep onStart from binding twice: binding is set when
     * bindService is issued, bound when the connection arrives, and onStop clears both after
     * unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The same bound/binding pair for the cache service; the binding flag stays set after the
     * connection arrives and is cleared only in onStop.
     */
    private boolean audioCacheServiceBoundFlag;
    private boolean audioCacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheSyncTask is kept here; every place that starts a new one cancels the
     * previous one first, and onStop cancels and drops it.
     */
    private Podcast14429.CacheSyncTask cacheTask;
    private AudioCacheApi cacheSource;

    /**
     * While false, the context menu offers neither the download nor the download-and-play entry
     * for remote tracks.
     */
    private static boolean allowDownloads;
    private int displayRotationUnused = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" setting.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the track type and file resources describe a playlist that must be expanded by the
     * manager service. It is saved across recreation and decides whether onStop saves the playlist
     * and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Receives the cache service: stores it, marks it bound, selects its cache files, lets a
     * playlist the audio service already plays auto-play, hands the service to the adapter and
     * restarts the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheServiceBoundFlag = true;
            // Selects the shared cache file and merges this podcast's cache file into it. onStart
            // repeats the same pair when the service is already bound, and a LOADED broadcast
            // naming either file restarts the sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14429_cache.dat");
            if (audioService != null && playlist != null) {
                 if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                     audioService.setAutoPlay(true);
                 }
            }
            // The adapter exists only after refreshList has run, so it can still be null if the
            // playlist is loading in the manager service.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Cancel before replacing so one sync at a time walks the playlist; cancel(true) also
            // makes the running loop stop at its next isCancelled check.
            if (cacheTask != null) { cacheTask.cancel(true); }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) { cacheTask.execute(); }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the adapter are cleared here; the audioCacheService field keeps
            // its reference until onStop sets it to null.
            audioCacheServiceBoundFlag = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Receives the audio service and merges its queue with this screen's playlist, then restarts
     * the cache sync and plays any pending auto-play track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioService boundService = (AudioService) binder.serviceReference.get();
            audioService = boundService;
            audioServiceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist trackQueue = boundService.getPlaylist();
                    // Three cases: the service holds this same playlist (adopt it), holds nothing
                    // (give it ours), or holds a different non-empty playlist (leave it alone, so
                    // another screen's playback is not replaced).
                    boolean queueExists = (trackQueue != null && trackQueue.size() != 0);
                    if (queueExists) {
                        if (playlist.isSamePlaylist(trackQueue)) {
                            // Takes the service's own Playlist object so the current index and
                            // playback state seen here are the ones the service updates.
                            playlist = trackQueue;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(trackQueue);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }
                    if (cacheTask != null) { cacheTask.cancel(true); }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) { cacheTask.execute(); }

                    // An explicit track index wins over the generic request; either way both
                    // auto-play markers are cleared so the track is started only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy,
            // and the binding flag until onStop.
            audioServiceBound = false;
        }
    };

    // Updates the seek bar and the elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is then set to -1
                    // and the label reads "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself through the seek bar only while playing, so the
                    // loop ends by itself once playback stops and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast14429.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set false in onCreate; when true, the first track is played once both the service and the
     * playlist are available, and the flag is then cleared.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The track info dialog state: the flag and the texts below are saved in onSaveInstanceState
     * so dialog 2 can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. Context-menu selection sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and it is parcelled into the saved state while
     * a fetch is running.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, read from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Last text shown in the track title view; saved and restored so a shown error message
     * survives recreation.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, it moves info-task callbacks back to that
     * thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A URI equal to this value is not queried for stream info again. It is volatile so a write
     * from a background thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Intent extra keys shared with the audio service; the player-type and auto-play keys are
     * package-visible so other classes can use the same names.
     */
    private static final String TRACK_INDEX_KEY = "com.mivorio.dev430593.app453820.extra.TRACK_INDEX";
    static final String PLAYER_TYPE_KEY = "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID_KEY = "com.mivorio.dev430593.app453820.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_KEY = "com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String TITLE_KEY = "com.mivorio.dev430593.app453820.extra.TITLE";
    static final String AUTOPLAY_KEY = "com.mivorio.dev430593.app453820.extra.AUTOPLAY";
    static final String AUTOPLAY_INTENT_KEY = "com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT";
    private static final String LOADER_KEY = "com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Extra keys sent to SetRingtoneService; the two actions below are the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private static final String AUDIO_ITEM_KEY = "com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER_KEY = "com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_KEY = "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE";

    private static final String RINGTONE_SET = "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR";

    private int requestCode = -1;  // Indicates no pending request to handle
    private int pendingTrackIndex = -1;  // Indicates no pending request to handle
    /**
     * Gate the ringtone, notification, alarm and share actions; both the context menu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Context menu group ids: the group picks the action and the item id carries the track
     * position. The ringtone, notification and alarm values are also passed as permission request
     * codes, so onRequestPermissionsResult can tell which sound type was pending.
     */
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DELETE_CACHE_ITEM = 13;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_SHARE = 4;
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Actions sent to the playlist manager service; the broadcasts below are its replies, handled
     * in PlaylistManagerReceiver.
     */
    private static final String LOAD_INTENT = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.action.LOAD";
    private static final String EXPAND_INTENT = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.action.EXPAND";
    private static final String SAVE_INTENT = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.action.SAVE";
    private static final String FILENAME_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";

    private static final String LOADED = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_PLAYLIST = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for an expand request: resource array ids of the track data, the file to save to, and
     * whether to save once expansion ends.
     */
    private static final String FILES_RES_ID_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MAX_AGE_KEY = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Wraps the play intent for later use by the cache service. PendingIntents that differ only in
     * extras are treated as the same one, so each caller passes a fresh request code; with flags 0
     * an existing match would be reused with its old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String displayTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, position, displayTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, playlist id,
     * manager action prefix and an optional title. It also carries a PendingIntent that asks the
     * playlist manager to load the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String displayTitle) {
        Intent playerIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        playerIntent.putExtra(TRACK_INDEX_KEY, position);
        playerIntent.putExtra(PLAYER_TYPE_KEY, 2);
        if (playlist != null) {
            playerIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
        }
        playerIntent.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Podcast14429_PlaylistManager.getActionPrefix());
        if (displayTitle != null && !displayTitle.isEmpty()) {
            playerIntent.putExtra(TITLE_KEY, displayTitle);
        }

        Intent loadIntent = Podcast14429_PlaylistManager.createLoadIntent(context, "Podcast14429_playlist.json");
        // A fresh request code keeps this load PendingIntent from matching any other one built
        // here.
        playerIntent.putExtra(LOADER_KEY, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playerIntent;
    }

    /**
     * Builds share text of the form "Title (artist, album, date) uri" inside the listening_to
     * string. For example title "Ep 1", artist "Ann", no album and a date gives "Ep 1 (Ann,
     * formatted date) " followed by the URI. Without a title only the URI is used; a null item
     * gives an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or date is
                // present; otherwise the title goes straight before the URI.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            // have both
                            title = title + ", " + album;
                            if (haveYear) {
                                // The date string is parsed by DateParser and formatted as an
                                // abbreviated date in the device's locale, not shown as stored.
                                title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (haveYear) {
                            // have year but no album
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        // have album but no artist
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        // have year but no artist or album
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title = title + ")";
                }

                // Separates the title part from the URI that follows.
                if (title.length() > 0) {
                    title = title + " ";
                }
                description = title + item.uri;
            } else {
                description = item.uri;
                if (description == null || description.length() == 0) {
                    description = "";
                }
            }
        }
        // The description is passed into the listening_to format, so even an empty description
        // yields the resource text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Parks the request code and track index in fields, since the dialog and the permission
     * callback run later. With storage permission already granted it calls setAsRingtone with the
     * matching type at once and clears the fields; otherwise it requests the permission, after a
     * rationale dialog if the system asks for one, and onRequestPermissionsResult finishes the
     * job.
     */
    private void handleStoragePermission(int requestCode, int pendingTrackIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast14429.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast14429.this.requestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // fall through

                                    default:
                                        // Cancel or any other button drops the pending request so
                                        // no later callback acts on a stale track index.
                                        Podcast14429.this.requestCode = -1;
                                        Podcast14429.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast14429.this.requestCode = -1;
                                Podcast14429.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Only the three sound groups act; any other code does nothing here but is still
            // cleared below.
            switch (requestCode) {
                case GROUP_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case GROUP_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            this.requestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-casing the literal yields "podcast_event".
     */
    private static String buildAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode detail screen for the tapped row. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored. The playlist is published through setLoadedPlaylist
     * before launch, and AdLoader may show an interstitial before the IntentLauncher starts the
     * activity.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast14429_Episode.class); // create intent to the detail screen
        // CLEAR_TOP brings an existing detail screen on the back stack forward instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position); // pass currentPlaylist item index to the detail screen
        Podcast14429_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row; every entry uses the row position as item id so
     * onContextItemSelected knows the track. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);

            // Without a bound cache service, only the header, track info and the share item are added.
            if (audioCacheService != null) {
                boolean isThisTrack;
                // Remote tracks not yet downloaded get download, cancel, stream, pause, stop and
                // rewind entries chosen by cache status; every other track takes the branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (allowDownloads) {
                        String uri = item.uri;
                        boolean allowDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus cacheStatus = audioCacheService.getState(uri);
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing. Example: status STREAMING gives allowDownload
                            // true, but the next check hides download-and-play, leaving only plain
                            // download.
                            allowDownload = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    cacheStatus != CacheItem.CacheStatus.PLAYING;
                        }
                        if (allowDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean allowCancelDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getState(item.uri);
                        allowCancelDownload = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (allowCancelDownload) {
                        menu.add(GROUP_DELETE_CACHE_ITEM, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean allowStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getState(item.uri);
                        // Stream is hidden while streaming, downloading, downloaded or playing, so
                        // a queued or paused track can still be streamed.
                        allowStream = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }
                    if (allowStream) {
                        menu.add(GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // The row is "this track" only when the service plays this same playlist and
                    // the row is its current index.
                    isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isThisTrack && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or already downloaded tracks: play, pause and stop follow the
                    // playlist's own playbackState instead of asking the service.
                    isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is hidden only for the current track while it is Playing; for every
                    // other row it is always offered.
                    if (!isThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isThisTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in any state other than Stopped, including Paused and
                        // Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service reports the file as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service, so it can appear even when no cache
            // entries could be added.
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony. A missing
     * TelephonyManager is counted as cellular.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        // A null manager counts as cellular; only PHONE_TYPE_NONE counts as not cellular.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14429_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities treated as parents of this one, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" setting.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsPermission. The
     * permission is rechecked directly rather than read from resultCode; if granted and a request
     * is pending, the flow moves on to the storage permission step, otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(this.requestCode, pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play gives this playlist to the service and starts
     * the current index. Previous and next drive the service when it plays this playlist,
     * otherwise they only move the local cursor and redraw the list. Shuffle and repeat cycle
     * through their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set before starting so the service plays this list even if it held another
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
                    playerIntent.putExtra(PLAYER_TYPE_KEY, 2);
                    startService(playerIntent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14429");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    // MANUAL marks a user step rather than an automatic advance at track end.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // With no playlist, getShuffleMode falls back to the service's mode or SEQUENTIAL;
                // any mode other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newMode, shuffleMessage);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newMode, shuffleMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF; the cycle is OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String repeatMessage;
                switch (currentRepeatMode) {
                    case OFF:
                        repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                        break;
                    case ONE_TRACK:
                        repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the item id is the track position and the group id is the
     * action. An id of -1 or an unknown group goes to the base class; every known group returns
     * true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistPosition = item.getItemId();

        if (playlistPosition != -1) {
            switch (item.getGroupId()) {
                case GROUP_STREAM:
                case GROUP_PLAY:
                    playTrack(playlistPosition);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14429");
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistPosition)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistPosition)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // On the current track, rewind seeks the player to 0 and clears the saved
                        // resume point; on another track it only clears the saved point. Both
                        // require a bound audio service and redraw the list when done.
                        boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistPosition);
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistPosition), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistPosition), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( playlistPosition );
                        // Live streams cannot be downloaded, so they are skipped here as in the
                        // menu.
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // A fresh request code per download keeps this track's play
                            // PendingIntent distinct from others.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, playlistPosition, track.title, requestCode);
                            if ( pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // Talks to the bound service directly; when it is not bound, a
                                    // DOWNLOAD intent with the URI and auto-play extras starts the
                                    // service and delivers the same request.
                                    audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra( AUTOPLAY_KEY, true);
                                    cacheIntent.putExtra( AUTOPLAY_INTENT_KEY, pendingIntent);
                                    startService(cacheIntent);
                                }
                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast14429");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( playlistPosition );
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra(AUTOPLAY_KEY, false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistPosition);
                        if (track != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the info fetch.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case GROUP_DELETE_CACHE_ITEM:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(playlistPosition);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistPosition);
                        if (track != null) {
                            if ( audioCacheService == null ) {
                                Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteFile(track.uri);
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one chain: write-settings permission,
                // then storage permission, then setAsRingtone. Each step parks the group and
                // position for the next one.
                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(GROUP_RINGTONE, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, playlistPosition);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(GROUP_NOTIFICATION, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, playlistPosition);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmAllowed) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(GROUP_ALARM, playlistPosition);
                        } else {
                            requestWriteSettingsPermission( GROUP_ALARM, playlistPosition );
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(playlistPosition);
                            if (track != null) {
                                // describeTrack always wraps its text in the listening_to string,
                                // so the app-name fallback applies only when that whole string
                                // comes out empty.
                                String description = describeTrack(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra on a fresh
     * start, then obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * through it and a plain one is built at once; if the manager is busy, the result arrives
     * later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14429_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, which lets it skip
        // re-measuring on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // podcastId is looked up once; any value other than -1 is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean startTrackInfoTask = false;
        if (savedInstanceState != null) {
            startTrackInfoTask = false;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A saved pending item means an info fetch was running; the flag only shortens the
                // playlist max age below.
                startTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle( statusText );
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start so recreation does not auto-play the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast14429_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14429_track_types, R.array.Podcast14429_track_files);
            if (playlistExpandable) {
                // Need to expand the playlist
                needRefreshAction = true;
                // Max age is 0 while a track info dialog is shown or being fetched, and otherwise
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxTimeAllowedBetweenLoads = showingTrackInfo || startTrackInfoTask ? 0 : (24 * 60 * 60 * 1000L);
                loadPlaylist(maxTimeAllowedBetweenLoads);
            } else {
                // No need to expand the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same path and settings as expandPlaylist, so both routes build playlists that
                // compare as the same list.
                playlistExpander.path = "Podcast14429/podcast_playlist_8";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Podcast14429_track_files, R.array.Podcast14429_track_titles, R.array.Podcast14429_track_descriptions, R.array.Podcast14429_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.repeatMode = repeatMode;
                trackExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast14429_Episode";
                // The playlist exists at once in this branch, so refreshList can create the
                // adapter right away.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding; its broadcast will deliver the
            // playlist. On recreation the restored flags are kept, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14429_track_types, R.array.Podcast14429_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast14429_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current rotation is recorded in displayRotationUnused.
            displayRotationUnused = display.getRotation();
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean haveWritePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                true :
                Settings.System.canWrite(this);
        return haveWritePermission;
    }

    /**
     * Parks the request and asks the user to allow modifying system settings. OK opens the system
     * screen for this package with request code 50, handled in onActivityResult; cancel or dismiss
     * drops the pending request.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int pendingTrackIndex ) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // fall through

                            default:
                                Podcast14429.this.requestCode = -1;
                                Podcast14429.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast14429.this.requestCode = -1;
                        Podcast14429.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Dialog 2 shows track info from a view kept in trackInfoView so onPrepareDialog can fill it
     * each time; closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * during the fetch; cancelling it cancels the task and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Podcast14429.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast14429.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            Podcast14429.this.removeDialog(3);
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

    /**
     * The share item is pinned to the action bar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    item.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshSpinning set means startRefreshSpinner ran while refreshMenuItem was still
            // null.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any info fetch so its callback does not show dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();

    }

    /**
     * Handles the options menu; cases that set result to false, including those that need a
     * playlist when there is none, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14429");
                break;
            case R.id.goto_current_track:
                boolean gotoThisTrack = false;
                int trackIndex = -1;
                // Go-to-current needs the service to play this playlist and a current index other
                // than -1; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    gotoThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (!gotoThisTrack || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {

                    Intent detailIntent = new Intent(this, Podcast14429_Episode.class); // create intent to the detail screen
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", trackIndex); // pass currentPlaylist item index to the detail screen
                    Podcast14429_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(detailIntent);
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text, unless it is empty or the
                // "no track" string, plus the current item URI while the service is active.
                // Otherwise describeTrack of this playlist's current item is used, and an empty
                // result falls back to the app name.
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode off = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    // A null message means no toast for changes made from the menu.
                    setShuffleMode(off, null);
                } else {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode on = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(on, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Changes only the playlist's shuffle mode and shows the message, if one is given, in a single
     * reused Toast so quick toggles replace its text instead of queueing toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        // The service reads the shuffle mode from the playlist it plays.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (shuffleMessage != null && shuffleMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(shuffleMessage);
            toast.show();
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE" in the named preferences. Loading or expanding a playlist later sets its
     * repeat mode to OFF again.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatKey = "REPEAT_MODE";
                editor.putString(repeatKey, repeatMode.name());
                // commit writes synchronously and returns success, unlike apply, which writes in
                // the background.
                editor.commit();
            }
        }
        if (repeatMessage != null && repeatMessage.length() > 0) {
            if (repeatMessage != null && repeatMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground so restoreScrollPosition
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfigUnused = false;
    }

    /**
     * For dialog 2, fills the title and shows or hides each of the artist, album, year, stream and
     * description sections. For dialog 3, starts the info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String displayTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(displayTitle);
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, rule and text are all shown when its value is non-empty
                    // and all set GONE otherwise; album, year, stream info and description follow
                    // the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text has its
                                // height; scrolling earlier would clamp the offset to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {
            // Live streams get a StreamInfoTask unless their URI matches lastBadHtml, in which
            // case empty stream info is shown at once. Other tracks read tags through
            // AssetInfoTask for bundled assets or RemoteInfoTask for URIs.
            final AudioItem toQuery = pendingTrackItem;
            if (toQuery != null) {
                if (toQuery.type.isLiveStream()) {
                    if (isNewStatus(toQuery.uri)) {
                        pendingTrackItem = toQuery;
                        final Downloader.DownloadListener listener = new Podcast14429DownloadListener(this, toQuery);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(toQuery.uri);

                    } else {
                        showTrackInfo(toQuery, StreamInfo.empty());
                    }

                } else {
                    pendingTrackItem = toQuery;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo extractedInfo) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = extractedInfo != null ? extractedInfo.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : toQuery.title;
                                        trackInfoArtist = extractedInfo != null ? extractedInfo.artist : "";
                                        trackInfoAlbum = extractedInfo != null ? extractedInfo.album : "";
                                        trackInfoYear = extractedInfo != null ? extractedInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = toQuery.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (toQuery.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String trackUri = toQuery.uri;
                            // Asset paths get the playlist folder as prefix when it is non-empty:
                            // folder "a" and URI "b.mp3" open "a/b.mp3".
                            String cacheFolder = playlist != null ? playlist.folder : null;
                            boolean haveCacheFolder = cacheFolder != null && !"".equals(cacheFolder);
                            String path = haveCacheFolder ? cacheFolder + "/" + trackUri : trackUri;
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(toQuery, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(toQuery.uri);
                    }
                }
            } else {
                // With no item to query, the progress dialog is removed on the next main-thread
                // pass instead of staying open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast14429.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the progress dialog and shows dialog 2 on the main thread. With real stream info the
     * title becomes the item title, a blank line and the song title (item title alone if no song
     * title), and the stream section lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String streamInfo = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String line2 = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line2 + line2 + info.getSongTitle() : item.title;
                        String cr = line2;
                        // A status of 0 counts as offline; any other value counts as online.
                        boolean online = info.status != 0;
                        streamInfo = getString(online ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        streamInfo = streamInfo + cr + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        streamInfo = streamInfo + cr + getString( R.string.metadata_peak_listeners, info.peakListeners);
                        streamInfo = streamInfo + cr + getString( R.string.metadata_max_listeners, info.maxListeners);
                        streamInfo = streamInfo + cr + getString( R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Null is never "new"; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewStatus(String status) {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Shows go-to-current-track only when the service plays this playlist and it has a current
     * index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                enabled = enabled && trackIndex != -1;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound group that asked for storage access. An empty grantResults
     * array means the request was interrupted, which counts as denied. The pending request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_ALARM: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_RINGTONE: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: after returning from the background, an EXPANDED status
     * expands again and a SAVED status reloads with a one-day max age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Podcast14429_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    private boolean retainingConfigUnused;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfigUnused is set here and cleared again in onPause.
        retainingConfigUnused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog state, the refresh flags and the status text; the scroll offset
     * is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service so it keeps running after
     * unbinding, and registers the cache, audio, ringtone and playlist-manager receivers. Each
     * receiver is registered only while its field is null, and onStop nulls them, so each start
     * registers them once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            cacheIntent.putExtra(PLAYER_TYPE_KEY, 2);

            // The connection callback sets audioServiceBound; until then the binding flag keeps
            // this from issuing a second bind.
            bindService(cacheIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheServiceBoundFlag && !audioCacheServiceBinding) {
            audioCacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService( cacheIntent );
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: only the cache file selection and merge are repeated.
            if (audioCacheServiceBoundFlag && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14429_cache.dat");
            }
        }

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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast14429.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADED);
            filter.addAction(NOT_LOADED);
            filter.addAction(SAVED);
            filter.addAction(EXPANDED);
            filter.addAction(ERROR_PLAYLIST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast14429.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Matches the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {

            } else if (ERROR.equals(action)) {

            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age; the reply is
     * LOADED, or NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent playlistLoad = new Intent(LOAD_INTENT, null,
                this, Podcast14429_PlaylistManager.class);

        playlistLoad.putExtra(FILENAME_KEY, "Podcast14429_playlist.json");
        playlistLoad.putExtra(PLAYLIST_MAX_AGE_KEY, maxAgeInMilliSecs);
        startService(playlistLoad);
    }

    /**
     * Remembers the text for saving and caches the title view after the first lookup.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist cursor first, then takes the item from the adapter, so nothing plays
     * before the adapter exists or without a bound service. The PLAY intent carries the cached
     * resume position, and if the service is not bound the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
            if (audioCacheService != null) {
                int resumePlayingAt = audioCacheService.getProgress(trackItem.uri);
                // A saved position of 0 is still sent as a seek to 0; only negative values mean no
                // resume point.
                if (resumePlayingAt >= 0) {
                    playerIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", resumePlayingAt);
                }
            }
            startService(playerIntent);
            // Forces the next setTrackTitle to look the view up again.
            titleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, stops the sync,
     * unbinds both services, saves the cache, unregisters all four receivers and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && !Podcast14429_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true); cacheTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Runs before the service reference is set to null below, so the cache can still be
        // written.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheServiceBoundFlag || audioCacheServiceBinding) {
            unbindService(cacheServiceConnection);
            audioCacheServiceBoundFlag = false;
            audioCacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // A color of -1 is not stored.
        if (toolbarColor != -1) {
            toolbarColorUnused = toolbarColor;
        }
    }

    private int toolbarColorUnused;
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity shows for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * STATUS_CHANGE redraws the list, DOWNLOADED and ALREADY_IN_CACHE go to refreshTrackAt,
     * DELETED shows a toast when the URI belongs to this playlist, LOADED for either cache file
     * restarts the sync and redraws, and ERROR shows the message if it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                refreshTrackAt(intent);
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast14429.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String audioFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (audioFilename != null) {
                    if (audioFilename.equals("audio_cache.dat") ||
                            audioFilename.equals("Podcast14429_cache.dat")) {
                        if (cacheTask != null) { cacheTask.cancel(true); }
                        cacheTask = new CacheSyncTask();
                        if (cacheTask != null) { cacheTask.execute(); }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast14429.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Looks up the playlist index of the URI from the broadcast; a missing or empty URI, or no
         * playlist, does nothing.
         */
        private void refreshTrackAt(Intent intent) {
            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. State changes
     * redraw the list, position changes move the seek bar and time label, and errors replace the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekString = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(seekString);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // setTrackTitle also stores the text in statusText, so the error survives
                    // recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist is not equal to the old one, a different track set returns without handing anything
     * over; otherwise the current index is reused, or found again by item and then by URI when it
     * no longer matches the playing item. Example: the playing URI moved from index 2 to 5, so the
     * new playlist's cursor is set to 5 and the service's playback state is copied.
     */
    private void setPlaylistAndSync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    boolean sameTracks = current.isSamePlaylist(newPlaylist);
                    if (!sameTracks) {
                        return;
                    }
                    int currentTrackIndex = current.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(current.getItem(currentTrackIndex), audioService.getCurrentItem())
                            ) {
                        // The current track may sit at another index in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    // If no valid index is found, the new playlist keeps its own cursor.
                    boolean ok = newPlaylist.isValidIndex(currentTrackIndex);
                    if (ok) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
     * a live stream, or a ringtone is requested on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean cellular = isCellular();
                if (!cellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(AUDIO_ITEM_KEY, item);
                intent.putExtra(AUDIO_FOLDER_KEY, playlist.folder);
                intent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the alarm, notification and ringtone types have names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResource = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResource);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Reconciles cache entries with the playlist in the background. Downloaded entries whose file
     * is missing lose their keep mark; entries marked DOWNLOADED get the keep mark when their file
     * exists and go back to NONE otherwise. With the audio service bound, queued tracks restart
     * downloading, stale PLAYING or STREAMING states become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Fields are copied once into locals, so later changes on the main thread do not
            // affect this pass.
            final AudioCacheService audioCacheService = Podcast14429.this.audioCacheService;
            final Playlist playlist = Podcast14429.this.playlist;
            final AudioService audioService = Podcast14429.this.audioService;
            boolean changed = false;
            boolean isPaused;
            Boolean result;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared against an empty
                    // placeholder rather than that list's current item.
                    AudioItem currentGenericItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numFiles = playlist.size();
                    // The loop checks isCancelled on each item, so cancel(true) ends the pass
                    // early.
                    for (int i = 0; i < numFiles && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentGenericItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when storage is available, the
                                    // entry has a non-empty file name and that file exists at the
                                    // service's path.
                                    boolean isFileExisting = storageAvailable && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!isFileExisting) {
                                        audioCacheService.setKeepFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isFileExisting = storageAvailable && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (isFileExisting) {
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheStatus.NONE
                                        );
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries restart only when downloads are allowed and the
                                // item is a remote non-live track; the second argument is the same
                                // false used by the menu's plain download.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download( item.uri, false );
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        audioCacheService.setState( uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current-track state is written even when the URI had no cache
                            // entry before.
                            if (isPlaylist && isCurrentItem) {
                                boolean isPlaying = audioService.isPlaying();
                                if (isPlaying) {
                                    boolean streaming = audioService.isStreaming();
                                    if (streaming) {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    isPaused = audioService.isPaused();
                                    if (isPaused) {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int numFiles = playlist.size();
                    for (int i = 0; i < numFiles && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        audioCacheService.setKeepFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isFileExisting = storageAvailable && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (isFileExisting) {
                                        audioCacheService.setKeepFile(uri, true);
                                    } else {
                                        audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheStatus.NONE
                                        );
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                result = changed;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean)resultObj;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index in this activity's private preferences.
     */
    private void saveScrollPosition() {

        if ( layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null) {
                    editor.putInt( "listIndex", pos );
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then
     * restores the scroll position. Pending auto-play starts only when the service is stopped, or
     * paused on another playlist, so a paused session of this same playlist is not restarted; the
     * markers are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;  // fail if we don't have a recycler view to show the data

        if ( recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14429));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCorrectPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    final boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCorrectPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when no position has been saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view, the spinner, when the item exists and clears the
     * pending flag; otherwise the flag stays set for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void setCurrentTimeText(String seekString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seekString);
        }
    }

    /**
     * LOADED and EXPANDED replace this screen's playlist with the manager's, reset repeat to OFF,
     * keep the shuffle mode, sync the service and redraw. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (LOADED.equals(action)) {
                boolean replaceCurrent = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    // Decided before the swap: the service's playlist is replaced only if it has
                    // none or holds the playlist being replaced. This is true only with a bound
                    // service, so the later service calls have a target.
                    replaceCurrent = current == null || current.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old playlist's shuffle mode carries over to the
                // loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast14429_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSync(playlist);
                    refreshList();
                    // Only a loaded playlist is saved here; an expansion is saved by the manager
                    // itself because expandPlaylist asks it to.
                    savePlaylist();
                    if (replaceCurrent) {
                        // ok to replace the current audioService playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (EXPANDED.equals(action)) {
                boolean replaceCurrent = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    replaceCurrent = current == null || current.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast14429_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSync(playlist);
                    refreshList();
                    if (replaceCurrent) {
                        // ok to replace the current audioService playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if (SAVED.equals(action)) {
            } else if (ERROR_PLAYLIST.equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
                    // stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * Publishes the playlist through the manager's static holder and asks the manager to write it
     * to the playlist file.
     */
    private void savePlaylist() {
        Intent playlistSave = new Intent(SAVE_INTENT, null,
                this, Podcast14429_PlaylistManager.class);
        playlistSave.putExtra(FILENAME_KEY, "Podcast14429_playlist.json");
        Podcast14429_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistSave);
    }

    /**
     * True when the service's playlist is this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playCurrent = false;

        if (audioService != null && playlist != null) {
            playCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playCurrent;
    }

    /**
     * Publishes an empty playlist with this screen's path, source, shuffle mode, repeat OFF and
     * detail class, then sends the resource array ids so the manager can fill it, save it and
     * broadcast EXPANDED. The spinner runs until that reply or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent playlistExpand = new Intent(EXPAND_INTENT, null,
                getApplicationContext(), Podcast14429_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Podcast14429/podcast_playlist_8";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        String detailClass = "com.mivorio.dev430593.app453820.Podcast14429_Episode";
        playlistExpander.itemClassName = detailClass;
        Podcast14429_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        playlistExpand.putExtra(FILES_RES_ID_KEY, R.array.Podcast14429_track_files);
        playlistExpand.putExtra(TITLES_RES_ID_KEY, R.array.Podcast14429_track_titles);
        playlistExpand.putExtra(DESCRIPTIONS_RES_ID_KEY, R.array.Podcast14429_track_descriptions);
        playlistExpand.putExtra(TRACK_TYPES_RES_ID_KEY, R.array.Podcast14429_track_types);
        playlistExpand.putExtra(FILENAME_KEY, "Podcast14429_playlist.json");
        playlistExpand.putExtra(SAVE_AFTER_EXPANDING_KEY, true);
        startService(playlistExpand);
        startRefreshSpinner();
    }

}
