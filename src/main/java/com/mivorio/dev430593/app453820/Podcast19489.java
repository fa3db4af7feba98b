/*
 * Shows one podcast's episode list and drives playback, offline caching, ringtone setting, sharing
 * and track info for it through two bound services and a playlist manager service. onCreate either
 * builds a fixed list from resource arrays or asks the manager to load the saved list. The
 * manager's LOADED, NOT_LOADED and EXPANDED broadcasts come back to PlaylistManagerReceiver, which
 * swaps the list into the adapter and the audio service. onStart binds both services and registers
 * four local receivers; onStop saves, cancels the cache sync task, unbinds and unregisters. Each
 * service connection restarts CacheSyncTask, which reconciles cache entries with the playlist in
 * the background.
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
 * The activity passes itself three times to its PlaylistAdapter in refreshAdapter, so row clicks,
 * episode clicks and context-menu creation all come back to onClick, onEpisodeClick and
 * onCreateItemContextMenu here. State is split between the bound AudioService, the bound
 * AudioCacheService and the local playlist field, and most handlers first check which of these are
 * present.
 */
public class Podcast19489
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Returned by getActivityTypeForAnalytics and turned into an event name by getEventName, which
     * lowercases it and appends "_event", giving "podcast_event".
     */
    private static final String ACTIVITY_TYPE = "Podcast";

    /**
     * The one file name used for every playlist manager request: load, save, expand, and the
     * nested load PendingIntent inside each play intent. Changing it in one place only would make
     * these requests read and write different files.
     */
    private static final String KEY_PLAYLIST_FILENAME = "Podcast19489_playlist.json";
    /**
     * Per-activity cache file that loadAndMerge folds into the shared cache each time the cache
     * service connects, or in onStart when it is already bound. A LOADED broadcast naming this
     * file restarts the cache sync.
     */
    private static final String KEY_CACHE_FILENAME = "Podcast19489_cache.dat";
    /**
     * Made the cache service's current file before the merge; a LOADED broadcast naming it also
     * restarts the cache sync.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Passed as MAX_AGE_MILLISECS on a normal create and on onRestart when the manager reports
     * SAVED; onCreate passes 0 instead while track info is showing or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog. Showing DIALOG_TRACK_PROGRESS makes onPrepareDialog start the
     * info fetch, and showTrackInfo later swaps it for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    // ==========================================================================
    // Static data
    // ==========================================================================

    private static boolean offlineCacheEnabled = false;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // ==========================================================================
    // Instance data
    // ==========================================================================

    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is raised before bindService and cacheBound on connect. onStop unbinds when
     * either is set, so a bind still in flight at stop time is also released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until the cache connection reports in and again after onStop. Several context actions
     * fall back to starting AudioCacheService with an explicit intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept to one running sync: every place that starts a new CacheSyncTask cancels the previous
     * one first, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState writes them and onCreate reads them back, so the dialog can be rebuilt
     * with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it for the progress dialog, and a
     * non-null value saved in the bundle makes onCreate treat track info as being restored.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoLoadTask;

    /** Stream URL for which no new stream info is requested. */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list to expand; it chooses between loading through
     * the manager and building the list in place, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter with a bound service plays track 0;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Raised when the activity hands over a non-configuration instance and lowered again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the inflated menu, or null when the menu is not built yet or has no
     * refresh action; startRefreshSpin and stopRefreshSpin act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made while refreshMenuItem was null; onCreateOptionsMenu replays it
     * once the item exists, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; cleared by its OK button or by cancelling it,
     * and saved so onCreate knows to restore it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. When the audio service already holds the same playlist, this
     * field is replaced by the service's instance so both read one current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSnapshot;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    int podcastId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index held across permission
     * dialogs, settings screens and permission results. Both at -1 means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode streamingMode = PlayMode.STREAM;

    /**
     * A single toast reused by setRepeatMode and setShuffleMode, so a new status message replaces
     * the text of the previous one instead of queueing another toast.
     */
    private Toast statusToast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Same pairing as cacheBound and cacheBinding, for the audio service: onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share context actions and the share menu
     * item; each action does nothing while its switch is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every run of blinkTask, so the current-time text alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and onPrepareDialog use it to move dialog work out of the current call.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation taken at the end of onCreate; -1 until then or when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first of the
     * audio connection or refreshAdapter that finds both list and service plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds. If the service holds no list, or an empty one, it
     * receives this activity's list; if it holds the same playlist, this activity adopts the
     * service's instance and gives it to the adapter. A different, non-empty playlist on the
     * service is left alone. After that the cache sync restarts and any pending auto play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; get() can yield null, which the check on the next lines covers.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null)
            {
                Playlist theirPlaylist = audioService.getPlaylist();
                if (theirPlaylist == null || theirPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else
                {
                    if (playlist.isSamePlaylist(theirPlaylist))
                    {
                        // Adopting the service's instance means index changes made by the service
                        // are seen here, and the adapter is switched to the same object below.
                        playlist = theirPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(theirPlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // Cancels any sync already running so only one pass reconciles the cache with the
                // now-bound player.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // An explicit track from the intent wins over the generic pending flag, and both
                // are cleared so the auto play happens once; e.g. AutoPlayTrack 4 plays track 4
                // and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that audioService is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops here; serviceBinding stays as it was, so onStop still
            // unbinds the connection.
            serviceBound = false;
        }

    };

    /**
     * Runs when the cache service binds: selects the shared cache file, merges the per-activity
     * file into it, lets the player auto play when it is on this list, gives the adapter the
     * service and restarts the cache sync so the rows get fresh cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current file is set before the merge so the per-activity entries are merged into
            // the shared file.
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.loadAndMerge(KEY_CACHE_FILENAME);
            isCacheEnabled();

            // Only when the player is already on this playlist; a player on another list keeps its
            // own auto-play setting.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            // A sync started before this connection found no cache service and did nothing, so a
            // new pass is started now that it is available.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the flag and the snapshot and takes the lost service away from the adapter;
            // audioCacheService itself is cleared later in onStop.
            cacheBound = false;
            cacheSnapshot = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }

    };

    /**
     * Each run toggles the current-time text between visible and invisible, then flips
     * blinkVisible for the next run; with no time view yet it does nothing.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, showing "0:00" when the
     * position is -1. It reposts itself after 1000 ms only while the service is playing, so
     * pausing or stopping ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressSeekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressSeekBar.postDelayed(Podcast19489.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. Android treats pending intents that differ
     * only in extras as the same, so callers pass a distinct requestCode to keep one download's
     * play request from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String trackTitle, final int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a list, the manager's preferences name and an optional title. It also
     * embeds a PendingIntent that asks the playlist manager to load KEY_PLAYLIST_FILENAME, for
     * whichever service later receives the intent.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast19489_PlaylistManager.getPrefsName());
        // The title extra is added only for a non-null, non-empty title.
        if (trackTitle != null && !trackTitle.isEmpty()) intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
        Intent loadIntent = Podcast19489_PlaylistManager.createLoadIntent(context, KEY_PLAYLIST_FILENAME);
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /** <p>Used when sharing track info.</p> */
    private String describeTrack(final AudioItem trackItem)
    {
        // Builds "title (artist, album, date) uri" from the parts that are present, then wraps it
        // in the listening_to string. For example title "Ep 1", artist "Ann", no album and a date
        // give "Ep 1 (Ann, <date>) <uri>"; with only a date the date follows the parenthesis with
        // no comma.
        String trackDescription = "";
        if (trackItem != null)
        {
            trackDescription = trackItem.title;
            if (trackDescription != null && trackDescription.length() > 0)
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String date = trackItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate)
                {
                    trackDescription += " (";
                    if (hasArtist)
                    {
                        trackDescription += artist;
                        if (hasAlbum)
                        {
                            trackDescription = trackDescription + ", " + album;
                        }
                        if (hasDate)
                        {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date, without time, in the device's locale.
                            Date dt = DateParser.parse(date);
                            trackDescription = trackDescription + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasDate)
                        {
                            Date dt = DateParser.parse(date);
                            trackDescription = trackDescription + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date dt = DateParser.parse(date);
                        trackDescription = trackDescription + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackDescription = trackDescription + ")";
                }
                if (trackDescription.length() > 0) trackDescription += " ";
                trackDescription += trackItem.uri;
            }
            else
            {
                trackDescription = trackItem.uri;
                if (trackDescription == null || trackDescription.length() <= 0)
                {
                    trackDescription = "";
                }
                else trackDescription = trackItem.uri;
            }
        }
        return getString(com.mivorio.dev430593.app453820.R.string.listening_to, trackDescription);
    }

    /**
     * These feature switches return constants, so code branching on them always takes the same
     * path; isCacheEnabled is the only one that returns true.
     */
    private static boolean isLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isAutoPlayOnLoadEnabled()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Applied by PlaylistManagerReceiver to every list it loads or expands.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Looks up the time view on first use and keeps it; a layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app453820.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative indexes are ignored. The episode screen receives only TRACK_INDEX, so the playlist
     * is published through the manager's static setter first, and the launch is handed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        if (trackIndex < 0) return;
        Intent intent = new Intent(this, Podcast19489_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast19489_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Called when the write-settings screen returns. resultCode is not consulted; the permission
     * is checked again with canWriteSettings, and the pending ringtone action resumes only when
     * both pending values are set, otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                {
                    startRingtoneAction(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this list to the service and sends PLAY with the
     * list's current index, 0 without a list. Previous and next go to the service only when it
     * plays this list; otherwise they move this list's own cursor and refresh the rows, or toast
     * when there is no list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == com.mivorio.dev430593.app453820.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19489");
            }
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL. Without a list the start mode comes from getShuffleMode and
            // setShuffleMode only shows the message.
            Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
            String statusMessage = "";
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                statusMessage = getString(com.mivorio.dev430593.app453820.R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                statusMessage = getString(com.mivorio.dev430593.app453820.R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, statusMessage);
        }
        else if (id == com.mivorio.dev430593.app453820.R.id.indicator_repeat)
        {
            // Without a list the cycle starts from OFF, so the first tap always asks for
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                // OFF --> 1
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev430593.app453820.R.string.repeating_current_song));
                    break;
                // 1 --> ALL
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev430593.app453820.R.string.repeating_all_songs));
                    break;
                // ALL --> OFF
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev430593.app453820.R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index and the group id carries the action, as added in
        // onCreateItemContextMenu. An id of -1 means the item is not a track action.
        int playlistIndex = item.getItemId();
        // The id -1 is checked first, before the group id is looked at.
        if (playlistIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is handled before the switch: the item is remembered and the progress dialog
        // shown, and onPrepareDialog starts the fetch for it.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(playlistIndex);
                if (trackItem != null)
                {
                    pendingInfoItem = trackItem;
                    showDialog(DIALOG_TRACK_PROGRESS);
                }
            }
            return true;
        }

        // Each known group returns true even when its checks stop it from acting, so the selection
        // is not passed on to the superclass.
        switch (groupId)
        {
            // Set as ringtone
            case 1:
            {
                // Ringtone, notification and alarm groups work alike: with write-settings access
                // the action starts at once, otherwise the request dialog stores type and index so
                // onActivityResult can resume it.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(1, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                return true;
            }

            // Set as notification tone
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(2, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                return true;
            }

            // Set as alarm tone
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(3, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                return true;
            }

            // Share
            case 4:
            {
                // Builds a text/plain ACTION_SEND from describeTrack, falling back to listening_to
                // with the app name for an empty text; missing list or item only shows a toast and
                // starts nothing.
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(playlistIndex);
                        if (trackItem != null)
                        {
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(com.mivorio.dev430593.app453820.R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Download and play
            case 11:
            {
                // Only for remote tracks that are not live streams. The play PendingIntent goes to
                // the cache service either through startDownload when bound or as the
                // AUTOPLAY_INTENT extra of a DOWNLOAD intent when not, so the same play request is
                // attached in both cases.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        // A request code from RequestCodes.next() so this download's pending play
                        // intent is kept apart from earlier ones.
                        int requestCode = RequestCodes.next();

                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, playlistIndex, trackItem.title, requestCode);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast19489");
                        }
                        else Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        // Plain download with no play request, through the bound service or, when
                        // unbound, a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancel download
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }

            case 14: // Stream
            case 15: // Play
            {
                // Stream and Play both go through playTrack, which sends the stored progress along
                // as the seek position.
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19489");
                return true;
            }

            case 16: // Pause
            {
                // Only do something if we're currently playing something from this playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                {
                    // Player type and auto play are set on the service before the pause intent is
                    // sent.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }

            case 17: // Stop
            {
                // Only do something if we're currently playing something from this playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            case 18: // Rewind
            {
                // On the row the service is playing from this list it seeks the player to 0 and
                // resets the stored progress; on any other row it only resets the stored progress,
                // which needs the cache service. Rows are refreshed only when one of these
                // happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean onCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex);
                    if (onCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19: // Delete
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null)
                    {
                        // Deletes through the bound service or, when unbound, by starting a DELETE
                        // intent carrying the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    // ==========================================================================
    // Events
    // ==========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list view, restores saved state, reads the launch extras once, then gets the
        // playlist either by building it here or through the manager service.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev430593.app453820.R.string.Podcast19489_activity_title);

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev430593.app453820.R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when only the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set yet; the id is used later for the app name in share fallbacks.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getPodcastId(this);
        }

        // Set when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // The bundle keys must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, even if the dialog
            // itself was not showing.
            if (pendingInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last status or error text in the title view.
            if (statusText != null) setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh create, so recreation after a rotation does not
        // auto play the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file and
        // expanded on PLAYLIST_NOT_LOADED. A fixed list is built at once from the resource arrays.
        if (!Podcast19489_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Asks Playlist whether the type and file arrays make an expandable list; the answer
            // decides between loading through the manager and building in place.
            playlistExpandable = Playlist.isExpandable(
                this,
                com.mivorio.dev430593.app453820.R.array.Podcast19489_track_types,
                com.mivorio.dev430593.app453820.R.array.Podcast19489_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start passes one day as max age; while track info is showing or being
                // restored 0 is passed, e.g. a rotation with the info dialog open loads with max
                // age 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // Builds the fixed list from the four resource arrays. audioService is bound only
                // from onStart or playTrack, and playlist starts null, so getShuffleMode yields
                // SEQUENTIAL at this point of a fresh instance.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast19489/podcast_playlist_40";
                expander = expander.addTracks(
                    this,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_files,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_titles,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_descriptions,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19489_Episode";
                playlist = expander.build();

                // Creates the adapter now; the cache service is usually not bound yet and reaches
                // the adapter later through the cache connection.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy loading, so the list is not loaded again. On a fresh start the
            // refresh flags are recomputed; after a restart they come from the saved state.
            if (savedInstanceState == null)
            {
                // On a fresh start both flags take the isExpandable result; after a restart they
                // keep the values read from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_types,
                    com.mivorio.dev430593.app453820.R.array.Podcast19489_track_files);
            }
            // The menu may not exist yet, so startRefreshSpin may only record the request for
            // onCreateOptionsMenu to replay.
            if (Podcast19489_PlaylistManager.isExpanding(this)) startRefreshSpin();
        }

        // Lets the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev430593.app453820.R.id.contentAdLayout));

        // Records the rotation the activity was created in.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Lowercases ACTIVITY_TYPE and appends "_event", e.g. "podcast_event".
     */
    private static String getEventName()
    {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev430593.app453820.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops a running info fetch and drops the item and service references before the
        // superclass tears down.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps or removes the share and refresh items by their flags, keeps a reference to the
        // refresh item for spinning, then hands the menu to the superclass's three-argument
        // variant.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev430593.app453820.R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev430593.app453820.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev430593.app453820.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.mivorio.dev430593.app453820.R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev430593.app453820.R.id.refresh);
            // Replays a spin requested before this menu existed, such as one from onCreate while
            // the manager was expanding.
            if (refreshSpinning)
                startRefreshSpin();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev430593.app453820.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current-track item is visible only when the service plays this playlist and
        // the list has a current index other than -1.
        MenuItem item = menu.findItem(com.mivorio.dev430593.app453820.R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean onFavoritesList = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (onFavoritesList && trackIndex != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(com.mivorio.dev430593.app453820.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev430593.app453820.R.string.Podcast19489_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int imageColor)
    {
        // A title color of -1 is ignored, so the last real color is kept.
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout for the superclass to set.
        setContentView(com.mivorio.dev430593.app453820.R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case com.mivorio.dev430593.app453820.R.id.share:
            {
                String shareText = "";
                // With an active player the text is listening_to the now-playing text, unless that
                // is empty or equals the no_track string, followed by the current item's uri.
                // Otherwise the list's current item is described, and an empty result falls back
                // to listening_to with the app name.
                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev430593.app453820.R.string.no_track)))
                    {
                        shareText = getString(com.mivorio.dev430593.app453820.R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = describeTrack(trackItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(com.mivorio.dev430593.app453820.R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.refresh:
            {
                // Saves the scroll state and player state first, then asks the manager to expand
                // the list again, which starts the spin until EXPANDED or an expand error arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19489");
                handled = true;
                break;
            }

            // Repeat and shuffle menu items count as handled only when a list exists; without one
            // they fall through to the superclass.
            case com.mivorio.dev430593.app453820.R.id.repeat_mode_off:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.repeat_mode_single:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.goto_current_track:
            {
                Intent intent = null;
                // Opens the episode screen for the current track when the service plays this list,
                // publishing the list through the manager like onEpisodeClick; otherwise a toast
                // says there is no current track.
                if (playlist != null && audioService != null)
                {
                    boolean onFavoritesList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (onFavoritesList && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast19489_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast19489_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case com.mivorio.dev430593.app453820.R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Items not handled here, and list-dependent items with no list, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------
    // Activity events
    // ------------------------------------------------

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves scroll position, player state and current track each time the activity leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // startRingtoneAction uses the ringtone type (1, 2 or 3) as the request code, so each code
        // maps back to a RingtoneManager type. The pending values are cleared afterwards whether
        // or not permission was granted.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is reloaded: EXPANDED status triggers a new expand, SAVED a load
        // with a one-day max age, and other statuses nothing.
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Podcast19489_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only when present, because onCreate treats its presence as a fetch
        // to restore.
        if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember track info dialog scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollv = trackInfoView.findViewById(com.mivorio.dev430593.app453820.R.id.scrollview);
            if (scrollv != null)
            {
                trackInfoScrollY = scrollv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers, skipping any that are already
     * bound, binding or registered.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is re-read from preferences on every start.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the audio service if it is not running; the START action
            // and player type 2 travel with the bind intent.
            Intent intent = new Intent(
                "com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(
                intent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it is not tied to this binding
            // alone, and BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(
                intent,
                cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound, so the cache files are selected and merged again here instead of in
            // the connection callback.
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.loadAndMerge(KEY_CACHE_FILENAME);
        }

        if (audioCacheReceiver == null)
        {
            // The cache receiver filter lists the cache broadcasts that AudioCacheServiceReceiver
            // handles; registration is local to this app through LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts for AudioServiceReceiver, which ignores them unless the service
            // plays this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Manager broadcasts for PlaylistManagerReceiver, which carries the load, expand and
            // save results back into this activity.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list that is not being saved is written out before the services are
        // released.
        if (playlistExpandable && !Podcast19489_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Releases everything onStart set up, in order: the sync task, the audio binding, the
        // adapter's cache reference, the cache save, the cache binding, the receivers and the
        // cached views.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // Must come before audioCacheService is cleared below, since it needs the live service to
        // save from.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so setStatusText looks the title view up again on the next start.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // ==========================================================================
    // Elementary actions
    // ==========================================================================

    private void saveListState()
    {
        // Save the list scroll position together with the player state
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No fully visible row, as in an empty list, stores position 0.
        if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the state is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the position saved by saveListState, 0 when none was stored.
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        // The mode goes to the service, to this list and to the named preferences file as
        // REPEAT_MODE. A null or empty message, as from the menu items, shows no toast.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        // The mode is applied to this list. statusMessage shows through the same reused toast.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        if (statusMessage != null && statusMessage.length() > 0)
        {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            statusToast.setText(statusMessage);
            statusToast.show();
        }
    }

    // ------------------------------------------------
    // Audio functions
    // ------------------------------------------------

    private void setStatusText(String statusText)
    {
        // Kept so onSaveInstanceState can store the text; the title view is looked up on first use
        // after creation or after onStop.
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(com.mivorio.dev430593.app453820.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The list's current index is moved first, even if the service is unbound and nothing
            // is sent.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        // The item comes from the adapter; no adapter or no item at that index means no play
        // intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            trackItem = adapter.getItem(trackIndex);
        }

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            // A stored progress of 0 or more is sent as SEEK_TO, so playback resumes where the
            // cache service recorded it; e.g. 90000 resumes at 1:30 and a negative value sends no
            // extra.
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getProgress(trackItem.uri);
                if (seekTo >= 0) intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            trackTitleView = null;

            // If the service was not bound yet, the play intent is also used to bind, so the
            // connection callback can hand over the list.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        // Stores type and index, then asks whether to open the system write-settings screen for
        // this package. OK opens it with WRITE_SETTINGS_REQUEST_CODE; Cancel, or dismissing the
        // dialog, clears the pending values.
        this.pendingPermissionGroup = type;
        this.pendingPermissionItem = trackIndex;
        showPermissionDialog(
            getString(com.mivorio.dev430593.app453820.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    private void startRingtoneAction(int type, int trackIndex)
    {
        // Stores type and index first so the permission dialogs and onRequestPermissionsResult can
        // use them.
        this.pendingPermissionGroup = type;
        this.pendingPermissionItem = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        )
        {
            // A rationale dialog is shown when the system asks for one; otherwise the permission
            // is requested directly. In both cases the request code is the ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(com.mivorio.dev430593.app453820.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionGroup here holds the type stored at the top
                                    // of startRingtoneAction.
                                    ActivityCompat.requestPermissions(
                                        Podcast19489.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionGroup);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;

                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            }
        }
        else
        {
            // With storage permission already granted the tone is set at once and the pending
            // values are cleared.
            switch (type)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void setAsRingtone(int index, int type)
    {
        // Checks in order: external storage mounted, a list present, a valid index, not a live
        // stream, and telephony for the ringtone type. Each failed check shows its own toast;
        // passing all of them starts SetRingtoneService with the item, the list folder and the
        // type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index))
                {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(com.mivorio.dev430593.app453820.R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The ringtone type needs telephony; notification and alarm tones do not.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev430593.app453820.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(com.mivorio.dev430593.app453820.R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        int stringResId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: stringResId = com.mivorio.dev430593.app453820.R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = com.mivorio.dev430593.app453820.R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = com.mivorio.dev430593.app453820.R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResId);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        // Takes the mode from this list, then from the audio service, then SEQUENTIAL.
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // ---------------------------------------------
    // Playlist
    // ---------------------------------------------

    private void expandPlaylist()
    {
        // Publishes a playlist built with the same settings as onCreate's fixed list but with no
        // tracks added, then sends EXPAND with the four array resource ids and
        // SAVE_AFTER_EXPANDING. PlaylistManagerReceiver picks up the EXPANDED result and stops the
        // spin started here.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.EXPAND", null, context, Podcast19489_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast19489/podcast_playlist_40";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19489_Episode";
        Playlist expandedPlaylist = expander.build();
        Podcast19489_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast19489_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast19489_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast19489_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev430593.app453820.R.array.Podcast19489_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use or swaps the list into the existing one, restores the
        // scroll position, then runs any pending auto play.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, com.mivorio.dev430593.app453820.R.layout.podcast_list_row_podcast19489));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // The pending track plays only if the service is stopped, or paused on another
            // playlist, so a paused track on this list is not overridden. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0)
            {
                boolean onFavoritesList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !onFavoritesList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean onFavoritesList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !onFavoritesList))
                    playTrack(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a bound service, a list, and the service's playlist reporting as the same
        // playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Hands the playlist to the audio service, keeping the track the service is on. */
    private void setPlaylist(Playlist newPlaylist)
    {
        // If the service's list differs from the field playlist by isEqualTo, every caller here
        // passing that same field, the new list takes over the service's position. A service list
        // that is a different playlist makes the method return without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by item and then by uri. E.g. current item moved from index 3 to 5 in the
                    // new list gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list also takes the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the rows in step with cache events: status changes refresh the rows, deletions of a
     * track in this list show a toast, a LOADED broadcast for either cache file restarts the sync
     * and refreshes, and errors with a non-empty message show a toast.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
                {
                    Toast.makeText(Podcast19489.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two file names this activity uses trigger a resync, so cache files
                // loaded for other screens are ignored.
                if (filename != null && (filename.equals(SHARED_CACHE_FILENAME) || filename.equals(KEY_CACHE_FILENAME)))
                {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast19489.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reacts only while the service plays this playlist. STATE_CHANGED refreshes the rows,
     * POSITION_CHANGED moves the seek bar and time text (position 0 when the extra is missing),
     * and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressSeekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isLoggingEnabled();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the
     * current shuffle mode, hand it to the service through setPlaylist and refresh the adapter;
     * LOADED also saves it again. NOT_LOADED starts an expand, and an ERROR carrying
     * ERROR_EXPANDING stops the spin.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying = false;
                // Computed before the field is replaced, since it compares the service's list with
                // the old list; a service with no list also counts.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read while the old list is still in place, so its shuffle mode carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast19489_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast19489_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default: break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // Before Android 6.0 no special grant is needed and the result is true; from 6.0 on
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // ----------------------------------------
    // Permissions
    // ----------------------------------------

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener confirmListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share confirmListener, so the listener must switch on which; dismissing by
        // back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // =============================================================================================
    // Track Info
    // =============================================================================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog inflates its view into trackInfoView; its OK button and cancelling both
        // clear showingTrackInfo so it is not restored after recreation. The progress dialog's
        // cancel stops the fetch and removes the dialog, so the next showDialog builds it anew.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev430593.app453820.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            }

            case DIALOG_TRACK_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(com.mivorio.dev430593.app453820.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
        // dialog.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The title falls back to track_has_no_title; artist, album, year, stream stats
                // and description each show heading, rule and text only when non-empty and are set
                // GONE otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View rootView = trackInfoView;
                    View headingView, lastLineView;
                    TextView textView;
                    boolean visibility;

                    textView = (TextView) rootView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String trackTitle = null;
                        if (trackInfoTitle != null)
                            trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length() == 0)
                            trackTitle = getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    headingView = rootView.findViewById(R.id.artist_heading);
                    lastLineView = rootView.findViewById(R.id.artist_line);
                    textView = (TextView) rootView.findViewById(R.id.artist_text);
                    visibility = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (visibility)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lastLineView != null) lastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lastLineView != null) lastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = rootView.findViewById(R.id.album_heading);
                    lastLineView = rootView.findViewById(R.id.album_line);
                    textView = (TextView) rootView.findViewById(R.id.album_text);
                    visibility = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (visibility)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lastLineView != null) lastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lastLineView != null) lastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = rootView.findViewById(R.id.year_heading);
                    lastLineView = rootView.findViewById(R.id.year_line);
                    textView = (TextView) rootView.findViewById(R.id.year_text);
                    visibility = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (visibility)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lastLineView != null) lastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lastLineView != null) lastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = rootView.findViewById(R.id.shoutcast_heading);
                    lastLineView = rootView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) rootView.findViewById(R.id.shoutcast_text);
                    visibility = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (visibility)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lastLineView != null) lastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lastLineView != null) lastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = rootView.findViewById(R.id.description_heading);
                    lastLineView = rootView.findViewById(R.id.description_line);
                    textView = (TextView) rootView.findViewById(R.id.description_text);
                    visibility = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (visibility)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lastLineView != null) lastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // Posted so the saved scroll is applied after the view has been
                                // laid out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lastLineView != null) lastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_TRACK_PROGRESS:
            {
                // Picks the fetch by item type: a live stream gets a StreamInfoTask unless its uri
                // equals lastBadHtml, an asset gets an AssetInfoTask on its file descriptor, and
                // anything else gets a RemoteInfoTask.
                final AudioItem trackItem = pendingInfoItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingInfoItem = trackItem;
                            Downloader.DownloadListener listener = new Podcast19489DownloadListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoLoadTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        }
                        else
                        {
                            // A stream whose uri equals lastBadHtml skips the fetch and shows
                            // empty stream info right away.
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = trackItem;

                        TrackInfoCallback listener = new Podcast19489TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoLoadTask = assetTask;
                            try
                            {
                                String trackUrl = trackItem.uri;
                                {
                                    // Assets live under the list's folder when one is set, e.g.
                                    // folder "a" and uri "b.mp3" open "a/b.mp3".
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder))
                                    {
                                        trackUrl = folder + "/" + trackUrl;
                                    }
                                }
                                assetTask.execute(getAssets().openFd(trackUrl));
                            }
                            catch (IOException ioe)
                            {
                                // When the asset cannot be opened, the info is shown from the item
                                // alone, posted so it runs after this prepare returns.
                                ioe.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, null);
                                        }

                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch; removal of the progress dialog is
                    // posted so it runs after the current showDialog call finishes.
                    if (uiHandler != null)
                    {
                        uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_PROGRESS);
                            }

                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean isNewHtml(String trackUrl)
    {
        // False for a null uri or one equal to lastBadHtml.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        // Clears the fetch state at once, then posts everything that touches dialogs to uiHandler,
        // so callers need not be on that thread.
        infoLoadTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    String title = "";
                    String shoutcast = "";
                    // With real stream info, a non-empty song title is added after two line
                    // separators, e.g. "Show" and "Tune" give "Show", a blank line, then "Tune".
                    // The stats block lists online state, listeners, peak, max and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0)
                            title = trackItem.title + newLine + newLine + streamInfo.getSongTitle();
                        else
                            title = trackItem.title;
                        // A stream status other than 0 reads as online, 0 as offline.
                        shoutcast =
                            getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        title = trackItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections,
                    // and the scroll resets to the top for the new text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }

            });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        AudioItem trackItem;
        // The group ids added here must match the cases in onContextItemSelected: 4 share, 11
        // download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
        // rewind, 19 delete, 6 info. Item ids carry trackIndex. An invalid index gets no items.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            trackItem = playlist.getItem(trackIndex);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
            }
            else
            {
                menu.setHeaderTitle(com.mivorio.dev430593.app453820.R.string.audio_context_menu_title);
            }
            menu.add(6, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_track_info);
            // Playback and cache items need a bound cache service. Without one only Share is
            // added, besides the info item above.
            if (audioCacheService != null)
            {
                // Remote tracks that are not local files and not downloaded get download, cancel
                // and stream choices; local or downloaded tracks take the else branch with play,
                // pause, stop, rewind and delete.
                if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !audioCacheService.isDownloaded(trackItem.uri))
                {
                    // Download choices also need offlineCacheEnabled, which starts false.
                    if (offlineCacheEnabled)
                    {
                        if (isCanDownload(trackItem.uri))
                        {
                            // Download-and-play is hidden while the track is streaming; plain
                            // download is still offered.
                            if (audioCacheService.getState(trackItem.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_download);
                        }
                    }
                    if (isCanStopDownload(trackItem.uri))
                    {
                        menu.add(13, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_cancel_download);
                    }
                    if (isCanStream(trackItem.uri))
                    {
                        menu.add(14, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stream);
                    }
                    // Playback choices need the service on this playlist and this row as the
                    // list's current track.
                    boolean canManagePlayback = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    if (canManagePlayback)
                    {
                        if (audioService.isPlaying())
                            menu.add(16, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind follow the player for the current row; any other row offers
                    // rewind only when the cache has stored progress above 0.
                    if (canManagePlayback && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(trackItem.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean canManagePlayback = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and the list is Playing; e.g. a
                    // paused current row gets Play, Stop and, with a position above 0, Rewind.
                    if (!canManagePlayback || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(15, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_play);
                    if (canManagePlayback)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(16, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(17, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(trackItem.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks the cache reports as downloaded.
                    if (trackItem != null && audioCacheService.isDownloaded(trackItem.uri))
                    {
                        menu.add(19, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, com.mivorio.dev430593.app453820.R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with storage and
     * the player, returning true when anything changed. The three fields are copied once at the
     * start, and the loop checks isCancelled before each track so cancel(true) ends the pass
     * early.
     */
    final class CacheSyncTask
        extends AsyncTask
    {

        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean result = false;
            AudioCacheService audioCacheService = Podcast19489.this.audioCacheService;
            AudioService audioService = Podcast19489.this.audioService;
            Playlist playlist = Podcast19489.this.playlist;
            if (playlist != null && audioCacheService != null)
            {
                // Storage availability and download permission are read once per pass, not per
                // track.
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean isCanDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean onFavoritesList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Off this list, AudioItem.empty() stands in as the current item, so no row
                    // matches it.
                    AudioItem primaryTrackItem = onFavoritesList ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean primaryTrackMatches;
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            boolean keepFile;
                            CacheItem.CacheStatus status;
                            String uri = trackItem.uri;
                            primaryTrackMatches = trackItem.isSameAs(primaryTrackItem);
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry flagged downloaded whose file is missing, or with no
                                // external storage, loses its keep-file flag.
                                if (cacheItem.downloaded)
                                {
                                    keepFile = hasExternalStorage && isCachedFileValid(audioCacheService, cacheItem);
                                    if (keepFile)
                                    {
                                    }
                                    else
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    keepFile = hasExternalStorage && isCachedFileValid(audioCacheService, cacheItem);
                                    if (keepFile)
                                    {
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                status = cacheItem.status;

                                // Queued entries start downloading when downloads are allowed, but
                                // only for remote tracks that are not live streams.
                                if (isCanDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(trackItem.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // player's current item on this list become STOPPED, so only
                                    // one row looks active.
                                    if (!onFavoritesList || !primaryTrackMatches)
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its state as it is.
                            if (onFavoritesList && primaryTrackMatches)
                            {
                                if (audioService.isPlaying())
                                {
                                    status = audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setState(uri, status);
                                    result = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; no play states are touched.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            boolean keepFile;
                            String uri = trackItem.uri;
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    keepFile = hasExternalStorage && isCachedFileValid(audioCacheService, cacheItem);
                                    if (keepFile)
                                    {
                                    }
                                    else
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    keepFile = hasExternalStorage && isCachedFileValid(audioCacheService, cacheItem);
                                    if (keepFile)
                                    {
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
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

        private boolean isCachedFileValid(AudioCacheService cacheService, CacheItem cacheItem)
        {
            // A cached file counts as valid only with a non-empty file name whose path, as given
            // by the cache service the pass started with, exists.
            return cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean, so the cast holds. A cancelled pass or
            // one with no changes leaves the rows as they are.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean isCanDownload(String uri) {

        CacheItem.CacheStatus status;
        // True with a bound cache unless the track is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
        // NONE or STREAMING give true.
        return (audioCacheService != null
            && (status = audioCacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);

    }

    private boolean isCanStopDownload(String uri) {

        // Cancel is offered only while the track is DOWNLOADING.
        return audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;

    }

    private boolean isCanStream(String uri) {

        CacheItem.CacheStatus status;
        // Like isCanDownload but excludes STREAMING instead of QUEUED, so a queued track can still
        // be streamed.
        return (audioCacheService != null
            && (status = audioCacheService.getState(uri)) != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);

    }

    private void loadPlaylist(long maxAge)
    {
        // Only sends the LOAD request with file name and max age; the result comes back as a
        // manager broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast19489_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.SAVE", null, this, Podcast19489_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILENAME);
        // The list is published through the manager's static setter because the SAVE intent
        // carries only the file name.
        Podcast19489_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startRefreshSpin()
    {
        // With the menu item present the spin starts now and the request flag clears; otherwise
        // the flag records it for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshSpin()
    {
        // Also clears the request flag, so a spin that never started is not replayed later.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private boolean hasTelephony()
    {
        boolean result = false;
        // A phone type of NONE means no telephony; a missing TelephonyManager is treated as having
        // telephony.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
        {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else result = true;
        return result;
    }

    private static boolean isExternalStorageMounted() {

        // True only when external storage reports MEDIA_MOUNTED; read-only and other states count
        // as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

}
