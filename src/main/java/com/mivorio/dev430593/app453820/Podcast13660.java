/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and track
 * details through two bound services and local broadcasts. The list is built straight from
 * resource arrays, or for expandable playlists is loaded, expanded and saved by
 * Podcast13660_PlaylistManager, whose broadcasts replace mPlaylist and refresh the adapter.
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop saves,
 * unbinds and unregisters, so service fields may be null outside that window. On connection the
 * playlist goes to the audio service, pending auto-play runs and PlaylistCacheSyncTask reconciles
 * cache records in the background.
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
 * The activity is its own click, episode click and row context menu listener, so the same instance
 * is passed to PlaylistAdapter for both adapter callbacks, and onClick dispatches by view id for
 * play, pause, stop, previous, next, shuffle and repeat.
 */
public class Podcast13660 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. showDialog creates each once through onCreateDialog and
     * runs onPrepareDialog on every show, and removeDialog discards the instance, so the progress
     * dialog starts its lookup each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The
     * permission request codes used elsewhere are the ringtone groups 1 to 3, so this value stays
     * apart from them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86400000, the max age passed to loadPlaylist from onCreate and
     * onRestart; onCreate passes 0 instead when a track info dialog or lookup is being restored.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * One playlist file name serves load, save and expand requests and the load intent packed into
     * every play intent, so all of them read and write the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast13660_playlist.json";
    /**
     * The activity's own cache record file, merged into the shared cache file each time the cache
     * service connects or onStart finds it already bound; a LOADED broadcast naming either file
     * triggers a new cache sync.
     */
    private static final String CACHE_FILENAME = "Podcast13660_cache.dat";
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String STR_EVENT_TITLE_ACTIVITY = "Podcast13660";

    /**
     * Preference keys written by saveListState into this activity's private preferences; only the
     * list index is read back, by restoreListScroll.
     */
    private static final String STR_KEY_LIST_INDEX = "listIndex";
    private static final String STR_KEY_PLAYER_STATE = "playerState";
    private static final String STR_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Intent actions; the audio and cache actions address AudioService and AudioCacheService, and
     * the playlist actions address Podcast13660_PlaylistManager.
     */
    private static final String AUDIO_PLAY_ACTION = "com.mivorio.dev430593.app453820.audio.action.PLAY";
    private static final String AUDIO_START_ACTION = "com.mivorio.dev430593.app453820.audio.action.START";
    private static final String AUDIO_CACHE_START_ACTION = "com.mivorio.dev430593.app453820.AudioCache.action.START";
    private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_DELETE_ACTION = "com.mivorio.dev430593.app453820.AudioCache.action.DELETE";
    private static final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.action.EXPAND";

    /**
     * Extras read by the playlist manager: the file name, the max age for a load, whether to save
     * after expanding, and the resource ids of the four parallel track arrays.
     */
    private static final String KEY_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_TITLES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_FILES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TRACK_TYPES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extras carried by intents to the audio and cache services; KEY_SEEK_TO is only added when
     * the cache service reports a saved position of zero or more.
     */
    private static final String KEY_TRACK_INDEX = "com.mivorio.dev430593.app453820.extra.TRACK_INDEX";
    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE";
    private static final String KEY_SEEK_TO = "com.mivorio.dev430593.app453820.extra.SEEK_TO";
    private static final String KEY_AUDIO_TITLE = "com.mivorio.dev430593.app453820.extra.TITLE";
    private static final String KEY_PLAYLIST_ID = "com.mivorio.dev430593.app453820.extra.PLAYLIST_ID";
    private static final String KEY_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String KEY_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT";
    private static final String KEY_FROM_URI = "com.mivorio.dev430593.app453820.extra.FROM_URI";
    private static final String KEY_AUTO_PLAY = "com.mivorio.dev430593.app453820.extra.AUTOPLAY";
    private static final String KEY_AUTO_PLAY_INTENT = "com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT";
    /**
     * Launch intent extra naming a track to play on arrival; onCreate reads it only when there is
     * no saved state, so a recreated activity does not replay it.
     */
    private static final String KEY_AUTOPLAY_TRACK_ID = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back: the track
     * info dialog contents and scroll, the pending lookup, the refresh menu flags and the status
     * text.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Gates the two download entries of the row context menu. Being static, it is shared by every
     * instance of this activity.
     */
    private static boolean sDownloadEnabled;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a disconnect does not
     * clear it, and callers test it for null before use.
     */
    private AudioService mAudioService;
    /**
     * Receivers are created and registered with mLocalBroadcastManager in onStart only while null,
     * and onStop unregisters and nulls them, so each start and stop cycle registers each receiver
     * once.
     */
    private AudioServiceReceiver mAudioReceiver;
    /**
     * mCacheServiceStarted is set when onStart starts and binds the cache service,
     * mCacheServiceBound when the connection arrives. Either flag blocks a second bind in onStart,
     * and onStop unbinds if either is set and clears both.
     */
    private boolean mCacheServiceBound;
    private boolean mCacheServiceStarted;
    private AudioCacheService mCacheService;
    private AudioCacheServiceReceiver mCacheReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The latest cache sync task, kept so startCacheSync and onStop can cancel it before its
     * onPostExecute redraws the rows.
     */
    private PlaylistCacheSyncTask mCacheSyncTask;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by fillTrackInfo or a lookup callback,
     * read by onPrepareDialog, and written to and restored from the saved state bundle so the
     * dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being looked up; set before the progress dialog is shown and
     * cleared when a result arrives or the lookup is cancelled. A non-null value is saved, and on
     * restore onCreate loads the playlist with max age 0.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by shouldFetchShoutcastInfo; a stream whose URL matches it is shown without a
     * status query. volatile makes a write from any thread visible to reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for expansion. It decides whether onCreate loads
     * through the playlist manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays in the first of onServiceConnected or refreshPlaylistView to find
     * both the playlist and the audio service present, and the flag is then cleared.
     */
    private boolean mAutoPlayPending;
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view only while it exists.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records a refresh whose progress view must be expanded once the refresh menu item exists;
     * onCreateOptionsMenu checks it after finding the item.
     */
    private boolean mRefreshInProcess;
    /**
     * Decides whether the refresh item stays in the options menu at all; it is true only for
     * expandable playlists and survives recreation through the saved state.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog is shown; both of its dismiss paths clear it, and onCreate
     * uses a restored true value to load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist mPlaylist;
    private AudioCacheApi mCacheProvider;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String mStatusText;
    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils.getPodcastId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int podcastId = -1;
    /**
     * Ringtone group (1 ringtone, 2 notification, 3 alarm) and row position held across the
     * permission dialogs and the system result callbacks; -1 in either means nothing is pending.
     */
    private int mPendingPermissionGroup = -1;
    private int mPendingPermissionItem = -1;
    /**
     * Default is streaming; onStart replaces it with the mode from PodcastPreferences each time
     * the activity starts.
     */
    private PlayMode mPlaybackType = PlayMode.STREAM;
    /**
     * One Toast reused by setShuffleMode and setRepeatMode, so a new message replaces the text of
     * the shown toast instead of queueing another.
     */
    private Toast mToast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * mAudioBindStarted is set when bindService is called, mAudioBound when the connection
     * arrives; onStop unbinds if either is set, which also covers a bind still in flight.
     */
    private boolean mAudioBound = false;
    private boolean mAudioBindStarted = false;
    /**
     * Flags that gate the three ringtone groups and row share in the context menu handlers and the
     * share action in the options menu.
     */
    private boolean ringtoneContextEnabled = false;
    private boolean notificationContextEnabled = false;
    private boolean alarmContextEnabled = false;
    private boolean shareContextEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Alternates each blinker run between showing and hiding the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted to it always touch views on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent; -1 means none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, and reset to -1.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Handles the audio service bind. If the service already holds a non-empty playlist that
     * isSamePlaylist matches, the activity adopts the service's instance so both share one current
     * index and playback state; if the service holds nothing, this playlist is handed over; a
     * different non-empty playlist is left in place.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // service; any other binder type makes this cast throw ClassCastException.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            mAudioBound = true;
            if (mPlaylist != null && mAudioService != null) {
                Playlist p = mAudioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (mPlaylist.isSamePlaylist(p)) {
                        mPlaylist = p;
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        // The adapter is pointed at the adopted instance so rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 2;
                    mAudioService.setAutoPlay(true);
                }
                // Syncing after the service is known lets the task mark the current track's cache
                // state as playing, streaming or paused.
                startCacheSync();
                // An explicit track from the launch intent wins over the generic pending flag, and
                // both are cleared so the request runs once. This block runs only when mPlaylist
                // exists; otherwise refreshPlaylistView honours the request later.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
            // The goto current track entry depends on mAudioService, so the options menu is
            // rebuilt now that it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; mAudioService keeps its reference until onDestroy.
            mAudioBound = false;
        }
    };

    /**
     * Handles the cache service bind. The shared cache file is loaded before this activity's own
     * file is merged into it, then the adapter gets the service so rows can show download state,
     * and a cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            mCacheServiceBound = true;
            mCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            mCacheService.loadAndMerge(CACHE_FILENAME);
            // Auto-play is re-asserted on the audio service only when its playlist is this one.
            if (mAudioService != null && mPlaylist != null
                    && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                mAudioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(mCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the adapter's reference but leaves mCacheService set;
            // onStop is where it becomes null.
            mCacheServiceBound = false;
            mCacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; blinkOn starts false, so
     * the first run hides the view and the second shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Blink text on or off
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, then reposts itself on the
     * seek bar every 1000 ms only while the service is playing; once playback stops it stops
     * scheduling and must be posted again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (progressSeekBar != null) {
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * requestCode must differ between tracks: PendingIntents whose intents differ only in extras
     * count as equal, so with flags 0 a repeated request code would return the earlier
     * PendingIntent carrying the earlier track's extras. Callers pass RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the play intent handed to the cache service for download-and-play: it names the track
     * index, player type, playlist id, manager package prefix and an optional title, plus a nested
     * PendingIntent that starts a load of PLAYLIST_FILENAME through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent(AUDIO_PLAY_ACTION, null, context, AudioService.class);
        playIntent.putExtra(KEY_TRACK_INDEX, index);
        playIntent.putExtra(KEY_PLAYER_TYPE, 2);
        // Without a playlist the id is omitted; the rest of the intent is still built.
        if (playlist != null) {
            playIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
        }
        playIntent.putExtra(KEY_PLAYLIST_MANAGER_PREFIX, Podcast13660_PlaylistManager.getPackagePrefix());
        // A null or empty title adds no title extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(KEY_AUDIO_TITLE, title);
        }
        // The nested load intent gets its own request code from RequestCodes.next(), for the same
        // PendingIntent equality reason as buildPlayPendingIntent.
        Intent playlistLoadIntent = Podcast13660_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra(KEY_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return playIntent;
    }

    /**
     * Builds share text wrapped in the listening_to string. With a title, details in parentheses
     * follow it and the URI comes last; for example title "Ep 1", album "Show", artist "Ann" and
     * no date give "Ep 1 (Show, Ann) " plus the URI. Without a title only the URI is used; with
     * neither, listening_to receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.date != null && item.date.length() > 0;
                // The parentheses appear only when at least one of album, artist or date is
                // non-empty; the first present detail opens the list and each later one is
                // prefixed with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += item.album;
                        if (hasArtist) {
                            name += ", " + item.artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale as an abbreviated date with no time.
                            Date date = DateParser.parse(item.date);
                            name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        name += item.artist;
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(item.date);
                        name += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    result += name + " ";
                }
                result += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * First step of setting a ringtone, notification or alarm sound once write-settings access
     * exists. It records the group and position; if storage permission is missing it asks for it,
     * showing the rationale dialog first when the platform says so, and the answer arrives in
     * onRequestPermissionsResult under request code type. With permission already held it maps the
     * group to a type and calls setRingtone at once.
     */
    private void requestStoragePermissionForRingtone(int type, int position) {
        mPendingPermissionGroup = type;
        mPendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the group, 1 to 3, so
                                // onRequestPermissionsResult knows which kind of sound to set.
                                ActivityCompat.requestPermissions(Podcast13660.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other answer, drops the pending
                                // request.
                                mPendingPermissionGroup = -1;
                                mPendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingPermissionGroup = -1;
                        mPendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                // The pending values stay set until the dialog or the permission result clears
                // them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Group to type: 1 stays 1, 2 stays 2, and 3 becomes 4, the type getRingtoneTypeName reads
        // as the alarm sound. Any other group sets nothing.
        switch (type) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        // After a direct call the pending request is finished either way.
        mPendingPermissionGroup = -1;
        mPendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, passing maxAge in milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Podcast13660_PlaylistManager.class);
        loadIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(KEY_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to mHandler so it runs on the
     * main thread whichever thread called in. On that run the progress dialog is removed, fields
     * are filled from track and status, the scroll resets to the top and the track info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo status) {
        trackInfoTask = null;
        pendingTrack = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchShoutcastInfo(track.uri);
                }
            });
        }
    }

    /**
     * Only the playlist's field changes; unlike setRepeatMode, the mode is neither sent to the
     * audio service nor stored in preferences. A null or empty message shows no toast, which is
     * how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
     * in a named preferences file; commit writes synchronously. Menu selections pass a null
     * message, so only the repeat indicator shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Fills the track-info fields for a stream or a plain item. A status is used only when it is
     * not null and is not the instance returned by StreamInfo.empty(). In that case the
     * current song follows the title after a blank line, and a non-zero streamStatus reads as
     * online. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo status) {
        String shoutcastText;
        if (status != null && status != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
            // For a stream with status the text has five lines joined by the line separator with
            // none after the last: the online or offline label, current and unique listeners, peak
            // listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by cancelling, such as the back key, which fires neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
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
     * False when the cache service is null or the name is null or empty.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // Otherwise the answer is whether a file exists at the path the cache service maps the
        // name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL never triggers a fetch, and neither does the URL held in lastBadHtml.
     */
    private boolean shouldFetchShoutcastInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to let this app change system settings. OK opens the system screen for this
     * package; onActivityResult then checks canWriteSettings and, if both pending values are set,
     * continues to the storage permission step. Any other answer or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        mPendingPermissionGroup = type;
        mPendingPermissionItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingPermissionGroup = -1;
                                mPendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingPermissionGroup = -1;
                        mPendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service without disturbing its
     * session. If the service holds none, the new list is simply set. If it holds a different
     * playlist, nothing changes. If it holds a changed version of this playlist, the current index
     * is carried over and the playback state copied before the handover.
     */
    private void syncAudioServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist oldPlaylist = mAudioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Callers assign mPlaylist = playlist before calling, so this compares the
                // service's list with the new one; an equal list skips the index search but still
                // receives the playback state.
                if (!oldPlaylist.isEqualTo(mPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: old index 3 whose item is the one playing keeps 3. If it does not
                    // match, the playing item is looked up in the new list, first as an item and
                    // then by URI, say found at 5; if it is absent, -1 leaves the new list's index
                    // untouched because isValidIndex rejects it.
                    int sameTrack = oldPlaylist.getCurrentIndex();
                    if (sameTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(sameTrack), mAudioService.getCurrentItem())) {
                        AudioItem currentTrack = mAudioService.getCurrentItem();
                        if (currentTrack != null) {
                            sameTrack = playlist.indexOf(currentTrack);
                            if (sameTrack == -1) {
                                sameTrack = playlist.indexOf(currentTrack.uri);
                            }
                        } else {
                            sameTrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(sameTrack)) {
                        playlist.setCurrentIndex(sameTrack);
                    }
                }
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and writes it to the track title view, looking
     * the view up again whenever the cached reference is null; playTrack and onStop null it.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays a row: sets the playlist's current index, takes the item from the adapter, hands the
     * playlist to the service and starts its play action with the index. Nothing starts when there
     * is no adapter, no item at that index or no service reference. A saved cache position of zero
     * or more is sent as the seek target.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        } else {
            track = null;
        }
        if (track != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 2;
            mAudioService.setAutoPlay(true);
            // The action and class come from the service object itself, so the intent addresses
            // whatever service class is bound.
            Intent startIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            startIntent.putExtra(KEY_TRACK_INDEX, trackIndex);
            if (mCacheService != null) {
                int seekPosition = mCacheService.getProgress(track.uri);
                if (seekPosition >= 0) {
                    startIntent.putExtra(KEY_SEEK_TO, seekPosition);
                }
            }
            // A started service keeps running after the activity unbinds in onStop.
            startService(startIntent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            // Bind to allow for live updates
            if (!mAudioBound) {
                // This bind runs only when a service reference exists but the bound flag is clear,
                // for example after onServiceDisconnected.
                mAudioBindStarted = true;
                bindService(startIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for type 1 that the device has telephony; the first
     * failure shows a toast and returns. On success SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item;
                if (mPlaylist.isValidIndex(position)) {
                    item = mPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type, 1, needs telephony; notification and alarm sounds
                    // pass this check on any device.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound kind for toasts: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so context menu group 3, for instance, must be mapped
     * to 4 before it reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Lower-cases the fixed prefix, giving "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * template with path, source, play order, repeat OFF and the episode item class is placed in
     * the manager's shared slot before the service starts, and the intent carries the four array
     * ids and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED, and refresh
     * progress stays shown until then or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Podcast13660_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast13660/podcast_playlist_3";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The play order comes from the current playlist when there is one, so a refresh keeps the
        // user's shuffle choice.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast13660_Episode";
        Podcast13660_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra(KEY_FILES_RESID, R.array.Podcast13660_track_files);
        expandIntent.putExtra(KEY_TITLES_RESID, R.array.Podcast13660_track_titles);
        expandIntent.putExtra(KEY_DESCRIPTIONS_RESID, R.array.Podcast13660_track_descriptions);
        expandIntent.putExtra(KEY_TRACK_TYPES_RESID, R.array.Podcast13660_track_types);
        expandIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra(KEY_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist and cache service,
     * then restores the saved scroll position. With a playlist and a service, a pending auto-play
     * request plays only when the service is stopped, or paused on a different playlist, so a
     * running session of this playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (mRecyclerView == null) {
            return;
        }
        // The adapter is built with this activity as click and context menu listener and the row
        // layout for this podcast; a null cache service here is replaced once the cache binding
        // arrives.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, mCacheService,
                    R.layout.podcast_list_row_podcast13660));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
                if (mCacheService != null) {
                    adapter.setCacheService(mCacheService);
                }
            }
        }
        restoreListScroll();
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                // A particular track was requested, so play it
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                // The request is dropped even when nothing was played, so it never fires later.
                mAutoPlayTrack = -1;
            } else {
                if (!mAutoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Picks the play order from the playlist, then from the audio service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                result = mAudioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row index saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        // Look for saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(STR_KEY_LIST_INDEX, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(idx);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index. NO_POSITION, returned when no row is fully visible, is stored as 0.
     */
    private void saveListState() {
        if (mLayoutManager != null) {
            int idx = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STR_KEY_LIST_INDEX, idx);
                    if (mPlaylist != null) {
                        editor.putString(STR_KEY_PLAYER_STATE, mPlaylist.playbackState.name());
                        editor.putInt(STR_KEY_CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service reference exists and its playlist matches by isSamePlaylist, which
     * need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M the check does not exist and writing is allowed; from that
     * level Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so repeated syncs
     * queue rather than overlap. Each call cancels the earlier task, and onStop cancels the task
     * held here.
     */
    private void startCacheSync() {
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new PlaylistCacheSyncTask();
        if (mCacheSyncTask != null) {
            mCacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise sets
     * mRefreshInProcess so onCreateOptionsMenu shows the progress once the menu is built.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        mRefreshInProcess = pending;
    }

    /**
     * Collapses the refresh action view if present and clears the pending flag, so a later menu
     * rebuild does not show progress.
     */
    private void hideRefreshProgress() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshInProcess = false;
    }

    /**
     * The intent names only the file, so mPlaylist is placed in the manager's shared slot before
     * the save starts; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(SAVE_ACTION, null, this, Podcast13660_PlaylistManager.class);
        saveIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
        Podcast13660_PlaylistManager.setSharedPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for a row; negative indices are ignored. FLAG_ACTIVITY_CLEAR_TOP
     * reuses an episode screen already in the task by closing whatever sits above it, and the
     * shared playlist slot gives that screen the list. The launch is handed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast13660_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast13660_PlaylistManager.setSharedPlaylist(mPlaylist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * The group id of each entry is the action code that onContextItemSelected switches on, and
     * the item id is the playlist position. With no bound cache service only Share and track info
     * can be added, because every other entry depends on cache status.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Track info, group 6, is offered for every valid row.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (mCacheService != null) {
                boolean isCurrent = true;
                // First branch: a downloadable remote item not yet downloaded, which can be
                // streamed, downloaded or have its download cancelled. Everything else, including
                // a null item, takes the second branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !mCacheService.isDownloaded(item.uri)) {
                    // Not saved as a file
                    if (sDownloadEnabled) {
                        String key = item.uri;
                        boolean canDownload;
                        CacheItem.CacheStatus existingStatus;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. Download-and-play, group 11, is hidden while the
                        // item streams, but plain download, group 12, is still offered then.
                        if (mCacheService != null
                                && (existingStatus = mCacheService.getState(key)) != CacheItem.CacheStatus.QUEUED
                                && existingStatus != CacheItem.CacheStatus.DOWNLOADING
                                && existingStatus != CacheItem.CacheStatus.DOWNLOADED
                                && existingStatus != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (mCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String key = item.uri;
                    // Cancel, group 13, appears only while the item downloads.
                    if (mCacheService != null && mCacheService.getState(key) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream;
                    CacheItem.CacheStatus existingStatus;
                    // Streaming, group 14, is offered unless the item is streaming, downloading,
                    // downloaded or playing; NONE, QUEUED or STOPPED, for example, offer it.
                    if (mCacheService != null
                            && (existingStatus = mCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && existingStatus != CacheItem.CacheStatus.DOWNLOADING
                            && existingStatus != CacheItem.CacheStatus.DOWNLOADED
                            && existingStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and the row
                    // is its current item.
                    if (!(mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))
                            || !mPlaylist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // For the current row the service's live state decides: pause, group 16, while
                    // playing; stop, group 17, while playing or paused; rewind, group 18, when the
                    // position is past 0. Other rows get rewind when the cache holds a saved
                    // position above 0.
                    if (isCurrent && mAudioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (mAudioService.isPlaying() || mAudioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (mAudioService != null && mAudioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))
                            || !mPlaylist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // Here the playlist's recorded playback state is used instead of querying the
                    // service. Play, group 15, is offered unless this row is current and Playing;
                    // pause while Playing or Preparing; stop unless Stopped.
                    AudioService.PlaybackState status = mPlaylist.playbackState;
                    if (!isCurrent || status != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (status == AudioService.PlaybackState.Playing
                                || status == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (status != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (mAudioService != null && mAudioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete, group 19, appears only for items the cache service reports as
                    // downloaded.
                    if (item != null && mCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, group 4, does not depend on the cache service.
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13660_activity_title);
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
     * The parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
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
     * On return from the system write-settings screen, if writing is now allowed and a group and
     * row are pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingPermissionGroup != -1 && mPendingPermissionItem != -1) {
                    requestStoragePermissionForRingtone(mPendingPermissionGroup, mPendingPermissionItem);
                }
            } else {
                mPendingPermissionGroup = -1;
                mPendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the playlist to the service and starts its play action at
     * the current index, or 0 without a playlist. Pause and stop forward the service's own
     * actions. Previous and next go through the service when it plays this playlist; otherwise
     * they only move the playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 2;
                    Intent myIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    myIntent.putExtra(KEY_TRACK_INDEX, mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    myIntent.putExtra(KEY_PLAYER_TYPE, 2);
                    startService(myIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", STR_EVENT_TITLE_ACTIVITY);
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns into SHUFFLE, and any other order turns into
                // SEQUENTIAL.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null
                // mode counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null
                        ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Dispatches a row context menu choice; the item id is the row position and the group id the
     * action set in onCreateItemContextMenu. Handled groups return true even when a disabled flag
     * made the branch do nothing, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrackIndex = item.getItemId();
        if (selectedTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the track and shows the progress dialog; onPrepareDialog starts
        // the lookup for it.
        if (groupId == 6) {
            if (mPlaylist != null) {
                AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone groups 1 to 3 first need write-settings access and then storage permission;
            // each is ignored unless its enabled flag is set.
            case 1:
                if (ringtoneContextEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(1, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedTrackIndex);
                    }
                }
                break;
            case 2:
                if (notificationContextEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(2, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedTrackIndex);
                    }
                }
                break;
            case 3:
                if (alarmContextEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(3, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedTrackIndex);
                    }
                }
                break;
            // Shares the row's text from buildNowPlayingText as plain text; a missing playlist or
            // item shows a toast and starts nothing.
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                        if (track != null) {
                            String loadedAudioName = buildNowPlayingText(track);
                            if (loadedAudioName.length() == 0) {
                                loadedAudioName = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, loadedAudioName);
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
            // Download-and-play builds a play PendingIntent with a fresh request code. With the
            // cache service bound it starts the download directly; otherwise it starts the cache
            // service with a download intent carrying the URI, the auto-play flag and that
            // PendingIntent. Live streams and non-downloadable items are skipped.
            case 11:
                // Download, then play when finished
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = buildPlayPendingIntent(this, mPlaylist, selectedTrackIndex, track.title, requestCode);
                        if (pi != null) {
                            if (mCacheService != null) {
                                mCacheService.startDownload(track.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(KEY_FROM_URI, track.uri);
                                cacheIntent.putExtra(KEY_AUTO_PLAY, true);
                                cacheIntent.putExtra(KEY_AUTO_PLAY_INTENT, pi);
                                startService(cacheIntent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", STR_EVENT_TITLE_ACTIVITY);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download uses the bound service when present and otherwise starts the cache
            // service with auto-play false.
            case 12:
                // Download without playing
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (mCacheService == null) {
                            Intent cacheIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(KEY_FROM_URI, track.uri);
                            cacheIntent.putExtra(KEY_AUTO_PLAY, false);
                            startService(cacheIntent);
                        } else {
                            mCacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                    if (track != null) {
                        mCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack.
            case 14:
            case 15:
                playTrack(selectedTrackIndex);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", STR_EVENT_TITLE_ACTIVITY);
                break;
            // Pause and stop act only on the current row of the playlist the service holds; any
            // other row is ignored.
            case 16:
                if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrent(selectedTrackIndex)) {
                    mAudioService.playerType = 2;
                    mAudioService.setAutoPlay(true);
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
                break;
            case 17:
                if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrent(selectedTrackIndex)) {
                    mAudioService.playerType = 2;
                    mAudioService.setAutoPlay(true);
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                break;
            // Rewind on the current row seeks the service to 0 and clears the saved cache
            // position; on other rows it only clears the saved position, which needs the cache
            // service. The rows are redrawn when either happened.
            case 18:
                if (mAudioService != null && mPlaylist != null) {
                    boolean rewound = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrent(selectedTrackIndex)) {
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        mAudioService.seekTo(0);
                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(selectedTrackIndex), 0);
                        }
                        rewound = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(mPlaylist.getUri(selectedTrackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service, or starts it with a delete intent naming the
            // URI when unbound.
            case 19:
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(selectedTrackIndex);
                    if (track != null) {
                        if (mCacheService == null) {
                            Intent cacheIntent = new Intent(AUDIO_CACHE_DELETE_ACTION, null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(KEY_FROM_URI, track.uri);
                            startService(cacheIntent);
                        } else {
                            mCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the list view, restores dialog and refresh state, reads an auto-play track from a
     * fresh launch intent, then obtains the playlist. If the manager is already loading or
     * expanding, no new request starts. Expandable lists are loaded through the manager; others
     * are built at once from the four resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast13660_activity_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // podcastId starts at -1, so this lookup runs on every creation.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean destroyPlayer = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_HTML);
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending lookup means a track info request was interrupted by recreation; it,
            // like a showing dialog, makes the load below use max age 0.
            destroyPlayer = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setStatusText finds the title view itself once the layout holds it.
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mRefreshInProcess = savedInstanceState.getBoolean(STATE_START_PROGRESS_ACTION);
            mNeedRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            mAutoPlayTrack = startIntent.getIntExtra(KEY_AUTOPLAY_TRACK_ID, -1);
            startIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        mAutoPlayPending = false;
        // On a fresh start the refresh action is needed exactly when the list is expandable; a
        // restored start keeps the saved flags.
        if (Podcast13660_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13660_track_types, R.array.Podcast13660_track_files);
                mNeedRefreshAction = playlistExpandable;
            }
            // Progress is shown now only for an expansion; a plain load shows none.
            if (Podcast13660_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13660_track_types, R.array.Podcast13660_track_files);
            if (playlistExpandable) {
                mNeedRefreshAction = true;
                boolean justLoadIt = showingTrackInfo || destroyPlayer;
                // Example: a restored dialog or lookup gives max age 0; otherwise ONE_DAY_MILLIS,
                // 86400000 ms.
                long maxAge = justLoadIt ? 0L : ONE_DAY_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists need no manager round trip: the expander adds tracks from
                // the four parallel arrays and the built playlist is displayed at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast13660/podcast_playlist_3";
                expander = expander.addTracks(
                        this,
                        R.array.Podcast13660_track_files,
                        R.array.Podcast13660_track_titles,
                        R.array.Podcast13660_track_descriptions,
                        R.array.Podcast13660_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast13660_Episode";
                mPlaylist = expander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in a field so onPrepareDialog
     * can fill it, and OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * stops a running lookup, clears the pending track and removes the dialog so the next request
     * builds a new one; with no task running, cancelling only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item becomes an always-shown action when enabled and is removed otherwise. The
     * refresh item is kept only while mNeedRefreshAction holds, and a refresh marked pending
     * before the menu existed gets its progress view expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshInProcess) {
                showRefreshProgress();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the ad into the same content container after a delayed load signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its result does not reach a destroyed activity, and drops the
     * pending track and the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Goto current track opens the episode screen at the playlist's current index only when the
     * service holds this playlist and an index is set, else shows a toast. Refresh saves the
     * scroll position before expanding so the rebuilt list returns to it. Repeat and shuffle
     * entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean shown = false;
                if (mPlaylist != null && mAudioService != null) {
                    boolean isCurrent = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    int selectedTrackIndex = mPlaylist.getCurrentIndex();
                    if (isCurrent && selectedTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast13660_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", selectedTrackIndex);
                        Podcast13660_PlaylistManager.setSharedPlaylist(mPlaylist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", STR_EVENT_TITLE_ACTIVITY);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text when the service is active,
            // skipping the no_track placeholder, and appends the playing item's URI. Otherwise the
            // playlist's current item is used, and an empty result falls back to the app name.
            case R.id.share: {
                String loadedAudioName = "";
                if (mAudioService != null && mAudioService.isActive()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        loadedAudioName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingTrack = mAudioService.getCurrentItem();
                    if (playingTrack != null) {
                        if (loadedAudioName.length() > 0) {
                            loadedAudioName += " ";
                        }
                        loadedAudioName += playingTrack.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    loadedAudioName = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                if (loadedAudioName.length() == 0) {
                    loadedAudioName = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, loadedAudioName);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (mPlaylist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (mPlaylist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause keeps the stored row and track current for restoreListScroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        mRetainingInstance = false;
    }

    /**
     * Fills the track info view on every show: the title falls back to track_has_no_title, and
     * each of the artist, album, year, stream status and description sections shows its heading,
     * divider and text only when its text is non-empty; otherwise all three are GONE. For the
     * progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, the lookup for pendingTrack is started here. Live streams
            // query stream status unless the URL equals lastBadHtml. Assets are read through an
            // AssetFileDescriptor. Any other track is looked up by its URL. trackInfoTask holds
            // the running lookup so the cancel listener and onDestroy can stop it.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (shouldFetchShoutcastInfo(track.uri)) {
                        pendingTrack = track;
                        Downloader.DownloadListener shoutcastListener = new TrackLoadListener(this, track);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    // A stream whose URL matches lastBadHtml skips the query; StreamInfo.empty()
                    // makes fillTrackInfo use the title alone.
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                // For non-stream tracks this callback swaps the dialogs itself; a null or empty
                // looked-up title falls back to the track's own title.
                com.mivorio.dev430593.app453820.TrackInfoCallback listener = new com.mivorio.dev430593.app453820.TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        // The asset path joins the playlist folder and the URI; folder "audio" and
                        // URI "ep1.mp3" give "audio/ep1.mp3", and a null or empty folder leaves
                        // "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (mHandler != null) {
                            mHandler.post(new ShowTrackRunnable(this, track));
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, as after a restore without one, the progress dialog is
            // removed in a later main thread turn, after this show call has finished.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows goto current track under the same condition its handler checks, so the entry does not
     * appear when it would only show the no current track toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (mPlaylist != null && mAudioService != null) {
                boolean isCurrent = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                int selectedTrackIndex = mPlaylist.getCurrentIndex();
                if (isCurrent && selectedTrackIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer; request codes 1 to 3 are the ringtone groups, and
     * group 3 becomes type 4. A denial or an empty result array, which the platform delivers when
     * the request is interrupted, sets nothing. The pending request is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingPermissionGroup = -1;
        mPendingPermissionItem = -1;
    }

    /**
     * For expandable lists, the manager's last recorded status decides what happens on return:
     * EXPANDED starts a new expansion, SAVED loads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast13660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending track is written only when non-null, so on restore getParcelable yields null
     * when no lookup was running. The dialog's scroll position is read from the live view, since
     * scrolling the dialog does not update trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(STATE_LAST_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_ACTION, mRefreshInProcess);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, mStatusText);
    }

    /**
     * Reads the default play mode, then binds the audio service and starts and binds the cache
     * service unless a bind is already done or in flight. When the cache service is already bound
     * it reloads the shared file and merges this activity's file again. Finally each of the four
     * local receivers is registered if absent.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPlaybackType = PodcastPreferences.getDefaultPlayMode(this);
        if (!mAudioBound && !mAudioBindStarted) {
            mAudioBindStarted = true;
            Intent audioIntent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            audioIntent.putExtra(KEY_PLAYER_TYPE, 2);
            bindService(audioIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_IMPORTANT raises the cache service's priority while this activity is bound to it.
        if (!mCacheServiceBound && !mCacheServiceStarted) {
            mCacheServiceStarted = true;
            Intent cacheIntent = new Intent(AUDIO_CACHE_START_ACTION, null, getApplicationContext(),
                    AudioCacheService.class);
            // Keep the service running after unbinding
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mCacheServiceBound && mCacheService != null) {
            mCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            mCacheService.loadAndMerge(CACHE_FILENAME);
        }
        if (mCacheReceiver == null) {
            // Cache broadcasts go to AudioCacheServiceReceiver; audio service, ringtone service
            // and playlist manager broadcasts each get their own receiver below, all with the
            // default category.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mCacheReceiver = new AudioCacheServiceReceiver();
            if (mCacheReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mCacheReceiver, cacheFilter);
            }
        }
        if (mAudioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioReceiver, audioFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up. The order matters: the adapter drops its cache reference
     * first, and the cache is saved through mCacheService before the unbind nulls it. An
     * expandable playlist is saved unless the manager is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast13660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        if (mAudioBound || mAudioBindStarted) {
            unbindService(mAudioConnection);
            mAudioBound = false;
            mAudioBindStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.saveCacheIfChanged(this, mCacheService);
        if (mCacheServiceBound || mCacheServiceStarted) {
            unbindService(cacheConnection);
            mCacheServiceBound = false;
            mCacheServiceStarted = false;
            mCacheService = null;
        }
        if (mCacheReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mCacheReceiver);
            mCacheReceiver = null;
        }
        if (mAudioReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshProgress();
    }

    /**
     * A colour of -1 leaves the previous toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int vibrantResId) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must hold the recycler, contentAdLayout, track_title and time_current views that
     * the activity looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's success and error actions; onReceive reads the action
     * and compares it with those two names.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED replace mPlaylist with the manager's
     * shared playlist, reset repeat to OFF, keep the play order, sync the audio service and
     * redraw; LOADED also saves the list back, and EXPANDED ends refresh progress even without a
     * playlist. NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING ends the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced: true when a service exists and holds
                // either no playlist or this one, in which case the new list is handed to it again
                // after the sync.
                boolean isPlaying = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the old playlist's shuffle order carries
                // over to the new one; SEQUENTIAL when there was neither a playlist nor a service.
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist plist = Podcast13660_PlaylistManager.getSharedPlaylist();
                if (plist != null) {
                    mPlaylist = plist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = playOrder;
                    syncAudioServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is none or it is old, so expand it
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist plist = Podcast13660_PlaylistManager.getSharedPlaylist();
                if (plist != null) {
                    mPlaylist = plist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = playOrder;
                    syncAudioServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app453820.Podcast13660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: STATUS_CHANGE redraws rows; DELETED shows a toast only
     * for URLs in this playlist; LOADED for the shared or this activity's cache file starts a new
     * sync and redraws; ERROR shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra(KEY_FROM_URI);
                if (url != null && url.length() > 0 && mPlaylist != null) {
                    mPlaylist.indexOf(url);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra(KEY_FROM_URI);
                if (url != null && url.length() > 0 && mPlaylist != null && mPlaylist.indexOf(url) != -1) {
                    Toast.makeText(Podcast13660.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null && (filename.equals(SHARED_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast13660.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service holds this playlist. State changes redraw
     * rows, position changes update the seek bar and time label when the bar exists, and errors
     * carrying a message become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

/**
 * Closes the progress dialog and shows the unable-to-get-track-info toast; both calls need the
 * main thread, so it must run there, for example posted to mHandler.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final Podcast13660 outer;
	
	TrackInfoErrorRunnable(Podcast13660 pActivity) {
		this.outer = pActivity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

    /**
     * Reconciles cache records with the playlist in the background and reports whether any record
     * changed, in which case onPostExecute redraws the rows. Field references are copied into
     * locals first, so a playlist or service swap on the main thread during the run does not
     * change which objects this pass reads.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistCacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            final AudioCacheService cacheService = mCacheService;
            final AudioService mAudioService = Podcast13660.this.mAudioService;
            final Playlist mPlaylist = Podcast13660.this.mPlaylist;
            // Both paths apply the file rules: a record flagged downloaded whose file is missing,
            // or whose storage is unavailable, loses its keep flag; a DOWNLOADED status without
            // that flag gains it when the file exists, or falls back to NONE. With a service,
            // queued downloads also resume and play states are corrected.
            if (mPlaylist != null && cacheService != null) {
                // Reconcile the cache records with the files that exist
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (mAudioService != null) {
                    boolean isPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    // currentTrack is the service's item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is compared against each row.
                    AudioItem currentTrack = isPlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
                    int len = mPlaylist.size();
                    // isCancelled is checked between items, so cancel(true) from startCacheSync or
                    // onStop ends the loop early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (cacheService.isInCache(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(audioUrl, true);
                                    } else {
                                        cacheService.setState(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                // Queued items restart downloading only when downloads are
                                // allowed, and never for live streams or non-downloadable items.
                                if (downloadAllowed && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Resume a download that is still waiting
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheStatus.PLAYING
                                        || itemStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING record on a row that is not the
                                    // service's current track becomes STOPPED, since only the
                                    // current track can be playing.
                                    cacheService.setState(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (isPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus playStatus;
                                if (mAudioService.isPlaying()) {
                                    if (mAudioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!mAudioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setState(audioUrl, playStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file rules run; play states are left
                    // untouched.
                    int len = mPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (cacheService.isInCache(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(audioUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(audioUrl, true);
                                    } else {
                                        cacheService.setState(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (mPlaylist != null) {
                AudioCacheService service = mCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled or unchanged pass skips the redraw.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Fills the dialog fields from a lookup result and shows the track info dialog. The title is
 * always the playlist item's own title, and a null result empties artist, album and year, which
 * hides those sections.
 */
static final class TrackInfoCallback implements com.mivorio.dev430593.app453820.TrackInfoCallback {
	final Podcast13660 outer;
	final AudioItem item;
	
	TrackInfoCallback(Podcast13660 pActivity, AudioItem pItem) {
		this.outer = pActivity;
		this.item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrack = null;
		this.outer.showDialog(DIALOG_TRACK_INFO);
	}
}
}
