/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService and AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers. onStop saves an expandable playlist unless a save is already running,
 * cancels the background sync, and unbinds and unregisters everything, so service references and
 * receivers live only between those two calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by Podcast15895_PlaylistManager, whose broadcasts swap it in, pass
 * it to the audio service and redraw the list. Toolbar buttons and per-episode context menu items
 * become intents or direct service calls, and CacheSyncTask reconciles each entry's cache state
 * with the files on disk and with the player.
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
import java.util.Date;

/**
 * Acts as the click, episode-click and context-menu listener for its own list: refreshList passes
 * this activity three times to the PlaylistAdapter constructor, so rows report back into
 * onEpisodeClick and onCreateItemContextMenu here.
 */
public class Podcast15895 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    // dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PROPERTIES = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Cache files selected on the cache service each time it connects or the activity starts while
     * bound; a LOADED broadcast naming either of them restarts the sync.
     */
    private static final String FILE_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast15895_cache.dat";
    /**
     * Saved playlist file name shared by the load, save and expand requests and by the load
     * PendingIntent nested in play intents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15895_playlist.json";

    /**
     * PLAYER_STATE_KEY is written to preferences by saveListPosition; the other keys down to
     * STATUS_TEXT_KEY name values in the instance-state bundle.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Bundle keys for the track info texts, saved in onSaveInstanceState and read back in onCreate
     * so a recreated info dialog shows the same content.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    /**
     * Activity-private preference keys: LIST_INDEX_KEY holds the first fully visible row and
     * CURRENT_TRACK_KEY the playlist's current index, both written by saveListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Key under which setRepeatMode stores the repeat mode's enum name in a named preferences
     * file.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Joined with PLAYLIST_ASSET as "Podcast15895/podcast_playlist_18" to form the expander path
     * in both onCreate and requestPlaylistExpand.
     */
    private static final String PLAYLIST_FOLDER = "Podcast15895";
    private static final String PLAYLIST_ASSET = "podcast_playlist_18";

    /**
     * Static, so its value is shared by every instance of this activity; it gates the Download and
     * Download-and-play context items.
     */
    private static boolean downloadsAllowed;
    /**
     * Shared checker used by isParentReachable with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check it for null
     * because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceStarted turns true as soon as onStart requests the bind, before the connection
     * arrives, so a second onStart in between does not bind twice; cacheServiceBound turns true
     * only once connected. onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent sync task; startCacheSync cancels it before replacing it and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info texts filled by applyTrackInfo or by the asset-failure fallback, rendered by
     * onPrepareDialog and saved across recreation; a null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is in progress, and
     * onCreate treats a restored non-null value as an interrupted fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * Uri compared in isNewHtml; volatile so a value written on another thread is seen by the UI
     * thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager; it selects the
     * asynchronous load path in onCreate and enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean startFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the options menu exists or whenever the refresh action is
     * hidden.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner start requested before the menu existed; onCreateOptionsMenu replays it
     * and it survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK or cancel clears it, and a saved true value
     * makes onCreate reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCache;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarSwatch;
    private String statusText;
    /**
     * -1 means not yet looked up; onCreate then fetches it from AppUtils.
     */
    int podcastId = -1;
    /**
     * Ringtone request parked across permission and settings dialogs; -1 in either field means
     * nothing is pending, and each outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * audioConnecting covers the gap between bindService and onServiceConnected; onStop unbinds
     * when either flag is set, because a requested bind still holds the connection until it is
     * unbound.
     */
    private boolean audioBound = false;
    private boolean audioConnecting = false;
    /**
     * These flags gate the ringtone, notification-sound, alarm and share actions in the context
     * menus.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; track info results use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;
    private int autoPlayTrack = -1; // auto-play this track on start

    /**
     * Binding callback for the audio service. If the service already holds a non-empty playlist
     * equal to ours, its object replaces ours because it carries the current track's playback
     * state; otherwise the service is given our playlist. Then a pending auto-play track, or else
     * a start-first-track request, is played once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded there, so ours is
                // handed over in the else branch.
                if (p != null && p.size() != 0) {
                    if (playlist.isEqualTo(p)) {
                        // replace our playlist with audioService's because it
                        // has the playback state of the current track
                        // which we need
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // The adapter must show the adopted object, or row states would come from
                        // the replaced copy.
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Both the playlist and the service now exist, so the sync can reconcile playing
                // and paused states as well as downloads.
                startCacheSync();
                // autoPlayTrack takes precedence over startFirstTrack; both are cleared here so
                // refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFirstTrack = false;
                } else if (startFirstTrack) {
                    playTrack(0);
                    startFirstTrack = false;
                }
            }
            // onPrepareOptionsMenu needs audioService to decide whether "go to current track" is
            // visible, so the menu is rebuilt once the service arrives.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding callback for the cache service: selects this screen's cache files, hands the service
     * to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // setCurrentFile comes before loadAndMerge, the same order onStart uses when the
            // service is already bound.
            cacheService.setCurrentFile(FILE_CACHE_FILENAME);
            cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);

            // make sure autoPlay is true
            // because cacheService might not be bound when audioService gets bound
            if (audioService != null && playlist != null
                    && playlist.isEqualTo(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // Rows read download and progress state from the service, so the adapter needs it as
            // soon as it is bound.
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses the service as well, so rows stop querying a disconnected
            // instance.
            cacheServiceBound = false;
            audioCache = null;
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the flag, so successive ticks alternate the time text between shown
            // and hidden.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text. It reposts itself after 1000 ms
     * only while the service reports playing, so it stops by itself after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Wraps the play intent for use after a download finishes. PendingIntents with the same
     * request code and an equal intent, ignoring extras, are the same object and keep their old
     * extras with flags 0, so callers pass a fresh RequestCodes.next() value per track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist p, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, p, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when there is a playlist, the manager package prefix and an optional title. It
     * also nests a PendingIntent that starts Podcast15895_PlaylistManager loading
     * PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist p, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (p != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", p.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15895_PlaylistManager.getPackagePrefix());
        // The title extra is left out when null or empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent playlistIntent = Podcast15895_PlaylistManager.newLoadIntent(context, PLAYLIST_FILENAME);
        // A new request code keeps this load PendingIntent from matching an earlier one that
        // carries other extras.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * Builds share text "title (artist, album, date) uri", leaving out empty parts and the
     * brackets when all three are empty; without a title only the uri is used, and a null item
     * gives empty text. For title "Intro", album "Show" and no artist or date, the text is "Intro
     * (Show) " plus the uri, wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    label += " (";
                    // With an artist, album and date follow it after commas; without one, the
                    // album leads and the date follows; the date alone otherwise, so no leading
                    // comma appears.
                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", ";
                            label += album;
                        }

                        if (hasDate) {
                            label += ", ";
                            // The date string is parsed and formatted for the device locale as an
                            // abbreviated date.
                            Date parsedDate = DateParser.parse(date);
                            label += DateUtils.formatDateTime(Podcast15895.this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasDate) {
                                label += ", ";
                                Date parsedDate = DateParser.parse(date);
                                label += DateUtils.formatDateTime(Podcast15895.this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                label += DateUtils.formatDateTime(Podcast15895.this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    label += ")";
                }
                // The label is non-empty here because the title is, so a space always separates it
                // from the uri.
                trackText = (label.length() > 0) ? label + " " : label;
                trackText += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Parks the request, then checks storage write permission. If granted, the sound is set at
     * once and the request cleared. If not, the system request uses the type as its request code,
     * so onRequestPermissionsResult cases 1, 2 and 3 know which sound to set; a rationale dialog
     * comes first when the system asks for one.
     */
    private void requestRingtone(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        int response = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (response != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The parked type is the request code read back by
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast15895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        // canceled
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the parked request.
            switch (type) {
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
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is forwarded as
     * MAX_AGE_MILLISECS: onCreate passes 0 while track info was shown or fetched and one day
     * otherwise, and onRestart passes one day.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.action.LOAD", null,
                this, Podcast15895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the fetched info. Clearing infoTask and pendingTrackItem first marks the fetch
     * finished, so a later save no longer records it. The dialog swap is posted to the main-thread
     * handler, removing the spinner before the info dialog opens with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        // The service reads the shuffle mode from the playlist it plays.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(statusText);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and the playlist, then writes its enum name, for example
     * "ONE_TRACK", under REPEAT_MODE_KEY; commit writes synchronously before returning. A
     * non-empty status text is shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Fills the info fields from the item and optional stream info. With real stream info the
     * title gets the stream's song title after a blank line when it has one, and the shoutcast
     * text lists status, current and unique listeners, peak, maximum and bitrate one per line.
     * Artist, album and year are always set empty, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The comparison is by reference, so only the exact StreamInfo.empty() instance counts as
        // no info.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A status of 0 is shown as offline and any other value as online.
            int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(resId)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by which == BUTTON_POSITIVE; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a missing cache service or an empty path; otherwise the name is resolved through
     * the service's getFilePath and checked on disk.
     */
    private boolean isFileOnDisk(AudioCacheService cache, String filePath) {
        return cache != null &&
                filePath != null && filePath.length() > 0 &&
                new File(cache.getFilePath(filePath)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a live stream whose uri equals
     * it skips the network fetch in onPrepareDialog and shows empty info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    static String formatTime(int pos) {
        return TimeFormatter.formatTime(pos);
    }

    /**
     * From Android 6.0 on, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. After confirmation the app's settings page opens for
     * result, and onActivityResult retries the parked request; cancelling clears it.
     */
    private void requestWriteSettings(int pendingRingtoneType, int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // canceled
                                Podcast15895.this.pendingRingtoneType = -1;
                                Podcast15895.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast15895.this.pendingRingtoneType = -1;
                        Podcast15895.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playback. If the service
     * plays the playlist being replaced, only the playback state is copied across. If it plays one
     * equal to p, the current index is carried over, searched again in p when the old index does
     * not match the service's current item. If it plays neither, the method returns and the
     * service keeps its own playlist.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // if audioService isn't playing our playlist, it must be playing the one being applied;
                // then carry its current track over to the new playlist
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isEqualTo(p)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The search tries the item, then its uri; a current item at index 3 in the
                    // old list that sits at 5 in p makes p's current index 5, while a miss leaves
                    // p's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // see if we can find audioService's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // first, try to match by item
                            index = p.indexOf(item);
                            if (index == -1) {
                                // as a last resort, try to match by uri
                                index = p.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // Copying the state lets p report the same playing or paused status the service
                // has.
                p.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setStatusText(final String text) {
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Marks the track current, then sends an explicit play intent for it. Nothing is sent unless
     * the adapter returns an item for the index and the service is bound. A saved cache position
     * for the track's uri is added as SEEK_TO when non-negative, so playback resumes there. If the
     * service is not yet bound, the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // get a seek position for the track we're playing
                int seekPosition = cacheService.getProgress(selectedItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);

            // Dropping the cached view makes the next setStatusText look the title view up again.
            trackTitleText = null;

            if (!audioBound) {
                audioConnecting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * phone hardware for the ringtone type only. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * outcome arrives as a local broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            if (item.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are allowed on devices without a phone radio; only the
            // ringtone needs one.
            if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts the playlist manager expanding the resource arrays into the saved playlist file. A
     * new playlist from the expander, with the same path, the current shuffle mode and repeat OFF,
     * is placed in the manager first; the intent then carries the four array ids and asks for a
     * save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast15895_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER + "/" + PLAYLIST_ASSET;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast15895_Episode";
        Podcast15895_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15895_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15895_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15895_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15895_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners, and later only swaps
     * in the current playlist and bound cache service. The saved scroll position is restored each
     * time. Then a pending auto-play or start-first request is handled, but only once the service
     * is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // set up the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast15895));
        } else {
            // add the current playlist to the adapter
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache service is passed only when bound, so a null does not overwrite a
                // service the adapter already has.
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();
        // make sure the service is playing the track we intended
        if (playlist != null && audioService != null) {
            // Precedence makes this isStopped() || (isPaused() && !playlistActive). A requested
            // track starts on a stopped player, or replaces a paused track from another playlist.
            // It never replaces a playing track. autoPlayTrack is cleared either way, so the
            // request fires at most once.
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isEqualTo(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request nothing happens unless startFirstTrack is set; the
                // early return leaves it untouched.
                if (!startFirstTrack) {
                    return;
                }
                boolean playlistActive = playlist.isEqualTo(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
            }
            startFirstTrack = false;
        }
    }

    /**
     * Precedence: the playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as with an empty list. With a playlist
     * it also saves the playback state name and current index. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the permission at
     * install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so repeated syncs
     * queue rather than overlap. Each call cancels the previous task, and onStop cancels the
     * most recently started one.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts a task already running; its loops check isCancelled before
        // each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount yields false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner needs the refresh menu item; before the menu exists the request is parked in
     * progressPending.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item so a later menu build does not start the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is not put in the intent; it is placed in the manager's current-playlist slot
     * before the service is started, so that order must stay.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.action.SAVE", null,
                this, Podcast15895_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast15895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored. The playlist is handed to the episode screen through the
     * manager, and the launch waits on AdLoader.showInterstitial.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15895_Episode.class);
        // CLEAR_TOP removes activities above an existing episode screen instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast15895_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-track menu: Track info first and Share last when enabled; everything between
     * needs the cache service. Remote items not yet downloaded get download, cancel, stream,
     * pause, stop and rewind items from cache and live service state. Local or downloaded items
     * get play, pause, stop, rewind and delete from the playlist's stored playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(MENU_GROUP_PROPERTIES, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                if (downloadsAllowed) {
                    String uri = item.uri;
                    boolean addDownload = false;
                    CacheItem.CacheStatus status;
                    // Downloading is offered only from a state other than QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. NONE gives "Download and play" and "Download";
                    // STREAMING gives "Download" alone, because the next check drops "Download and
                    // play".
                    if (cacheService != null &&
                            (status = cacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING) {
                        addDownload = true;
                    }
                    if (addDownload) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                boolean isDownloading = cacheService != null && cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                String itemUri = item.uri;
                boolean addStream = false;
                CacheItem.CacheStatus status;
                // Stream is offered unless the entry is streaming, downloading, downloaded or
                // playing; with state NONE and downloads allowed the menu shows Download and play,
                // Download and Stream.
                if (cacheService != null &&
                        (status = cacheService.getState(itemUri)) != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING) {
                    addStream = true;
                }
                if (addStream) {
                    menu.add(MENU_GROUP_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // A track is current only when the service plays this same playlist and the
                // playlist's current index is this track.
                boolean isCurrent = audioService != null && playlist.isEqualTo(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                }
                // Stop needs a playing or paused current track, and rewind also a position past 0;
                // a track that is not current gets rewind when the cache holds saved progress
                // above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = audioService != null && playlist.isEqualTo(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex);
                // Here the state comes from the playlist's stored playbackState rather than from
                // the service's live state used in the remote branch.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is shown unless this track is current and Playing, so a paused current
                // track can be resumed from the menu.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    // can pause if playing or preparing
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // can stop unless already stopped
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache reports downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_GROUP_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15895_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with the grant and both parked values set,
     * requestRingtone runs again and continues to the storage permission step; without the grant
     * the request is dropped. super receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                    requestRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Handles the player buttons. Play sends the playlist's current index, or 0 without a
     * playlist, and records an analytics event. Previous and next go through the service when this
     * playlist is active; otherwise they only move the playlist's index and redraw rows. Shuffle
     * toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first so the index in the intent refers to
                // it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15895");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            Playlist.ShuffleMode shuffle;
            if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the next tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The item id is the track index and the group id the action. Actions that start playback set
     * trackPlayEvent so one analytics event is sent after the switch. Unknown groups and the id -1
     * go to super; every handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // this is probably the header menu item
            return super.onContextItemSelected(item);
        }
        boolean trackPlayEvent = false;
        switch (item.getGroupId()) {
            case MENU_GROUP_PROPERTIES:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Without the write-settings grant the request detours through the system
                    // settings screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackText = getNowPlayingText(audioItem);
                            // An empty text falls back to the app name in the listening_to string.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.isLiveStream()) {
                        // A fresh request code per track keeps each auto-play PendingIntent
                        // separate, as getPlayPendingIntent needs.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = getPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the uri, the auto-play flag and the
                            // PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.isLiveStream()) {
                        // Same split without auto-play: an intent while unbound, a direct call
                        // while bound.
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Streaming and playing share playTrack, and both count as a play event.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(trackIndex);
                trackPlayEvent = true;
                break;
            case MENU_GROUP_PAUSE:
                // The guard limits pause to this track while the service plays this same playlist,
                // so a track from another playlist is never paused from here.
                if (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_REWIND: {
                boolean broadcastChanged = false;
                if (audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the saved progress is
                    // cleared; for any other track only the saved progress is reset, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    if (playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        broadcastChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        broadcastChanged = true;
                    }
                    if (broadcastChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // carrying the uri.
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            startService(i);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast15895");
        }

        return true;
    }

    /**
     * Order matters: the list and its layout manager are set up before any refreshList call, and
     * saved state is restored before choosing how to get the playlist. When the manager is idle,
     * an expandable playlist is loaded asynchronously; otherwise it is built at once from resource
     * arrays and shown. While the manager is busy, only the flags are recomputed and a running
     * expansion shows the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15895_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel means not yet set, so a value already held is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean gettingInfo = false;

        // A non-null bundle means the activity is being recreated, as after a rotation.
        if (savedInstanceState != null) {
            // restore track info state so we can pick up right where we left off
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_DIALOG_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A restored pending item means a fetch was interrupted; it forces a max age of 0 for
            // the load below.
            if (pendingTrackItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFirstTrack = false;

        // While the manager is already loading or expanding, no second request is sent from here.
        if (!Podcast15895_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15895_track_types, R.array.Podcast15895_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info was being
                // shown or fetched.
                requestPlaylistLoad(showingTrackInfo || gettingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // set up the list adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER + "/" + PLAYLIST_ASSET;
                // addTracks returns the expander to keep using, so the result is reassigned.
                expander = expander.addTracks(this, R.array.Podcast15895_track_files, R.array.Podcast15895_track_titles, R.array.Podcast15895_track_descriptions, R.array.Podcast15895_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast15895_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // activity is being created from scratch
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15895_track_types, R.array.Podcast15895_track_files);
                // On recreation the restored flags are kept; only a fresh start computes them
                // here.
                needRefreshAction = playlistExpandable;
            }

            if (Podcast15895_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // hardware volume keys change the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView, where onPrepareDialog fills it;
     * OK and cancel both clear showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an indeterminate
     * spinner whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast15895.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Only a running fetch is cancelled; removeDialog discards the
                                // managed instance so the next showDialog builds a new one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is shown as an always-visible action or removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a spinner parked in progressPending
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            // hide refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each branch either builds an intent, which is then started and counts as handled, or sets
     * handled itself; anything unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        Intent intent = null;
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (itemId == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isEqualTo(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The current track opens only when this playlist is the service's and has a
                // current index; otherwise a toast explains there is none.
                if (isPlaylistActive && (index != -1)) {
                    intent = new Intent(this, Podcast15895_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast15895_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off && playlist != null) {
            // Reached only with a playlist; without one the repeat options fall through to super.
            repeatMode = Playlist.RepeatMode.OFF;
            // setRepeatMode sets the playlist's repeat mode
            setRepeatMode(repeatMode, null);
            handled = true;
        } else if (itemId == R.id.repeat_mode_single && playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
        } else if (itemId == R.id.repeat_mode_all && playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The position is saved first so the list returns to it when refreshList restores it
            // after the expansion.
            saveListPosition();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast15895");
            handled = true;
        } else if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.share) {
            String trackText = "";
            // With an active service its now-playing text and current uri are shared; otherwise
            // the playlist's current item, and failing both the app name.
            if (audioService != null && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                // The service'nowPlayingText title is shared unless it is the no_track placeholder. The track
                // uri is appended when the service has a current item.
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
        }

        if (intent != null) {
            handled = true;
            startActivity(intent);
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saving in onPause stores the scroll position and playback state each time the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save where we are on the list
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * TRACK_INFO_DIALOG is filled from the saved fields only while showingTrackInfo is set: the
     * title falls back to track_has_no_title, and each of the five sections shows heading, divider
     * and text when its text is non-empty and is GONE otherwise. GETTING_TRACK_INFO_DIALOG starts
     * the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after the new text is laid out,
                            // because ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses the fetch: a live stream with a new uri uses StreamInfoTask; a live stream
            // matching lastBadHtml shows empty info at once; an asset uses AssetInfoTask; anything
            // else uses RemoteInfoTask. Each callback is built with this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // start getting the data required to populate the info screen
                        pendingTrackItem = item;
                        Downloader.DownloadListener callback = new Podcast15895DownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback callback = new Podcast15895TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        // prefix the asset filename with the playlist folder if there is one
                        String playlistAssetFilename = item.uri;
                        // An asset uri is opened relative to the playlist folder when there is
                        // one, so folder "f" and uri "a.mp3" open "f/a.mp3".
                        String playlistAssetFolder = playlist != null ? playlist.folder : null;
                        if (playlistAssetFolder != null && !"".equals(playlistAssetFolder)) {
                            playlistAssetFilename = playlistAssetFolder + "/" + playlistAssetFilename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlistAssetFilename)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog falls back to the item's title
                        // and description with all other sections empty.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item nothing can be fetched, so the spinner is removed in a posted
            // runnable that runs after the current show call finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only while this playlist is the service's and has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isEqualTo(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = isPlaylistActive && (index != -1);
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtone and equal the parked type; empty result
     * arrays mean the request was cancelled. The parked request is cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the activity re-expands it when the manager status
     * is EXPANDED and reloads it with a one-day age when SAVED; other statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast15895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration change is keeping an instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The dialog's scroll offset is read from its live view
     * only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is in progress, so its presence alone tells onCreate a fetch
        // was interrupted.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_DIALOG_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service unless a bind is already pending, and starts and binds the cache
     * service; when the cache service is already bound its files are simply selected again.
     * Receivers are registered only when null, and onStop unregisters and nulls them, so each
     * start registers a fresh set.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;

        if (!audioBound && !audioConnecting) {
            audioConnecting = true;
            intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting the service before binding keeps it running after onStop unbinds, until it
            // is stopped.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile(FILE_CACHE_FILENAME);
            cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
        }

        // create the broadcast receivers if they weren't already
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Runs in a set order: save the expandable playlist unless the manager is already saving,
     * cancel the sync, unbind audio, detach the adapter from the cache service, save the cache,
     * then unbind the cache service and unregister receivers. The cache is saved before
     * cacheService is set to null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast15895_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed even while only connecting, because a pending bind holds the
        // connection until unbindService.
        if (audioBound || audioConnecting) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
        }
        // Detaching first keeps rows from querying the service after it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // unregister broadcast receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so later lookups find fresh views.
        trackTitleText = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int rgbChannels, final int alphaChannel) {
        // -1 means no colour was found, so the previous swatch is kept.
        if (rgbChannels != -1) {
            this.toolbarSwatch = rgbChannels;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat reset to OFF and the old shuffle mode kept, pass it to the service,
     * redraw the list and rebuild the menu; LOADED also saves it and EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one equal to the old list, in which case the service is given the new one.
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isEqualTo(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap so the previous shuffle mode carries over to the new
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast15895_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isEqualTo(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast15895_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast15895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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
     * Keeps the list in step with the cache service: status changes redraw rows, a deleted file
     * from this playlist shows a toast, a LOADED broadcast for either of this screen's cache files
     * restarts the sync and redraws, and an error message is toasted.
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
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast15895.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null &&
                        (filename.equals(FILE_CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15895.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays some other playlist. State changes redraw
     * rows, position changes move the seek bar and time text, and error messages go to the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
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
                    // A missing position extra reads as 0.
                    int value = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(formatTime(value));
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

    // brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Fields are copied into locals first, so a reassignment on the UI thread during the loop
         * does not change the objects being checked. With an audio service, play states are
         * reconciled as well as download flags; without one only the flags are. Returns whether
         * any entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean saveChanges = false;
            final AudioCacheService cache = cacheService;
            final Playlist playlist = Podcast15895.this.playlist;
            final AudioService audioService = Podcast15895.this.audioService;
            if (playlist != null && cache != null) {
                // The names are used as they stand. A kept file stays kept only while
                // StorageUtils.isExternalStorageAvailable() is true and the file still exists on disk.
                boolean deleteDownloads = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistActive = playlist.isEqualTo(audioService.getPlaylist());
                    // When the playlist is not active, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cache.isInCache(filePath)) {
                            CacheItem ce = cache.getCacheItem(filePath);
                            // An entry flagged downloaded loses the flag when the setting is off or
                            // its file is gone. A DOWNLOADED entry without the flag either gains
                            // it (setting on, file present) or drops back to NONE.
                            if (ce.downloaded) {
                                boolean keepFile = (deleteDownloads && isFileOnDisk(cache, ce.fileName));
                                if (!keepFile) {
                                    cache.setKeepFile(filePath, false);
                                    saveChanges = true;
                                }
                            } else if (ce.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean keepFile = (deleteDownloads && isFileOnDisk(cache, ce.fileName));
                                if (keepFile) {
                                    cache.setKeepFile(filePath, true);
                                } else {
                                    cache.setState(filePath, CacheItem.CacheStatus.NONE);
                                }
                                saveChanges = true;
                            }
                            // need to make sure the state is valid
                            CacheItem.CacheStatus status = ce.status;
                            // A QUEUED entry is sent for download again when auto-download is
                            // allowed, for remote non-live items only.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.isLiveStream()) {
                                    cache.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) && (!playlistActive || !isCurrentItem)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track of this playlist is reset to STOPPED.
                                cache.setState(filePath, CacheItem.CacheStatus.STOPPED);
                                saveChanges = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; any other service state leaves it as
                        // stored.
                        if (playlistActive && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheStatus status = audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                cache.setState(filePath, status);
                                saveChanges = true;
                            } else if (audioService.isPaused()) {
                                cache.setState(filePath, CacheItem.CacheStatus.PAUSED);
                                saveChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; play states stay
                    // as stored.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        if (cache.isInCache(filePath)) {
                            CacheItem ce = cache.getCacheItem(filePath);
                            if (ce.downloaded) {
                                boolean keepFile = (deleteDownloads && isFileOnDisk(cache, ce.fileName));
                                if (!keepFile) {
                                    cache.setKeepFile(filePath, false);
                                    saveChanges = true;
                                }
                            } else if (ce.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean keepFile = (deleteDownloads && isFileOnDisk(cache, ce.fileName));
                                if (keepFile) {
                                    cache.setKeepFile(filePath, true);
                                } else {
                                    cache.setState(filePath, CacheItem.CacheStatus.NONE);
                                }
                                saveChanges = true;
                            }
                        }
                    }
                }
            }
            return (saveChanges);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean saveChanges) {
            // Rows are redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && saveChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
