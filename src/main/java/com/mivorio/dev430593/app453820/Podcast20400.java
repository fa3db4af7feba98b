/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService and
 * handles downloads through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers. onStop saves the playlist, cancels the cache sync, unbinds the
 * services and unregisters the receivers. The playlist is either built directly from bundled
 * resource arrays or, when expandable, loaded or expanded by Podcast20400_PlaylistManager, whose
 * broadcasts feed mergePlaylist and updateList. Row context menus are built from cache and player
 * state and dispatched by group id, and setting a sound passes through the write-settings screen
 * and the storage permission before SetRingtoneService is started.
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

/**
 * Implements the click listener for the transport and mode views as well as the PlaylistAdapter's
 * episode-click and context-menu callbacks; updateList hands this activity to the adapter
 * constructor.
 */
public class Podcast20400 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the two download entries of the row context menu: while it is false,
     * onCreateItemContextMenu adds neither Download nor Download and play, whatever the cache
     * state says. Being static, one value is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Wraps the play intent in a service PendingIntent. Android treats PendingIntents whose
     * intents differ only in extras as the same one, so callers pass a distinct requestCode (the
     * context menu passes RequestCodes.next()) to keep each track's extras apart.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's action prefix, the title when non-empty, and a
     * PendingIntent that asks Podcast20400_PlaylistManager to load Podcast20400_playlist.json, the
     * same file used by loadPlaylist, savePlaylist and refreshPlaylist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast20400_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
        }
        Intent loadPlaylistIntent = Podcast20400_PlaylistManager.createLoadIntent(context, "Podcast20400_playlist.json");
        // The nested PendingIntent takes its own request code from RequestCodes.next() rather than
        // reusing the caller's, so its identity does not depend on the outer one.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return playIntent;
    }

    /**
     * Builds share text for an item. A null item gives an empty label; an untitled item uses its
     * URI alone; a titled item becomes the title, an optional parenthesised list of artist, album
     * and abbreviated date joined by commas, a space and the URI. Example: title Ep 5, artist Ann,
     * no album, a date and URI u give Ep 5 (Ann, <date>) u. The label is always substituted into
     * R.string.listening_to, even when it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        Context context = this;
        String trackLabel = "";
        if (item != null) {
            String label = item.title;
            // Untitled item: only the URI is used, and an empty or null URI leaves the label
            // empty.
            if (label == null || label.length() <= 0) {
                label = item.uri;
                if (label != null && label.length() > 0) {
                    trackLabel = item.uri;
                }
            } else {
                String artistName = item.artist;
                String albumName = item.album;
                String dateText = item.date;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasDate = (dateText != null && dateText.length() > 0);
                // The parentheses are written only when at least one of artist, album or date is
                // present, and a comma precedes a part only when an earlier part was already
                // written.
                if (hasArtist || hasAlbum || hasDate) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artistName;
                        if (hasAlbum) {
                            label = label + ", " + albumName;
                        }
                        if (hasDate) {
                            // The stored date text is parsed by DateParser, converted to
                            // milliseconds with getTime and formatted with FORMAT_SHOW_DATE and
                            // FORMAT_ABBREV_ALL for the current locale.
                            label = label + ", " + DateUtils.formatDateTime(context, DateParser.parse(dateText).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        label = label + albumName;
                        if (hasDate) {
                            label = label + ", " + DateUtils.formatDateTime(context, DateParser.parse(dateText).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        label = label + DateUtils.formatDateTime(context, DateParser.parse(dateText).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label = label + ")";
                }
                // The title is non-empty in this branch, so exactly one space separates the title
                // part from the URI.
                trackLabel = label.length() > 0 ? label + " " : label;
                trackLabel = trackLabel + item.uri;
            }
        }
        return context.getString(R.string.listening_to, trackLabel);
    }

    /**
     * Context-menu group ids: every entry's group encodes the action and its item id the track
     * index. The values 1 to 3 also serve as the ringtone type codes passed to
     * setRingtoneWithPermission and as the permission request codes handled in
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_GET_INFO = 6;
    /**
     * Managed-dialog ids for showDialog; they are numbered separately from the menu groups, so
     * sharing the values 2 and 3 with them causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STATUS = 3;
    /**
     * Groups for the download and playback entries built in onCreateItemContextMenu and handled in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Key for the first fully visible row in this activity's own SharedPreferences; the keys after
     * it are used only in the instance-state Bundle.
     */
    private static final String SCROLL_POSITION_KEY = "listIndex";
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate; together they
     * carry the track-info dialog, the pending info fetch, the refresh flags and the status line
     * across recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_AVAILABLE_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Starting-intent extras. AUTOPLAY_TRACK names a track index to play once both the service and
     * the playlist are ready; onCreate reads it only when there is no saved state, so a recreated
     * screen does not play it again.
     */
    private static final String AUTOPLAY_FLAG = "fromNotification";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Shared helper that isParentReachable consults.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the playlist comes from Podcast20400_PlaylistManager (saved JSON or expansion)
     * instead of being built directly from resources; it decides whether onRestart reloads and
     * onStop saves the playlist, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service connects or updateList runs with a service
     * present; both of those clear it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Track-info dialog state. showingTrackInfo marks the dialog as open so onCreate can rebuild
     * it after recreation; the text fields fill its sections in onPrepareDialog and
     * trackInfoScrollY restores its scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Whether the refresh menu entry is offered; onCreate sets it for expandable playlists and it
     * is kept across recreation.
     */
    private boolean refreshAvailable;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable, so onCreate knows the status dialog must be shown again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so the status dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI for which isNewHtml reports false, so onPrepareDialog skips the stream query for that
     * live stream and opens the dialog with empty stream info. It is saved and restored with the
     * instance state; volatile makes the latest write visible to reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate reads it from AppUtils; used to name the app in fallback share text.
     */
    int podcastId = -1;

    /**
     * refreshItem is the refresh menu entry, null while the menu is unbuilt or refresh is
     * unavailable. refreshInProgress records that progress must be shown once the entry exists,
     * and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean isRetaining;

    /**
     * Sound request waiting on a permission: the type code (1 ringtone, 2 notification, 3 alarm)
     * and the track index. Both are -1 when nothing is pending, and every denial, cancel and
     * completion path resets them.
     */
    private int pendingStorageRequest = -1;
    private int pendingStorageAction = -1;

    /**
     * Last text put in the track title view; it is saved so an error message survives recreation.
     */
    private String statusText;

    /**
     * cacheStarted is set before the cache service bind, so a second onStart before the connection
     * arrives does not bind again; cacheBound is set once connected. cacheTrack is cleared on
     * disconnect.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheTrack;
    private boolean cacheStarted;

    /**
     * Default play mode, read again from PodcastPreferences in every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * One Toast shared by the shuffle and repeat toggles, so repeated taps replace its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceStarting marks a bind that was requested but has not yet connected; onStop unbinds
     * when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Capabilities checked by the set-ringtone, notification and alarm branches of
     * onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    protected RecyclerView recyclerView;
    /**
     * The list shown on screen. It can be swapped for the service's own instance when both
     * describe the same playlist, or for a list delivered by the playlist manager.
     */
    private Playlist playlist;
    /**
     * Set when the cache service connects and cleared in onStop; while it is null, several actions
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Latest cache reconciliation task; startCacheSync cancels the previous one before replacing
     * it and onStop cancels the last one.
     */
    private PlaylistCacheTask syncTask;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Local broadcast receivers, registered in onStart only while null and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility flag for the blinking elapsed-time view, flipped on each run of blinkTask.
     */
    private boolean blinkVisible = false;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * canShare gates the per-row Share entry and its handler; shareVisible shows the action-bar
     * share entry as an icon, and without it the entry is removed from the menu.
     */
    private boolean canShare = false;
    private boolean shareVisible = false;

    /**
     * The no-argument constructor ties the Handler to the looper of the thread that builds the
     * activity, the main thread, so work posted from showTrackInfo can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, -1 for none; consumed by whichever of onServiceConnected and
     * updateList first runs with both service and playlist present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles playlists: a service with no list or an
     * empty one gets this screen's list; a service holding the same playlist has its instance
     * adopted here so rows show its current index and state; a service holding a different
     * playlist is left untouched, so its playback continues.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference; serviceBound is set even if
            // that yields null, in which case the playlist work below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Cache states are reconciled now that the player state is available.
                startCacheSync();

                // An explicit autoplay track takes precedence over pendingAutoPlay; both are
                // cleared here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so goto_current_track visibility reflects the connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat and merges
     * Podcast20400_cache.dat, the same pair onStart reloads when already bound and the only names
     * whose LOADED broadcasts trigger a resync; it then gives the service to the adapter and
     * starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast20400_cache.dat");

            // Autoplay is re-enabled on the player only when the player holds this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache source so rows stop querying the disconnected service;
            // audioCacheService itself is dropped only in onStop.
            cacheBound = false;
            cacheTrack = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * Alternates the elapsed-time view between visible and invisible on each run; while the view
     * has not been looked up, nothing changes and the flag keeps its value.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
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

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available: the bar receives -1 and the time
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reschedules itself one second later only while the service
                    // reports playing, so the loop ends on its own when playback stops or pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast20400.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the bound service holds this same playlist; prev, next and
     * AudioServiceReceiver use it to decide whether service commands and broadcasts apply to this
     * screen.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * WRITE_SETTINGS became a separately granted permission in API 23; on older versions it is
     * treated as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS. The pending pair is recorded first so
     * the permission callbacks can find the track. With storage permission held, setRingtone runs
     * at once; otherwise the permission is requested with the type code as request code, preceded
     * by a rationale dialog when Android asks for one.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingStorageRequest = ringtoneType;
        pendingStorageAction = trackIndex;

        // Check if the storage permission is already available.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; anything other than the
                                // positive button abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result callback is called in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Podcast20400.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingStorageRequest);
                                        break;
                                    default: //BUTTON_NEGATIVE
                                        pendingStorageRequest = -1;
                                        pendingStorageAction = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or a touch outside also abandons the
                                // request, because no button callback runs then.
                                pendingStorageRequest = -1;
                                pendingStorageAction = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage permission is available.
            switch (ringtoneType) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
                // nothing, but the pending pair is still cleared below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingStorageRequest = -1;
            pendingStorageAction = -1;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through.
     * The outcome is handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Uses the same JSON file name as savePlaylist, refreshPlaylist and buildPlayIntent, so
        // all of them work on one saved playlist.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.action.LOAD", null,
                this, Podcast20400_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast20400_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Called from a TrackInfoTask callback, so the UI work is posted to the main-thread handler.
     * infoTask and trackInfoItem are cleared first, so a state save after this point does not ask
     * for a new fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the info dialog opens.
                    removeDialog(DIALOG_STATUS);
                    String lineBreak = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity and means there is no stream
                    // data; onPrepareDialog passes the same value when it skips the query.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song is appended after a blank line: title T
                            // and song S give T, an empty line, then S.
                            trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Status, current and unique listeners, peak, maximum and bitrate each go
                        // on their own line; a status of 0 reads as offline and any other value as
                        // online.
                        trackShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only title, stream details and description can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Changes only the on-screen playlist's shuffle mode; the service is not told here. The toast
     * appears only for a non-empty message, so menu choices that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the repeat mode to both the service and the on-screen playlist, then stores it; a
     * null message skips the toast, as the menu paths do.
     */
    @SuppressWarnings("deprecation")
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode name goes under REPEAT_MODE in a private preferences file, and commit writes it
        // synchronously. Lists delivered by the playlist manager or built in onCreate start with
        // repeat OFF regardless of this value.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE",
                        mode.name());
                preferencesEditor.commit();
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

    /**
     * One listener serves both buttons, so it has to branch on which button was pressed; the
     * cancel listener covers dismissals that press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false when the given cache service is null or the name is null or empty, so callers
     * treat such items as not on disk.
     */
    private static boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null counts as not new. Any other value that differs from lastBadHtml counts as new, including
     * when lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = false;
        if (html != null) {
            isNewHtml = !html.equals(lastBadHtml);
        }
        return isNewHtml;
    }

    /**
     * First step of setting a sound on API 23 and later: WRITE_SETTINGS cannot be asked for
     * through requestPermissions, so this explains the need and opens the system screen.
     * onActivityResult handles request code 50 by checking the permission again and moving on to
     * the storage step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingStorageRequest = ringtoneType;
        pendingStorageAction = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result callback is called in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the toggle for this app directly instead
                                // of the list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, 50);
                                break;

                            default: //BUTTON_NEGATIVE
                                pendingStorageRequest = -1;
                                pendingStorageAction = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingStorageRequest = -1;
                        pendingStorageAction = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's list
     * is equal to it, only the playback state is copied. If it is neither equal nor the same
     * playlist, nothing changes. For the same playlist, the service list's index is reused when it
     * still matches the playing item; otherwise that item is looked up in the new list by item,
     * then by URI. Example: service index -1, playing URI found at 4, so the new list's current
     * index becomes 4.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist liveList = audioService.getPlaylist();
            if (liveList != null) {
                Playlist.prepare();
                // Callers have already stored the new list in playlist, so this compares the
                // service's list against the new one.
                if (!liveList.isEqualTo(playlist)) {
                    if (!liveList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = liveList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(liveList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            // Falls back to matching by URI when the item itself is not found.
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list's end leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, in which case the new one is handed over
            // without any merging.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily and cached; onStop and playTrack clear the cache so the next
     * call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new reconciliation pass after cancelling any earlier one. Only the latest
     * task is kept in syncTask, which onStop cancels.
     */
    private void startCacheSync() {
        if (syncTask != null) {
            // cancel(true) may interrupt the running pass, and its loop also checks isCancelled on
            // every item.
            syncTask.cancel(true);
        }
        syncTask = new PlaylistCacheTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * Opens the episode screen for a row. The playlist travels through
     * Podcast20400_PlaylistManager.setCurrentPlaylist instead of the intent, and the screen is
     * launched after any interstitial ad through IntentLauncher. Negative indexes are ignored.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20400_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task, closing anything above it,
        // instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast20400_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Transport controls. Play hands this playlist to the service first so the track index refers
     * to it; prev and next command the service only when it holds this playlist, and otherwise
     * just move the list's own cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts at the list's current index, or at 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20400");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu. Handled groups return true even when their guard lets nothing
     * happen; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case CONTEXT_SET_RINGTONE:
                    // Set-sound flow: with WRITE_SETTINGS held, go straight to the storage
                    // permission step; otherwise open the system settings screen first, and
                    // onActivityResult resumes with the same type and index.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case CONTEXT_SET_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case CONTEXT_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case CONTEXT_SHARE:
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String participle = buildTrackLabel(audioItem);
                                // Falls back to naming the app when the label comes back empty.
                                if (participle.length() == 0) {
                                    participle = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, participle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_GET_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only the item is stored here; onPrepareDialog for the status dialog
                            // starts the actual fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_STATUS);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_AND_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            // A fresh request code keeps this track's play PendingIntent separate
                            // from earlier ones.
                            PendingIntent playPendingIntent =
                                    Podcast20400.getPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay extras starts the service and carries
                                // the same request.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20400");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_STREAM:
                // Stream and Play both go through playTrack; this code does not choose between
                // cached file and network.
                case CONTEXT_MENU_PLAY: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20400");
                }
                break;

                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds, so playback of another list is not touched.
                    boolean show = audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (show) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case CONTEXT_MENU_STOP: {
                    boolean show = audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (show) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Rewind: for the current track the player seeks to 0 and the stored progress is
                // zeroed; for other rows only the stored progress is zeroed, which needs the cache
                // service. Rows are redrawn when anything was reset so their progress display
                // updates.
                case CONTEXT_MENU_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean show = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        if (show) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_DELETE: {
                    // Delete goes to the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Restores dialog and refresh state, reads autoplay extras only on first creation, then
     * obtains the playlist: if the manager is still loading or expanding, it waits for that
     * broadcast; if the playlist is expandable, it asks for the saved JSON; otherwise it builds
     * the list from resource arrays and shows it at once.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20400_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        // needDialog becomes true when the info dialog was open or a fetch was pending;
        // loadPlaylist then receives 0 instead of one day.
        boolean needDialog = false;
        if (saveInstanceState != null) {
            showingTrackInfo = saveInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            needDialog = showingTrackInfo;
            lastBadHtml = saveInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = (AudioItem) saveInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                needDialog = true;
            }
            trackTitle = saveInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = saveInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = saveInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = saveInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = saveInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = saveInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = saveInstanceState.getInt(SCROLL_Y_KEY, 0);
            statusText = saveInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status message is put back in the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = saveInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshAvailable = saveInstanceState.getBoolean(REFRESH_AVAILABLE_KEY);
            playlistExpandable = saveInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // Autoplay extras count only on first creation; after recreation the saved state decides.
        Intent startingIntent = getIntent();
        if (startingIntent != null && saveInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra(AUTOPLAY_TRACK, -1);
            startingIntent.getBooleanExtra(AUTOPLAY_FLAG, false);
        }
        pendingAutoPlay = false;

        // A load or expansion started by an earlier instance is still running and its broadcast
        // will deliver the playlist, so no second request is made. On first creation the
        // expandable flag is computed fresh; on recreation the saved flags are kept.
        if (Podcast20400_PlaylistManager.isLoadingOrExpanding(this)) {
            if (saveInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20400_track_types, R.array.Podcast20400_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Progress is shown only for expansion; startRefreshProgress defers it until the menu
            // exists.
            if (Podcast20400_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20400_track_types, R.array.Podcast20400_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Expandable playlists are loaded from the saved JSON with a maximum age of one
                // day, or 0 when a dialog is being restored.
                loadPlaylist(
                        needDialog || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // build the playlist directly from the bundled resources
                Playlist.PlaylistExpander instance = new Playlist.PlaylistExpander(this);
                // Tracks come from four resource arrays of files, titles, descriptions and types,
                // and updateList shows the result immediately.
                instance.path = "Podcast20400/podcast_playlist_31";
                instance = instance.addTracks(this, R.array.Podcast20400_track_files, R.array.Podcast20400_track_titles,
                        R.array.Podcast20400_track_descriptions, R.array.Podcast20400_track_types);
                instance.source = Playlist.PlaylistSource.MANUAL;
                instance.shuffleMode = getShuffleMode();
                // A new list starts with repeat OFF and the current shuffle mode.
                instance.repeatMode = Playlist.RepeatMode.OFF;
                instance.itemClassName = Podcast20400_Episode.class.getName();
                playlist = instance.build();
                updateList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * fills it again before every show.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_STATUS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds and prepares it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_STATUS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share entry is promoted to an always-visible icon when shareVisible is set,
        // otherwise removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when available; a progress request made before the menu existed is
        // replayed now that refreshItem is set.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout used in onCreate.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent =
                        new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                // Share text: when the service is active, its now-playing text (dropped when empty
                // or equal to no_track) wrapped in listening_to, then the current item's URI after
                // a space; otherwise the list's current item through buildTrackLabel; if still
                // empty, listening_to with the app name. Example: now playing T with URI u gives
                // listening_to(T) u.
                String trackName = "";
                if (audioService != null && audioService.isActive()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track))) {
                        trackName = "";
                    } else {
                        trackName = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = buildTrackLabel(currentItem);
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
            }
            handled = true;
            break;

            case R.id.refresh:
                // The scroll position is saved before expanding so updateList restores it when the
                // new list arrives.
                saveListPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20400");

                handled = true;
                break;

            case R.id.goto_current_track: {
                // Jumps to the episode screen only when the service holds this playlist and it has
                // a current track; otherwise a toast explains, and the item counts as handled
                // either way.
                boolean canJump = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    canJump = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (canJump && trackIndex != -1) {
                    Intent listIntent =
                            new Intent(this, Podcast20400_Episode.class);
                    listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    listIntent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast20400_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(listIntent);
                    handled = true;
                }
                if (!handled) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                // Shuffle and repeat menu choices apply only when a playlist exists and show no
                // toast; without a playlist the item falls through to the superclass.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the screen leaves the
        // foreground.
        saveListPosition();
        isRetaining = false;
    }

    /**
     * Fills the managed dialogs before each show. The info dialog shows each of its artist, album,
     * year, stream and description sections, with heading and underline, only when that text is
     * non-empty. The status dialog starts the fetch for trackInfoItem, choosing the task by item
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while the dialog is marked open and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_STATUS) {
            // Fetch selection: live streams use StreamInfoTask on the URI, assets use
            // AssetInfoTask on an asset descriptor, and other items use RemoteInfoTask on the URI.
            // Each task is stored in infoTask so it can be cancelled.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried only when their URI differs from lastBadHtml. Otherwise
                // the dialog opens at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Downloader.DownloadListener callback = new Podcast20400DownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback listener = new Podcast20400TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        String fileName = audioItem.uri;
                        try {
                            // Asset paths get the playlist folder as prefix when it is set: folder
                            // f and file a.mp3 give f/a.mp3.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                fileName = dir + "/" + fileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            // When the asset cannot be opened the fetch is abandoned. The removal
                            // is posted because showDialog shows the dialog only after this method
                            // returns, so a direct removal would come before it appears.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_STATUS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the dialog is removed once it
                // has been shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_STATUS);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the list has a
     * current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            item.setVisible((this.playlist != null) && (this.audioService != null) &&
                    (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the type codes from setRingtoneWithPermission; on a grant the
     * stored track index is used. The pending pair is cleared whatever the outcome, including
     * unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingStorageAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingStorageAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingStorageAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingStorageRequest = -1;
        pendingStorageAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are checked again: EXPANDED status triggers another
        // expansion, SAVED a reload of the JSON with a one-day maximum age, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast20400_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // A pending fetch item is saved only when present, so its absence on restore means there
        // is no fetch to resume.
        if (trackInfoItem != null) {
            saveInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        saveInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        saveInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view, since trackInfoScrollY is
        // not updated while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        saveInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        saveInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        saveInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        saveInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        saveInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        saveInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        saveInstanceState.putBoolean(START_PROGRESS_KEY, refreshInProgress);
        saveInstanceState.putBoolean(REFRESH_AVAILABLE_KEY, refreshAvailable);
        saveInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        saveInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player and cache services and registers the receivers. The player service is only
     * bound, and BIND_AUTO_CREATE creates it; the cache service is also started, so it keeps
     * running after onStop unbinds. When the cache service is already bound, its cache files are
     * reloaded instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            // Set before binding so a repeated onStart does not bind again while the connection is
            // pending.
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service bind starts only when it is neither bound nor already requested.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // BIND_IMPORTANT asks Android to treat the cache service as important to this activity
            // when ranking processes.
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast20400_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast20400_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Rows drop the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // The cache is saved while audioCacheService still refers to the service; the reference is
        // cleared only after unbinding below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start, and any
        // refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColorId) {
        // A colour of -1 is ignored, keeping the previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the row menu; every entry uses the action as group id and the row index as item id.
     * Info is always added and Share when canShare; every other entry needs the cache service.
     * Remote items not yet downloaded get download, cancel, stream, pause, stop and rewind entries
     * based on cache state; other items get play, pause, stop, rewind and delete entries based on
     * the playlist's playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            String fileUri;
            AudioItem audioItem = playlist.getItem(itemIndex);
            CacheItem.CacheStatus cacheStatus;
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(CONTEXT_GET_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            if (audioCacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        fileUri = audioItem.uri;
                        cacheStatus = audioCacheService.getState(fileUri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; Download and play is also hidden while streaming.
                        boolean show = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;

                        if (show) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_PLAY_AND_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    fileUri = audioItem.uri;
                    cacheStatus = audioCacheService.getState(fileUri);

                    // Cancel is offered only during an active download.
                    if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fileUri = audioItem.uri;
                    cacheStatus = audioCacheService.getState(fileUri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streaming = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING;
                    if (streaming) {
                        menu.add(CONTEXT_MENU_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the row to be the current track of the service's playlist while
                    // playing; Stop also accepts paused. Rewind appears when the player is past 0,
                    // or for other rows when stored progress above 0 exists.
                    boolean canPlay = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(itemIndex);
                    if (canPlay && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESET, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_RESET, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean canPlay = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemIndex);
                    // In this branch the state comes from playlist.playbackState, which
                    // mergePlaylist copies from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!canPlay || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        // Pause while playing or preparing; Stop in any state other than stopped.
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESET, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_RESET, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete only for items whose file has been downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(CONTEXT_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent check to the shared helper with the key material.
        return parentHelper.isReachable(this, "material");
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from opening the write-settings screen. The result code is not
        // consulted; the permission is checked directly, and if it is granted and a request is
        // pending the storage step continues, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1 && pendingStorageAction != -1) {
                    setRingtoneWithPermission(pendingStorageRequest, pendingStorageAction);
                }
            } else {
                pendingStorageRequest = -1;
                pendingStorageAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20400_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, deletions produce a
     * toast only for URIs in this playlist, reloads of either cache file start a resync and
     * redraw, and errors with a message are shown as a toast.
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
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fileUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // Deletions of URIs not in this playlist produce no toast.
                if (fileUri != null && fileUri.length() > 0 && playlist != null &&
                        playlist.indexOf(fileUri) != -1) {
                    Toast.makeText(Podcast20400.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a resync; other file
                    // names are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast20400_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast20400.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts are handled only when the service holds this playlist. State changes
     * redraw the rows, position changes move the seek bar and time, and errors go to the status
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback leave this screen unchanged.
            if (!isPlaybackActive()) {
                return;
            }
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
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Playlist manager results. A loaded or expanded playlist replaces the shown one with repeat
     * OFF and the previous shuffle mode, is merged into the service and shown, and is handed to
     * the service when the service had no list or the same one. PLAYLIST_NOT_LOADED triggers
     * expansion from resources, and an expansion error stops the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so this compares the service's list with
                // the old on-screen list.
                boolean canSwitchPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the new list.
                Playlist.ShuffleMode shuffleMode = Podcast20400.this.getShuffleMode();
                Playlist newPlaylist = Podcast20400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast20400.this.playlist = newPlaylist;
                    Podcast20400.this.playlist.repeatMode = repeatMode;
                    Podcast20400.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Podcast20400.this.playlist);

                    updateList();

                    // A loaded list is saved again here; the expanded case relies on
                    // SAVE_AFTER_EXPANDING in refreshPlaylist instead.
                    savePlaylist();

                    if (canSwitchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist is not loaded, the list is expanded from the resource
                // arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canSwitchPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast20400.this.getShuffleMode();
                Playlist newPlaylist = Podcast20400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast20400.this.playlist = newPlaylist;
                    Podcast20400.this.playlist.repeatMode = repeatMode;
                    Podcast20400.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Podcast20400.this.playlist);

                    updateList();

                    if (canSwitchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops even when the manager delivered no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shuffle mode comes from the on-screen playlist first, then from the service, and otherwise
     * defaults to SEQUENTIAL.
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
     * Plays a row: marks it current, hands this playlist to the service with autoplay, and sends
     * PLAY with the index. The index is set on the playlist even when no service or item is
     * available, in which case nothing else happens.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A non-negative stored progress becomes SEEK_TO, so playback resumes where it
                // stopped; a value of 0 starts from the beginning.
                int offset = audioCacheService.getProgress(audioItem.uri);
                if (offset >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", offset);
                }
            }
            startService(playIntent);

            // Cleared so setStatusText looks the view up again.
            trackTitleView = null;

            // If the service was not yet bound, the started service is also bound so the
            // connection callback can attach it.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of setting a sound. Checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a phone radio; each failure shows
     * a toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds are allowed
                        // without it.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(Podcast20400.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows refresh progress by expanding the refresh entry's action view; before the menu entry
     * exists it only sets refreshInProgress, so onCreateOptionsMenu can do it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save it to the
     * JSON file. The manager's current playlist is first set to a list built with the same path,
     * source, modes and item class as in onCreate but without adding tracks. PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status ends the progress started here.
     */
    private void refreshPlaylist() {
        Intent refreshIntent;
        refreshIntent = new Intent("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast20400_PlaylistManager.class);
        Playlist.PlaylistExpander instance = new Playlist.PlaylistExpander(this);
        instance.path = "Podcast20400/podcast_playlist_31";
        instance.source = Playlist.PlaylistSource.MANUAL;
        instance.shuffleMode = getShuffleMode();
        instance.repeatMode = Playlist.RepeatMode.OFF;
        instance.itemClassName = Podcast20400_Episode.class.getName();
        Podcast20400_PlaylistManager.setCurrentPlaylist(instance.build());
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20400_track_files);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20400_track_titles);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20400_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20400_track_types);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast20400_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshProgress();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not the intent; only the file
     * name travels as an extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.action.SAVE", null,
                this, Podcast20400_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast20400_playlist.json");
        Podcast20400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the current playlist, restores the scroll position, then runs any pending autoplay.
     * Autoplay starts only when the service is stopped, or paused on another playlist, so paused
     * playback of this list is left alone; the pending request is cleared either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // First call creates the adapter with this activity as its listeners; later calls only
            // swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast20400));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache service is passed only when bound, so a bound one already held by the
                // adapter is never cleared here.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean canJump = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canJump)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean canJump = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canJump)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, in which
     * case 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(SCROLL_POSITION_KEY,
                            listIndex);
                    // Playback state name and current index are stored next to the scroll position
                    // under playerState and currentTrack.
                    if (playlist != null) {
                        preferencesEditor.putString("playerState",
                                playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top when nothing was saved.
            int listIndex = settings.getInt(SCROLL_POSITION_KEY,
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistCacheTask() {
        }

        /**
         * Rules per cached item: a downloaded flag without its file, or without storage, drops
         * keep-file; a DOWNLOADED status without the flag keeps the file if present, else resets
         * to NONE. With the player service, queued remote non-live items start downloading when
         * allowed, PLAYING or STREAMING on a non-current item becomes STOPPED, and the current
         * item takes its state from the player. Any change sets pruned, which makes onPostExecute
         * redraw.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean pruned = false;
            // Read once, so fields that onStop or a broadcast changes are not reread here.
            final Playlist playlist = Podcast20400.this.playlist;
            final AudioCacheService audioCacheService = Podcast20400.this.audioCacheService;
            final AudioService audioService = Podcast20400.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are read once per pass.
                boolean cacheAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();

                    // Each iteration checks isCancelled, so a newer sync or onStop ends the loop
                    // between items.
                    for (int i = 0, n = itemCount; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.isInCache(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepFile(fileUri, false);
                                        pruned = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A file found on disk sets keep-file; a missing one resets
                                    // the status to NONE, and the item is marked changed either
                                    // way.
                                    if (cacheAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepFile(fileUri, true);
                                    } else {
                                        audioCacheService.setState(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    pruned = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued items start downloading only when downloads are allowed
                                // and the item is remote and not a live stream.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Only the current track of the service's playlist may stay
                                    // PLAYING or STREAMING.
                                    audioCacheService.setState(fileUri, CacheItem.CacheStatus.STOPPED);
                                    pruned = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays,
                            // depending on isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fileUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(fileUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    pruned = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fileUri, CacheItem.CacheStatus.PAUSED);
                                    pruned = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; no player states are
                    // written.
                    int itemCount = playlist.size();

                    for (int i = 0, n = itemCount; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (audioCacheService.isInCache(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepFile(fileUri, false);
                                        pruned = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepFile(fileUri, true);
                                    } else {
                                        audioCacheService.setState(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    pruned = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return pruned;
        }

        @Override
        protected final void onPostExecute(Boolean pruned) {
            // Rows are redrawn only when some cache state changed.
            if (!isCancelled() && pruned.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
