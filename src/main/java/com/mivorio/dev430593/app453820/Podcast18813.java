/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for those episodes through bound and started services. The playlist comes either
 * straight from resource arrays or from Podcast18813_PlaylistManager, which is asked by intent to
 * load or expand it and answers with local broadcasts; the Playlist object itself passes both ways
 * through the manager's static shared-playlist slot. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop saves state, unbinds and
 * unregisters them, so the service references can be null between those calls. Row context-menu
 * group ids select the action in onContextItemSelected, and CacheSyncTask brings each episode's
 * cache status in line with the files on disk and the player after binds and cache loads.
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

public class Podcast18813 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static ParentChecker parentLinkHelper = new ParentChecker();
    /**
     * Starts at -1 and is filled from AppUtils.getPodcastId in onCreate; both share paths pass it
     * to AppUtils.getAppName for the fallback text.
     */
    int podcastId;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView: read from the live view in
     * onSaveInstanceState, restored from the bundle in onCreate, reset to 0 by showTrackInfo and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown action with an
     * icon, false removes it from the menu.
     */
    private boolean showShareAction;
    /**
     * Last toolbar colour reported to onToolbarSwatchReady, apart from -1.
     */
    private int toolbarSwatch;
    /**
     * Static, so it is shared by all instances; onCreateItemContextMenu adds the Download and
     * Download-and-play entries only while it is true.
     */
    private static boolean showDownloadOptions;
    /**
     * Inflated content of dialog 2; onPrepareDialog fills its sections, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts of the track-info dialog: set by showTrackInfo, saved and restored through the
     * instance-state bundle, and read by onPrepareDialog, which hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog should be up; set by showTrackInfo, cleared by the dialog's
     * OK and cancel handlers, and saved so onCreate can pass a maximum age of 0 to the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Gates the Share entry of the row context menu and its handler in onContextItemSelected; the
     * constructor sets it false.
     */
    private boolean shareEnabled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setStatusText, kept so it can be written to the bundle and shown again
     * after recreation.
     */
    private String statusText;
    /**
     * Request to play track 0 once playlist and playback service are both ready; setupAdapter and
     * the playback connection check it and clear it after use.
     */
    private boolean playFirstOnConnect;
    private boolean retainingConfig;
    /**
     * Ringtone request held across permission prompts: pendingGroup is 1, 2 or 3 (ringtone,
     * notification, alarm, as setRingtoneWithPermission maps them) and pendingItemId the playlist
     * position; -1 in either means nothing is pending.
     */
    private int pendingGroup;
    private int pendingItemId;
    /**
     * Each gates one ringtone group (1, 2 or 3) in onContextItemSelected; a selection in that
     * group is acted on only while its flag is true.
     */
    private boolean ringtonePermissionPending;
    private boolean notificationPermissionPending;
    private boolean alarmPermissionPending;
    /**
     * The refresh menu item, kept so showRefreshAction and hideRefreshAction can expand or
     * collapse its action view; null before the menu is built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu item existed, so onCreateOptionsMenu can
     * show its progress once the item is found.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Default play mode, read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType;
    /**
     * Elapsed-time label, looked up by findViewById the first time it is needed and then reused by
     * progressUpdater, the blink task and POSITION_CHANGED handling.
     */
    private TextView currentTimeView;
    private boolean blinkVisible;
    /**
     * Progress bar fed by progressUpdater and POSITION_CHANGED broadcasts; both skip their work
     * while it is null, and onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once by
     * setupAdapter or the playback connection, whichever finds both playlist and service, and then
     * reset to -1.
     */
    private int autoPlayTrack;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager; such playlists are loaded from and saved to Podcast18813_playlist.json.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so a new status replaces the text of
     * the toast on screen instead of queuing another.
     */
    private Toast toast;
    private TextView titleView;
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * playbackServiceBound is set in onServiceConnected, playbackServiceStarting as soon as
     * bindService is called; onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean playbackServiceBound;
    private boolean playbackServiceStarting;
    /**
     * Same pair for the audio cache service: bound after onServiceConnected, binding from the
     * moment onStart calls bindService.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Service instances taken from the binders, null until connected; onDestroy drops audioService
     * and onStop drops audioCacheService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receivers registered on the LocalBroadcastManager in onStart and unregistered and nulled in
     * onStop, so a non-null field means the receiver is registered.
     */
    private Podcast18813.SetRingtoneReceiver ringtoneReceiver;
    private Podcast18813.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running track-info fetch, or null; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched: set before showDialog(3), saved as a Parcelable so a
     * recreated activity can resume the fetch, and cleared when results come or the fetch fails.
     */
    AudioItem pendingTrackItem;
    private ServiceConnection playbackServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Podcast18813.AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast18813.AudioServiceReceiver audioServiceReceiver;
    /**
     * Stream URI for which live-stream info is skipped: isNewTrackHtml returns false for it, and
     * onPrepareDialog then shows empty info instead of starting a StreamInfoTask. It is saved in
     * the bundle, and volatile makes writes visible to every thread that reads it.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; replaced by playlist-manager broadcasts, or by the service's own
     * instance when the playback connection finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * At most one sync task runs: every start site cancels the previous one first, and onStop
     * cancels and clears it.
     */
    private Podcast18813.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheSnapshot;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, the UI thread; dialog work from other methods is moved there through it.
     */
    private final Handler mainHandler;
    /**
     * Wraps the blink runnable built in the constructor, which flips the elapsed-time label on
     * each run.
     */
    private BlinkController blinkTask;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels (no podcast id, no pending ringtone request, no auto-play track, no
     * rotation yet) and builds the two service connections and two runnables, which all read and
     * write the activity's fields directly.
     */
    public Podcast18813() {
        this.podcastId = -1;
        this.pendingGroup = -1;
        this.pendingItemId = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.primaryTextColor = -536870913;
        this.secondaryTextColor = -536870913;
        this.playbackServiceBound = false;
        this.playbackServiceStarting = false;
        this.ringtonePermissionPending = false;
        this.notificationPermissionPending = false;
        this.alarmPermissionPending = false;
        this.shareEnabled = false;
        this.showShareAction = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, reconciles the activity's playlist with the service's: if the service holds
        // the same playlist, the activity adopts the service's instance so both share one current
        // index; if the service has none or an empty one, it is handed ours; a different non-empty
        // playlist is left alone. The cache sync then restarts and any pending auto-play runs.
        this.playbackServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                // The binder has to be a ServiceBinder; its serviceReference yields the running
                // AudioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                playbackServiceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            // The adapter switches to the adopted instance so rows show the
                            // service's current track.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }

                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    // Restarted because the sync's current-item and play-state rules depend on the
                    // service just bound.
                    cacheSyncTask = new Podcast18813.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // A specific track from the launching intent takes precedence over playing the
                    // first track; both requests are cleared after use so a later reconnect does
                    // not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }

                // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that
                // the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes; audioService keeps its last reference until onDestroy.
                playbackServiceBound = false;
            }
        };
        // On connect, points the cache service at the shared audio_cache.dat, merges this
        // podcast's own cache file into it, attaches the service to the adapter and restarts the
        // sync task; on disconnect, detaches it so rows stop querying it.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                audioCacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast18813_cache.dat");
                // Auto-play is turned on only when the service holds this podcast's playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }

                // recyclerView is assigned in onCreate, before onStart binds, so it is present
                // when this callback runs.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService(audioCacheService);
                }

                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new Podcast18813.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                cacheSnapshot = null;
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService((AudioCacheApi) null);
                }

            }
        };
        // Alternates the current-time label between VISIBLE and INVISIBLE; invisible keeps
        // its layout space, so nearby views do not move.
        this.blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.blinkVisible = false;
        // Polls the service every 1000 ms while it plays: moves the seek bar to the current
        // position and writes it as elapsed time, or writes 0:00 when the service reports -1. It
        // posts itself again through seekBar only while isPlaying is true, so the loop stops on
        // its own once playback stops or pauses.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // Despite its name, this holds the playback position returned by
                        // getPosition.
                        int duration = audioService.getPosition();
                        if (duration != -1) {
                            seekBar.setProgress(duration);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app453820.R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatTime(duration));
                            }
                        } else {
                            seekBar.setProgress(duration);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app453820.R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0 the system returns an
     * existing PendingIntent whose intent and request code match, ignoring extras, so callers pass
     * a fresh code from RequestCodes.next() to keep each request's track index and playlist
     * extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String appTitle, int requestCode) {
        Intent service = createPlayIntent(context, playlist, trackIndex, appTitle);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, service, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's key prefix, and the title when non-empty. A nested
     * PendingIntent that starts the manager's load of Podcast18813_playlist.json is attached under
     * PLAYLIST_LOAD_INTENT.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String appTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", (Uri) null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast18813_PlaylistManager.getKeyPrefix());
        if (appTitle != null && !appTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", appTitle);
        }

        Intent loadIntent = Podcast18813_PlaylistManager.createLoadIntent(context, "Podcast18813_playlist.json");
        // A fresh request code keeps this PendingIntent distinct from earlier ones built from the
        // same load intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text for an item: the title, then a parenthesised list of whichever of artist,
     * album and date are present, then the URI; with no title only the URI is used. Example: title
     * "Intro", artist "Ann", album "Live" and no date give "Intro (Ann, Live) " followed by the
     * URI. The result fills the listening_to string; a null item, or one with neither title nor
     * URI, gives that string with an empty argument.
     */
    private String getListeningToText(AudioItem audioItem) {
        String displayText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean ableArtist = artist != null && artist.length() > 0;
                boolean ableAlbum = album != null && album.length() > 0;
                boolean ableYear = year != null && year.length() > 0;
                if (ableArtist || ableAlbum || ableYear) {
                    title = title + " (";
                    if (ableArtist) {
                        title = title + artist;
                        if (ableAlbum) {
                            title = title + ", " + album;
                        }

                        if (ableYear) {
                            // The date is parsed by DateParser and shown as an abbreviated date in
                            // the device's locale.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (ableAlbum) {
                        title = title + album;
                        if (ableYear) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (ableYear) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = title + ")";
                }

                if (title.length() > 0) {
                    title = title + " ";
                }

                title = title + audioItem.uri;
                displayText = title;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    displayText = audioItem.uri;
                }
            }
        }

        displayText = this.getString(com.mivorio.dev430593.app453820.R.string.listening_to, displayText);
        return displayText;
    }

    /**
     * Starts or finishes a ringtone request. Type and position are stored first because the
     * permission callbacks receive only a request code. Without storage write permission it either
     * explains first, when the system says a rationale should be shown, or asks directly, using
     * ringtoneType 1, 2 or 3 as the request code onRequestPermissionsResult switches on. With
     * permission it maps 1, 2, 3 to ringtone, notification and alarm, calls setRingtoneOfItem and
     * clears the pending request; any other type only clears it.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId) {
        this.pendingGroup = ringtoneType;
        this.pendingItemId = itemId;
        // Any value other than PackageManager.PERMISSION_GRANTED means storage permission still
        // has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(com.mivorio.dev430593.app453820.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button goes on to the system request, with
                        // pendingGroup as the request code.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingGroup, which was set from ringtoneType when this
                                // request began.
                                ActivityCompat.requestPermissions(Podcast18813.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setRingtoneOfItem(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfItem(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfItem(this.pendingItemId, RingtoneManager.TYPE_ALARM);
            }

            this.pendingGroup = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Asks the playlist manager to load this podcast's saved JSON playlist, passing maxAgeMillis
     * on unchanged. Callers use DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.LOAD", (Uri) null, this, Podcast18813_PlaylistManager.class);
        service.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18813_playlist.json");
        service.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into adopting the loaded playlist or expanding it from
        // resources.
        startService(service);
    }

    /**
     * Fills the track-info fields from the item and optional stream info and swaps the progress
     * dialog for the info dialog. Task and item references are cleared first, so the progress
     * dialog's cancel listener finds no task to cancel. The dialog work is posted to mainHandler,
     * so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream details are shown only for a real result; null or the exact instance
                    // from StreamInfo.empty() leaves just the item's title.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Show" and song title "Song" give "Show", two line
                        // separators, then "Song"; an empty song title leaves just "Show".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // status 0 reads as offline and any other value as online.
                        trackInfoShoutcast = getString(info.status != 0 ? com.mivorio.dev430593.app453820.R.string.metadata_status_online : com.mivorio.dev430593.app453820.R.string.metadata_status_offline) + lineSeparator + getString(com.mivorio.dev430593.app453820.R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + getString(com.mivorio.dev430593.app453820.R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + getString(com.mivorio.dev430593.app453820.R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + getString(com.mivorio.dev430593.app453820.R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only title, stream status and description can appear.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onCreateDialog once and onPrepareDialog every time, and
                    // onPrepareDialog copies these fields into the view.
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers back press and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with no lastBadHtml every non-null
     * value counts as new, and null never does. Example: lastBadHtml "a" with html "a" gives
     * false, with html "b" gives true.
     */
    private boolean isNewTrackHtml(String html) {
        boolean result;
        if (this.lastBadHtml != null && html != null) {
            result = !html.equals(this.lastBadHtml);
        } else {
            result = html != null;
        }

        return result;
    }

    /**
     * Stores the pending request, then offers to open the system screen for this package's
     * modify-system-settings permission with request code 50. onActivityResult checks the
     * permission on return and, if granted, continues with setRingtoneWithPermission; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        this.pendingGroup = ringtoneType;
        this.pendingItemId = itemId;
        this.showPermissionDialog(this.getString(com.mivorio.dev430593.app453820.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the activity's old list, no index mapping is
                // done; otherwise a new list that is not the same playlist as the service's is not
                // handed over at all, since the method returns here.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points at the item the service is
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI, and the position found becomes the new list's current
                    // index if isValidIndex accepts it. Example: index -1 with the playing episode
                    // found at position 4 of the new list sets index 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // onCreateItemContextMenu reads playlist.playbackState to choose Play, Pause and Stop, so
                // the new list has to carry the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist; the new list is then handed over
            // unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit. A
     * non-empty status is shown in the reused toast; the options-menu path passes null and shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }

        if (status != null && status.length() > 0 && status != null && status.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(status);
                this.toast.show();
            }
        }

    }

    /**
     * Unlike setRepeatMode, only the playlist's mode changes; the service and the preferences are
     * left as they are. The toast works the same way.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        if (status != null && status.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(status);
                this.toast.show();
            }
        }
    }

    /**
     * Keeps the text for the instance-state bundle and shows it in the track_title view, looked up
     * on first use; playTrack and onStop drop the cached view so the next call looks it up again.
     */
    private void setStatusText(String newTitle) {
        this.statusText = newTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(com.mivorio.dev430593.app453820.R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(newTitle);
        }

    }

    /**
     * Plays the track at trackIndex through the service's own play action. The playlist's current
     * index moves first, even when nothing plays. Playback needs both an adapter item at that
     * position and a connected service, which gets the playlist with auto-play on. A saved
     * position of 0 or more for the item's URI is sent as SEEK_TO, so a partly heard episode
     * resumes where it stopped.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                int streamingPosition = this.audioCacheService.getProgress(item.uri);
                if (streamingPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", streamingPosition);
                }
            }

            this.startService(intent);
            this.titleView = (TextView) null;
            // If the service is not bound yet, it is bound with the same intent and marked as
            // starting.
            if (!this.playbackServiceBound) {
                this.playbackServiceStarting = true;
                this.bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and the device has telephony unless the type is notification
     * or alarm; each failure shows a long toast. On success SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and it reports through RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setRingtoneOfItem(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(itemId)) {
                    selectedItem = this.playlist.getItem(itemId);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev430593.app453820.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.mivorio.dev430593.app453820.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its label for toasts; callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.mivorio.dev430593.app453820.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.mivorio.dev430593.app453820.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = com.mivorio.dev430593.app453820.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resourceId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", returning "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String description = "Podcast";
        description = description.toLowerCase() + "_event";
        return description;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. The base
     * Playlist, built with the podcast path, MANUAL source, current shuffle order, repeat OFF and
     * the episode class name, is left in the manager's static shared slot instead of the intent.
     * The intent carries the array ids, the JSON file name and SAVE_AFTER_EXPANDING true. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Podcast18813_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExp = new Playlist.PlaylistExpander(this);
        playlistExp.path = "Podcast18813/podcast_playlist_1";
        playlistExp.source = Playlist.PlaylistSource.MANUAL;
        playlistExp.shuffleMode = this.getPlaylistOrder();
        playlistExp.repeatMode = Playlist.RepeatMode.OFF;
        playlistExp.itemClassName = "com.mivorio.dev430593.app453820.Podcast18813_Episode";
        Podcast18813_PlaylistManager.setSharedPlaylist(playlistExp.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast18813_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast18813_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast18813_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast18813_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18813_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist and cache
     * service, then restores the saved scroll row. With both playlist and service present, a
     * pending auto-play runs only if the service is stopped, or paused on another playlist, since
     * && binds tighter than ||. Example: a service paused on this same playlist, or one that is
     * playing, is left alone.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter playlistAdapter;
            if (this.recyclerView.getAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, com.mivorio.dev430593.app453820.R.layout.podcast_list_row_podcast18813);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        playlistAdapter.setCacheService(this.audioCacheService);
                    }
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean playlistMatches;
                if (this.autoPlayTrack >= 0) {
                    playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The request is used up whether or not the track was played.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.playFirstOnConnect) {
                        return;
                    }

                    playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        this.playTrack(0);
                    }
                }

                this.playFirstOnConnect = false;
            }

        }
    }

    /**
     * Shuffle order comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode playlistOrder = null;
        if (playlistOrder == null) {
            if (this.playlist != null) {
                playlistOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistOrder = this.audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * Scrolls to the row that savePlaybackState stored under listIndex in this activity's private
     * preferences, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, in the activity's private preferences with a
     * synchronous commit. It runs in onPause and before a refresh, so restoreScrollPosition finds
     * the row after the list is rebuilt.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }

        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this activity; it
     * routes prev and next and filters AudioServiceReceiver broadcasts.
     */
    private boolean isPlaybackActiveForPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
     * returned without asking Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony manager counts as having telephony; PHONE_TYPE_NONE (no radio) counts as
     * none. setRingtoneOfItem refuses only the phone ringtone, type 1, on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (service != null) {
            result = service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = true;
        }

        return result;
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void showRefreshAction() {
        this.refreshProgressActive = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            // The pending flag is cleared once the view is expanded, so onCreateOptionsMenu does
            // not expand it again.
            this.refreshProgressActive = false;
        }

    }

    /**
     * Collapses the refresh view if the item exists and always clears the pending flag, so a
     * refresh that ended before the menu was built is not shown later.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshProgressActive = false;
    }

    /**
     * Puts the current playlist in the manager's shared slot and asks it to write
     * Podcast18813_playlist.json; onStop calls this for expandable playlists unless a save is
     * already running.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.action.SAVE", (Uri) null, this, Podcast18813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18813_playlist.json");
        Podcast18813_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for row i; negative rows are ignored. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing episode screen in this task to the front, clearing what is above it,
     * instead of stacking another. Only the index travels in the intent; the playlist goes through
     * the manager's shared slot. The launch is handed to AdLoader.showInterstitial as an
     * IntentLauncher instead of being started here.
     */
    @Override
    public final void onEpisodeClick(int i) {
        if (i >= 0) {
            Intent intent = new Intent(Podcast18813.this, Podcast18813_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", i);
            Podcast18813_PlaylistManager.setSharedPlaylist(this.playlist);
            IntentLauncher intentLauncher = new IntentLauncher(this, intent);
            AdLoader.showInterstitial(this, intentLauncher);
        }
    }

    /**
     * Builds the row menu. Every entry's item id is the row position and its group id the action
     * onContextItemSelected runs: 6 info, 11 download and play, 12 download, 13 cancel download,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Playback and cache
     * entries appear only while the cache service is connected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(com.mivorio.dev430593.app453820.R.string.audio_context_menu_title);
            }
            menu.add(6, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_track_info);

            if (audioCacheService != null) {
                boolean isCurrent = true;
                // First branch: a remote episode not stored locally, which gets download and
                // stream entries and reads its play state straight from the service.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; a streaming item can still be downloaded, but without the
                        // download-and-play entry.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a paused or stopped item can be streamed again.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stream);
                    }

                    // isCurrent holds only when the service has this playlist and the row is the
                    // playlist's current track.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(adapterPosition)) {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track while playing or paused, with Rewind when
                    // the service position is above 0; other rows get Rewind only if the cache
                    // holds progress above 0 for them.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Second branch: local, asset or already downloaded items, which get Play,
                    // Pause, Stop and Rewind from the stored playback state, plus Delete when
                    // downloaded.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(adapterPosition)) {
                        isCurrent = false;
                    }

                    // In this branch the play state comes from playlist.playbackState, which
                    // syncPlaylistToService copies from the service.
                    AudioService.PlaybackState playMode = playlist.playbackState;
                    // Play appears on every row except the current one while Playing. Example: the
                    // current row while Paused shows Play and Stop, and Rewind if the position is
                    // above 0.
                    if (!isCurrent || playMode != AudioService.PlaybackState.Playing) {
                        menu.add(15, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (playMode == AudioService.PlaybackState.Playing || playMode == AudioService.PlaybackState.Preparing) {
                            menu.add(16, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for the current track in any state but Stopped.
                        if (playMode != AudioService.PlaybackState.Stopped) {
                            menu.add(17, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                    }

                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added last, in both branches, whenever shareEnabled is true.
            if (this.shareEnabled) {
                menu.add(4, adapterPosition, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev430593.app453820.R.string.Podcast18813_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(com.mivorio.dev430593.app453820.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLinkHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, the flow continues with
     * setRingtoneWithPermission, which may still ask for storage permission; otherwise the pending
     * request is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingGroup != -1 && this.pendingItemId != -1) {
                    this.setRingtoneWithPermission(this.pendingGroup, this.pendingItemId);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts its play
     * action at the current index, or 0 without a playlist. Pause and stop go straight to the
     * service. Prev and next go to the service only when it holds this playlist; otherwise they
     * move the playlist's own cursor and redraw the rows, or toast when there is no playlist.
     * Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev430593.app453820.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int playlistIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18813");
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.prev) {
                if (this.isPlaybackActiveForPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.next) {
                if (this.isPlaybackActiveForPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.indicator_shuffle) {
                if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev430593.app453820.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev430593.app453820.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev430593.app453820.R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatModeText = this.getString(com.mivorio.dev430593.app453820.R.string.repeating_current_song);
                        this.setRepeatMode(repeatMode, repeatModeText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatModeText = this.getString(com.mivorio.dev430593.app453820.R.string.repeating_all_songs);
                        this.setRepeatMode(repeatMode, repeatModeText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatModeText = this.getString(com.mivorio.dev430593.app453820.R.string.repeat_is_off);
                        this.setRepeatMode(repeatMode, repeatModeText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        // The item id is the adapter position set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu and is passed to super.
        int adapterPosition = item.getItemId();
        if (adapterPosition != -1) {
            Intent service;
            AudioItem contextMenuItem;
            // Groups 1 to 3 are the ringtone, notification and alarm requests: with write-settings
            // permission the flow moves to the storage-permission step, otherwise the system
            // settings screen is offered first. Each step keeps the type and row in pendingGroup
            // and pendingItemId.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtonePermissionPending) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, adapterPosition);
                        } else {
                            this.requestWriteSettingsPermission(1, adapterPosition);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationPermissionPending) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, adapterPosition);
                        } else {
                            this.requestWriteSettingsPermission(2, adapterPosition);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmPermissionPending) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, adapterPosition);
                        } else {
                            this.requestWriteSettingsPermission(3, adapterPosition);
                        }
                    }
                    break;
                // Shares the row's listening-to text as text/plain; when that text is empty, the
                // listening_to string is filled with the app name. Nothing is sent when the
                // playlist or item is missing.
                case 4:
                    if (this.shareEnabled) {
                        service = null;
                        if (this.playlist != null) {
                            contextMenuItem = this.playlist.getItem(adapterPosition);
                            if (contextMenuItem != null) {
                                String shareText = this.getListeningToText(contextMenuItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(com.mivorio.dev430593.app453820.R.string.listening_to, AppUtils.getAppName(this, this.podcastId));
                                }

                                service = new Intent(Intent.ACTION_SEND);
                                service.setType("text/plain");
                                service.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (service != null) {
                            this.startActivity(service);
                        }
                    }
                    break;
                // The fetch itself is started by onPrepareDialog for dialog 3, which reads
                // pendingTrackItem.
                case 6:
                    if (this.playlist != null) {
                        contextMenuItem = this.playlist.getItem(adapterPosition);
                        if (contextMenuItem != null) {
                            this.pendingTrackItem = contextMenuItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play, for remote non-live items only. The PendingIntent that will
                // start playback of this row gets a fresh request code. With the cache service
                // connected the download starts directly; otherwise a DOWNLOAD intent carrying
                // AUTOPLAY true and the PendingIntent starts the cache service.
                case 11:
                    if (this.playlist != null) {
                        contextMenuItem = this.playlist.getItem(adapterPosition);
                        if (contextMenuItem != null && contextMenuItem.isRemote() && !contextMenuItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, adapterPosition, contextMenuItem.title, requestCode);
                            if (playIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(contextMenuItem.uri, false, true, playIntent);
                                } else {
                                    service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", contextMenuItem.uri);
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(service);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast18813");
                            } else {
                                Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: same item checks, AUTOPLAY false and no PendingIntent.
                case 12:
                    if (this.playlist != null) {
                        contextMenuItem = this.playlist.getItem(adapterPosition);
                        if (contextMenuItem != null && contextMenuItem.isRemote() && !contextMenuItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(contextMenuItem.uri, false);
                            } else {
                                service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", contextMenuItem.uri);
                                service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                                this.startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        contextMenuItem = this.playlist.getItem(adapterPosition);
                        if (contextMenuItem != null) {
                            this.audioCacheService.cancelDownload(contextMenuItem.uri);
                        }
                    }
                    break;
                // Stream and play share playTrack, which also sends any saved position as SEEK_TO.
                case 14:
                case 15:
                    this.playTrack(adapterPosition);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18813");
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(adapterPosition)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        service = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(adapterPosition)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        service = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                    break;
                // Rewind: for the current track the service seeks to 0 and the saved cache
                // progress is reset; for other rows only the cache progress is reset, so the next
                // playTrack sends SEEK_TO 0. Rows are redrawn when something changed.
                case 18:
                    boolean dataChanged = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(adapterPosition)) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(adapterPosition), 0);
                            }

                            dataChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(adapterPosition), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the cache service directly when connected, otherwise through a
                // DELETE intent; the later DELETED broadcast shows the toast.
                case 19:
                    if (this.playlist != null) {
                        contextMenuItem = this.playlist.getItem(adapterPosition);
                        if (contextMenuItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(contextMenuItem.uri);
                            } else {
                                service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", contextMenuItem.uri);
                                this.startService(service);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Sets up the list and restores state, then gets the playlist one of three ways. If the
     * manager is not loading and the arrays are expandable, it asks for the saved JSON playlist;
     * if they are not expandable, it builds the playlist from the arrays here and sets up the
     * adapter at once. If the manager is loading, it waits for the broadcast and shows refresh
     * progress while expanding. The auto-play track is read only on a fresh start, so recreation
     * does not play it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev430593.app453820.R.string.Podcast18813_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(com.mivorio.dev430593.app453820.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getPodcastId(this);
        }

        boolean hasPendingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys have to match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was under way; hasPendingTrackInfo affects the load
            // age requested below.
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        if (!Podcast18813_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_types, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 instead of one day when the track-info dialog is showing or its fetch
                // is pending.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !hasPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExp = new Playlist.PlaylistExpander(this);
                playlistExp.path = "Podcast18813/podcast_playlist_1";
                Playlist.PlaylistExpander resourcePlaylist = playlistExp.addTracks(this, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_files, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_titles, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_descriptions, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_types);
                resourcePlaylist.source = Playlist.PlaylistSource.MANUAL;
                resourcePlaylist.shuffleMode = this.getPlaylistOrder();
                resourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
                resourcePlaylist.itemClassName = "com.mivorio.dev430593.app453820.Podcast18813_Episode";
                this.playlist = resourcePlaylist.build();
                this.setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation the restored flags are kept; on a fresh start they are recomputed
                // from the arrays.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_types, com.mivorio.dev430593.app453820.R.array.Podcast18813_track_files);
            }

            if (Podcast18813_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(com.mivorio.dev430593.app453820.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 is the track-info view, dialog 3 the indeterminate getting-track-info progress.
     * Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not reopened after
     * recreation. Cancelling dialog 3 stops the running fetch and removes the dialog, but only
     * while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                int layoutId = com.mivorio.dev430593.app453820.R.layout.audio_track_info;
                this.trackInfoView = LayoutInflater.from(this).inflate(layoutId, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.mivorio.dev430593.app453820.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps share as an always-shown action only when showShareAction is true and refresh only
     * when needRefreshAction is true. The refresh item is stored for later show and hide calls,
     * and a refresh that started before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev430593.app453820.R.menu.podcast_list_options_menu, menu);
        MenuItem share;
        if (this.showShareAction) {
            share = menu.findItem(com.mivorio.dev430593.app453820.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev430593.app453820.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev430593.app453820.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev430593.app453820.R.id.refresh);
            if (this.refreshProgressActive) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev430593.app453820.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(com.mivorio.dev430593.app453820.R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track opens the episode screen at the current index only when the service holds
     * this playlist and an index is set; the break inside that check skips the no_current_track
     * toast. Refresh saves the scroll row before expanding. Repeat and shuffle items pass a null
     * status, so they show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent intent;
        switch (item.getItemId()) {
            case com.mivorio.dev430593.app453820.R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (isCurrentList && trackIndex != -1) {
                        intent = new Intent(this, Podcast18813_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast18813_PlaylistManager.setSharedPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev430593.app453820.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case com.mivorio.dev430593.app453820.R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18813");
                break;
            case com.mivorio.dev430593.app453820.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev430593.app453820.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev430593.app453820.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev430593.app453820.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev430593.app453820.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev430593.app453820.R.id.share:
                String msgToShare = "";
                String shareTitle;
                // Share prefers the service's now-playing text when the service is active and the
                // text is neither empty nor the no_track string, followed by the current item's
                // URI. Example: now-playing "Ep 2" gives the listening_to text for "Ep 2", a
                // space, then the URI. Otherwise the playlist's current item is used, and the app
                // name as a last resort.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(this.getString(com.mivorio.dev430593.app453820.R.string.no_track))) {
                        msgToShare = this.getString(com.mivorio.dev430593.app453820.R.string.listening_to, new Object[] { nowPlayingText });
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (msgToShare.length() > 0) {
                            msgToShare = msgToShare + " ";
                        }

                        msgToShare = msgToShare + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msgToShare = this.getListeningToText(this.playlist.getCurrentItem());
                }

                if (msgToShare.length() == 0) {
                    shareTitle = AppUtils.getAppName(this, this.podcastId);
                    msgToShare = this.getString(com.mivorio.dev430593.app453820.R.string.listening_to, new Object[] { shareTitle });
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgToShare);
                this.startActivity(intent);
                break;
            case com.mivorio.dev430593.app453820.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Saves the scroll row and play state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream status, description) is GONE when its
            // text is empty and VISIBLE otherwise. showTrackInfo blanks artist, album and
            // year, so those stay hidden after a fetch.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(com.mivorio.dev430593.app453820.R.string.track_has_no_title));
                        }
                    }

                    View view = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.artist_heading);
                    View swatch = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.artist_line);
                    TextView header = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.VISIBLE);
                        }

                        if (header != null) {
                            header.setText(this.trackInfoArtist);
                            header.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.GONE);
                        }

                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.album_heading);
                    swatch = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.album_line);
                    header = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (swatch != null) {
                            swatch.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setText(this.trackInfoAlbum);
                            header.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (swatch != null) {
                            swatch.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.year_heading);
                    swatch = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.year_line);
                    header = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.VISIBLE);
                        }

                        if (header != null) {
                            header.setText(this.trackInfoYear);
                            header.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.GONE);
                        }

                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.shoutcast_heading);
                    swatch = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.shoutcast_line);
                    header = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.VISIBLE);
                        }

                        if (header != null) {
                            header.setText(this.trackInfoShoutcast);
                            header.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.GONE);
                        }

                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.description_heading);
                    swatch = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.description_line);
                    header = (TextView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.VISIBLE);
                        }

                        if (header != null) {
                            header.setText(this.trackInfoDescription);
                            header.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (swatch != null) {
                            swatch.setVisibility(View.GONE);
                        }

                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                    }
                }
                break;
            // Chooses the fetch by item type: a live stream uses StreamInfoTask unless its URI
            // equals lastBadHtml, in which case empty info is shown at once; an asset opens its
            // file descriptor under the playlist folder for AssetInfoTask; any other item uses
            // RemoteInfoTask on its URI. Each callback object receives this activity and the item.
            case 3:
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    TrackInfoCallback infoListener;
                    if (item.type.isLiveStream()) {
                        if (this.isNewTrackHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            StreamInfoTask infoTask = new StreamInfoTask(new Podcast18813DownloadListener(this, item));
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[] {item.uri});
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        infoListener = new Podcast18813TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String path;
                                String filename = item.uri;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty or missing folder opens "a.mp3".
                                String dir = this.playlist != null ? this.playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + filename;
                                } else {
                                    path = filename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed instead of left spinning.
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }

    /**
     * goto_current_track is visible under the same test that onOptionsItemSelected applies before
     * opening the episode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.mivorio.dev430593.app453820.R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentList = false;
            if (this.playlist != null && this.audioService != null) {
                isCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackIndex = this.playlist.getCurrentIndex();
                isCurrentList = isCurrentList && trackIndex != -1;
            }

            item.setVisible(isCurrentList);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and select ringtone, notification
     * or alarm for pendingItemId. An empty results array, as when the request is interrupted, or a
     * denial does nothing. The pending request is cleared at the end for every code.
     */
    @Override
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] results) {
        int requestId;
        switch (rc) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    requestId = this.pendingItemId;
                    this.setRingtoneOfItem(requestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    requestId = this.pendingItemId;
                    this.setRingtoneOfItem(requestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    requestId = this.pendingItemId;
                    this.setRingtoneOfItem(requestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(rc, permissions, results);
        }

        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    /**
     * Only for expandable playlists: resumes ads, then re-expands when the manager's stored status
     * is EXPANDED, or asks for a load with a one-day maximum age when it is SAVED; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast18813_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
     * Set when the activity is asked to retain an instance across a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track-info scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the key is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    /**
     * Binds the playback service with a START intent unless it is bound or binding. The cache
     * service is started as well as bound, with BIND_IMPORTANT, so it keeps running after onStop
     * unbinds; when already bound, its cache files are reloaded instead. Each of the four local
     * receivers is registered only while its field is null, which onStop restores.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.playbackServiceBound && !this.playbackServiceStarting) {
            this.playbackServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast18813_cache.dat");
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new Podcast18813.AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, audioServiceFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast18813.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Podcast18813.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Podcast18813.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, ringtoneFilter);
            }
        }
    }

    /**
     * Saves expandable playlists unless the manager is already saving, cancels the sync task and
     * unbinds both services. The cache service is detached from the adapter and its cache saved
     * before the reference is dropped, because saveCacheIfChanged is given that reference.
     * Receivers are unregistered and nulled so onStart registers them again, and view references
     * are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast18813_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still in progress counts too, since bindService was already called and needs its
        // matching unbindService.
        if (this.playbackServiceBound || this.playbackServiceStarting) {
            this.unbindService(this.playbackServiceConnection);
            this.playbackServiceBound = false;
            this.playbackServiceStarting = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService((AudioCacheApi) null);
        }

        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A value of -1 leaves toolbarSwatch at its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor) {
        if (swatchRGB != -1) {
            this.toolbarSwatch = swatchRGB;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev430593.app453820.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's shared
     * playlist with repeat reset to OFF and the current shuffle order kept, pass it to the service
     * and rebuild the adapter; LOADED also saves it, and EXPANDED hides refresh progress.
     * NOT_LOADED falls back to expanding from the resource arrays, and an ERROR with status
     * ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode dstMode;
            Playlist newPlaylist;
            boolean isCurrentList;
            if ("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isCurrentList = false;
                // Decided before the playlist is replaced: the service gets the new list
                // afterwards only if it is connected and holds no list or the same playlist as the
                // old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentList = true;
                }

                dstMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list keeps the current shuffle order.
                Playlist.ShuffleMode playbackOrder = getPlaylistOrder();
                newPlaylist = Podcast18813_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = dstMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistToService(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentList = true;
                }

                dstMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistOrder();
                newPlaylist = Podcast18813_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = dstMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistToService(playlist);
                    setupAdapter();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev430593.app453820.Podcast18813.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Reacts to cache broadcasts: status changes redraw the rows; a DELETED URI found in this
     * playlist shows a toast; a LOADED event for audio_cache.dat or this podcast's cache file
     * restarts the sync task and redraws; an ERROR with a non-empty message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            String fromURI;
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    playlist.indexOf(fromURI);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    playlist.indexOf(fromURI);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOf(fromURI);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast18813.this, com.mivorio.dev430593.app453820.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (fromURI != null && (fromURI.equals("audio_cache.dat") || fromURI.equals("Podcast18813_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new Podcast18813.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                ;
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                fromURI = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (fromURI != null && fromURI.length() > 0) {
                    Toast.makeText(Podcast18813.this, fromURI, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and elapsed-time label to SEEK_POSITION (0 when
     * absent), and ERROR shows its message through setStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActiveForPlaylist()) {
                if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app453820.R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    ;
                } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }

        }
    }

    // Brings the cache status of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and reads the activity's fields once into locals, so a field
         * replaced during the run does not switch objects halfway. Each loop checks isCancelled
         * before the next item. Per cached item: a downloaded file that is missing, or with
         * storage unavailable, stops being kept; a DOWNLOADED status not yet marked downloaded is
         * kept if its file exists, else reset to NONE; a QUEUED item is downloaded again when
         * downloads are allowed. Returns true when a state changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataUpdated = false;
            Playlist playlist = Podcast18813.this.playlist;
            AudioCacheService audioCacheService = Podcast18813.this.audioCacheService;
            AudioService audioService = Podcast18813.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean sdCardAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadsEnabled = StorageUtils.isDownloadAllowed();
                AudioItem currentItem;
                boolean isPlayingPlaylist;
                if (audioService != null) {
                    isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist isPlayingPlaylist is false, so
                        // every PLAYING or STREAMING entry below becomes STOPPED.
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int pos = 0; pos < count && !this.isCancelled(); ++pos) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (!sdCardAvailable || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        audioCacheService.setKeepFile(filename, false);
                                        dataUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (sdCardAvailable && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        audioCacheService.setKeepFile(filename, true);
                                    } else {
                                        audioCacheService.setState(
                                                filename, CacheItem.CacheStatus.NONE);
                                    }

                                    dataUpdated = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (downloadsEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    audioCacheService.setState(filename, CacheItem.CacheStatus.STOPPED);
                                    dataUpdated = true;
                                }
                            }

                            // The current track's state then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves the state set above.
                            if (isPlayingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(filename, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(filename, CacheItem.CacheStatus.PLAYING);
                                    }

                                    dataUpdated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(filename, CacheItem.CacheStatus.PAUSED);
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states stay as they
                    // are.
                    int count = playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (!sdCardAvailable || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        audioCacheService.setKeepFile(filename, false);
                                        dataUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (sdCardAvailable && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        audioCacheService.setKeepFile(filename, true);
                                    } else {
                                        audioCacheService.setState(
                                                filename, CacheItem.CacheStatus.NONE);
                                    }
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (Podcast18813.this.recyclerView != null) {
                        RecyclerView.Adapter adapter = Podcast18813.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
