/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService stores downloaded files and
 * per-track cache state. The playlist is built directly from resource arrays, or, when it is
 * expandable, loaded or expanded by the Podcast18259_PlaylistManager service. That service replies
 * with local broadcasts that PlaylistManagerReceiver turns into a new list, then syncs it with the
 * player and saves it. onStart binds both services and registers four local receivers, and onStop
 * saves state and undoes each of these steps. Per-track context menus are built from the current
 * cache and playback state and dispatched by group id. Track info goes through a loading dialog
 * whose background task ends in showTrackInfo, which fills fields that survive recreation through
 * the saved instance state.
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
 * The adapter built in refreshAdapter gets this activity as its click, episode and context-menu
 * listener, so the callbacks below receive list positions straight from the adapter.
 */
public class Podcast18259 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one checker; isParentReachable is the only user and always
     * passes the same "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Track info dialog box id
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Progress dialog box, used for getting track info
     */
    static final int TRACK_LOADING_DIALOG_ID = 3;

    /**
     * Permission codes
     */
    static final int READ_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION = 1;
    /**
     * These three codes do two jobs: onTrackSelectedPermission passes them to
     * ActivityCompat.requestPermissions as request codes and also keeps them in
     * pendingPermissionType. onRequestPermissionsResult and the switch in
     * onTrackSelectedPermission map them back to a RingtoneManager type, so the values must stay
     * distinct.
     */
    static final int READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_PERMISSION = 2;
    static final int READ_EXTERNAL_STORAGE_FOR_ALARM_PERMISSION = 3;

    /**
     * Request code for the system "modify system settings" screen
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Player type passed to the audio service for podcast playback
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * One day. This is the maximum age of a saved playlist
     * before it is loaded again.
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Context menu group ids
     */
    private static final class ContextMenuGroups {
        /**
         * A context menu item carries one of these as its group id and the track position as its
         * item id. onContextItemSelected switches on the group, so each action needs its own
         * value.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;
    }

    /**
     * Whether download options appear in the track context menu
     */
    private static boolean cacheDownloadEnabled = false;

    /**
     * Play mode
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Set as soon as onStart asks to bind the cache service, before the connection arrives, so a
     * second onStart doesn't bind twice; onStop clears it together with cacheBound.
     */
    private boolean cacheStarting;

    /**
     * Obtained in onCreate. Every receiver below is registered on this local manager in onStart
     * and removed from it in onStop, so the broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and then nulls it.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache service
     */
    private AudioCacheService cacheService;

    private AudioCacheApi cacheProvider;

    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * storing a new one, and onStop cancels whatever is left.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaced whenever the playlist manager reports a load or expansion. onServiceConnected may
     * swap it for the service's own instance when the two are equal, so the activity and the
     * player then share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog looks up its children,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track info fields filled by showTrackInfo and written into the saved instance state, so
     * onPrepareDialog can refill the info dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onCreate restores it,
     * and a true value makes the playlist load use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. The Info menu action sets it, onPrepareDialog uses it
     * to pick and start a task, and showTrackInfo, the loading dialog's cancel and onDestroy clear
     * it. As a Parcelable it survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Kept so the loading dialog's cancel listener and onDestroy can cancel the running info task.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Raw text from the last stream-info download that failed with an HTTP-status or bad-page
     * error. isNewHtml compares a live stream's uri with it, and on a match onPrepareDialog shows
     * empty stream info instead of downloading again.
     */
    volatile String lastBadHtml;

    /**
     * Both are set in onCreate. The layout manager also serves saveListState and
     * restoreListScroll, which store and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Key in the activity's private preferences for the saved scroll row; saveListState writes it
     * and restoreListScroll reads it, with 0 as the default.
     */
    private static final String STATE_LIST_INDEX = "listIndex";

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item was
     * removed. startRefreshAnimation therefore falls back to startProgress while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * starts it once the item is there, stopRefreshAnimation clears it, and it is saved so a
     * recreated activity still shows progress.
     */
    private boolean startProgress;
    /**
     * True only when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only
     * while it is set.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list comes from the playlist manager (load or expand) instead of being built
     * directly from resource arrays. It decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * The text last passed to setStatusText, kept so onSaveInstanceState and onCreate can carry it
     * across recreation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppUtils. It is used for the app
     * name in fallback share text.
     */
    int podcastId = -1;

    /**
     * Cached permission request info
     */
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, carries the chosen action and track across the settings
     * screen or permission prompt. -1 means nothing is pending, and every outcome (grant, deny,
     * cancel, negative button) resets both.
     */
    private int pendingPermissionTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast18259_activity_title);
    }

    /**
     * The service that plays the audio
     */
    private AudioService audioService;

    /**
     * Both positionUpdater and the POSITION_CHANGED handler skip their work while this is null.
     * onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText. The blinker also toggles its visibility.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setStatusText. onStop and playTrackAt null it so the next call finds the
     * view again.
     */
    private TextView trackTitleView;

    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so quick repeated taps replace the
     * text on screen instead of queueing a toast per tap.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;

    private int secondaryTextColor = -536870913;

    /**
     * True between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart and playTrackAt from binding twice, and it tells onStop to unbind even when the
     * connection hasn't been delivered yet.
     */
    private boolean serviceStarting = false;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means no request. It is used up by whichever of refreshAdapter or onServiceConnected first
     * has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Request to start playing from track 0. It is consumed in the same places as autoPlayTrack,
     * but only when autoPlayTrack is negative.
     */
    private boolean autoPlayPending;

    /**
     * Flipped on every run of progressBlinker to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Equality goes through Playlist.isEqualTo, not identity, so a reloaded copy of the same list
     * still counts. Prev/next use this to decide between telling the service and moving the cursor
     * locally, and AudioServiceReceiver uses it to ignore other players.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
    }

    /**
     * Lower-cases the type name and appends "_event", which yields "podcast_event".
     */
    private static String getEventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The PendingIntent is handed to the cache service so a finished download can start playback.
     * Android treats PendingIntents with equal intents and the same request code as one and
     * ignores extras, so callers pass a fresh code from RequestCodes.next() to keep each track's
     * index and title separate.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY request for AudioService with the track index, the podcast player type, the
     * playlist id when there is a playlist, the manager's preferences name and the title when it
     * is non-empty. It also nests a PendingIntent through which the receiver can ask the playlist
     * manager to load the saved JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast18259_PlaylistManager.getPrefsName());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast18259_PlaylistManager.createLoadIntent(context, "Podcast18259_playlist.json");
        // Gets its own request code as well, so this nested load intent doesn't collide with the
        // outer play PendingIntent or with earlier ones.
        PendingIntent pending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * -1 means no swatch color, in which case the earlier toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Each run flips currentTimeView between visible and invisible, so running it repeatedly makes
     * the elapsed time blink. It does nothing until that view has been looked up.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while playing
     */
    private Runnable positionUpdater = new Runnable() {
        // Refreshes the seek bar and time label from the service and reposts itself after 1000 ms
        // only while the service reports playing, so the loop ends by itself on pause or stop and
        // must be posted again to restart. A position of -1 means none is known: the bar gets -1
        // and the label shows 0:00.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast18259.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override public void onEpisodeClick(int position) {
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast18259_Episode.class);
        // CLEAR_TOP brings back an episode screen already in the back stack instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen gets the playlist object through the manager's static slot; only the
        // index goes in the intent.
        Podcast18259_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is launched through AdLoader with an IntentLauncher, after the
        // interstitial ad.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio. When the telephony service isn't
     * available the method answers true, so setting a ringtone isn't blocked in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * MEDIA_MOUNTED means the external storage is mounted with read and write access; read-only or
     * removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Each item uses its action as the group id and the list position as the item id, which
     * onContextItemSelected depends on. An invalid position or a missing playlist leaves the menu
     * empty. Info is always added first, and Share is added last when enabled.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // getItem may still return null for a valid index, so the header falls back to the generic
        // title string.
        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(ContextMenuGroups.INFO, position, 0, R.string.audio_context_menu_track_info);

        // While the cache service isn't bound, only Info and, if enabled, Share are offered.
        if (cacheService != null) {
            boolean currentItem = false;
            // The first branch covers remote items that aren't local files and aren't downloaded
            // yet, and builds download and stream entries from the cache state. The else branch
            // covers local or downloaded items, and also a null item, and uses the playlist's own
            // playbackState instead.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                if (cacheDownloadEnabled) {
                    String uri = item.uri;
                    boolean streaming;
                    CacheItem.CacheStatus state;
                    // Download entries are only offered when no download or playback is under way.
                    // With state NONE both Download-and-play and Download are added; with
                    // STREAMING only Download is added, because of the inner check; with QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING neither is.
                    if (cacheService != null
                            && ((state = cacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED)
                            && (state != CacheItem.CacheStatus.DOWNLOADING)
                            && (state != CacheItem.CacheStatus.DOWNLOADED)
                            && (state != CacheItem.CacheStatus.PLAYING)) {
                        streaming = true;
                    } else {
                        streaming = false;
                    }

                    if (streaming) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            //No download-and-play option while already streaming
                            menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ContextMenuGroups.DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = item.uri;
                // Cancel is offered only while the cache reports DOWNLOADING; QUEUED items get no
                // cancel entry here.
                boolean downloading = cacheService != null && cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;

                if (downloading) {
                    menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                String itemUri = item.uri;
                boolean canStream;
                CacheItem.CacheStatus cacheState;
                // Stream is offered when the state is anything other than STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING, for example NONE, QUEUED, STOPPED or PAUSED.
                if (cacheService != null
                        && ((cacheState = cacheService.getState(itemUri)) != CacheItem.CacheStatus.STREAMING)
                        && (cacheState != CacheItem.CacheStatus.DOWNLOADING)
                        && (cacheState != CacheItem.CacheStatus.DOWNLOADED)
                        && (cacheState != CacheItem.CacheStatus.PLAYING)) {
                    canStream = true;
                } else {
                    canStream = false;
                }

                if (canStream) {
                    menu.add(ContextMenuGroups.STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // A row is the current item only when the service holds an equal playlist and this
                // position is that playlist's current index.
                currentItem = audioService != null && playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(position);
                if (currentItem && audioService.isPlaying()) {
                    menu.add(ContextMenuGroups.PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop is offered for the current item while it is playing or paused, and Rewind
                // only when the service position is above 0. For any other row, a saved cache
                // progress above 0 is enough for Rewind, because playTrackAt resumes from that
                // progress.
                if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ContextMenuGroups.STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ContextMenuGroups.REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(ContextMenuGroups.REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the state comes from playlist.playbackState, which syncWithServicePlaylist
                // copies from the service, and not from the cache.
                currentItem = audioService != null && playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(position);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is hidden only when this row is current and Playing. Pause appears for
                // Playing or Preparing, and Stop for any state except Stopped.
                if (!currentItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(ContextMenuGroups.PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (currentItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(ContextMenuGroups.PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(ContextMenuGroups.STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ContextMenuGroups.REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(ContextMenuGroups.REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items whose file the cache service reports as
                // downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(ContextMenuGroups.DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private int displayRotation = -1;

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent, so setCurrentPlaylist has to run before startService. The manager answers with
     * PLAYLIST_SAVED, which needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.SAVE", null, this, Podcast18259_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18259_playlist.json");
        Podcast18259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist. onCreate passes one day, or 0 when restoring
     * the track info dialog.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent refreshIntent = new Intent("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.LOAD", null, this, Podcast18259_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18259_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(refreshIntent);
    }

    /**
     * From API 23 (M) writing system settings needs a separate grant that the user gives on a
     * settings screen; earlier versions have no such grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the action and track before showing the dialog, so onActivityResult can continue with
     * them once the user comes back from the settings screen. The negative button, any other
     * button and a cancel all clear the pending values.
     */
    private void showWriteSettingsDialog(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the write-settings page of this one app instead
                        // of the list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Sets up the list, restores dialog, menu and status state, reads the auto-play request, and
     * then either starts a playlist load through the manager or builds the list from resources
     * right away. Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18259_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is looked up only while still unset, so a value set earlier is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean needsLoad = false;

        // State is restored here, not in onRestoreInstanceState, because the values decide how old
        // a playlist load may be, further down in this method.
        if (savedInstanceState != null) {
            //If showing track info dialog box, reshow it after restoring config
            //It will be restored in onPrepareDialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // needsLoad becomes true when the info dialog was showing or its info was being
            // loaded. That later forces a maximum age of 0 on the playlist load.
            needsLoad = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                //Track info was being loaded; load it again in onPrepareDialog
                needsLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // setStatusText looks up the title view itself, so it works even this early.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation; on recreation autoPlayTrack stays -1, so
        // rotating the screen doesn't start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list's source is chosen now: an expandable list is
        // requested from the manager and appears when its broadcast arrives, while a resource-only
        // list is built in place and shown straight away.
        if (!Podcast18259_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18259_track_types,
                    R.array.Podcast18259_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // A fresh start accepts a saved playlist up to one day old. Restoring an open or
                // loading info dialog uses 0 instead.
                if (!showingTrackInfo && !needsLoad) {
                    maxAgeMillis = ONE_DAY_MILLIS;
                } else {
                    //Make sure everything is loaded
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                // The resource list uses the same path, source, repeat mode and item class that
                // expandPlaylist uses. addTracks returns the builder that is configured and built
                // from then on.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast18259/podcast_playlist_13";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast18259_track_files, R.array.Podcast18259_track_titles,
                        R.array.Podcast18259_track_descriptions, R.array.Podcast18259_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast18259_Episode";
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {

            // While the manager is busy, the expandable flags are worked out again only on a fresh
            // start; a recreated activity keeps its restored values. The current load or expansion
            // will still deliver its broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18259_track_types,
                        R.array.Podcast18259_track_files);
            }
            // If the menu doesn't exist yet, startRefreshAnimation only sets startProgress, and
            // onCreateOptionsMenu starts the animation later.
            if (Podcast18259_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout);

        // The rotation is recorded once, at creation; -1 remains when no default display is
        // returned.
        WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Set when the framework retains state for a configuration change. onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to expand and save the playlist and starts the refresh animation
     */
    void expandPlaylist()
    {
        // The intent names the manager service through the application context, so the request
        // doesn't hold a reference to this activity.
        Intent refreshIntent = new Intent("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18259_PlaylistManager.class);

        // The manager is seeded with an empty list that carries the path, source, shuffle and
        // repeat modes and the episode class. The resource ids in the intent say which tracks to
        // expand into it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast18259/podcast_playlist_13";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast18259_Episode";

        Podcast18259_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18259_track_files);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18259_track_titles);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18259_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18259_track_types);
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18259_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the result to the same JSON file that loads
        // read, which is why the PLAYLIST_EXPANDED handler doesn't call savePlaylist.
        refreshIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and cache
     * service. It then restores the scroll row and handles any waiting auto-play request. It
     * returns early before onCreate has found the list view.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created with whatever cacheService holds at that moment, possibly null;
        // the cache connection hands it the service later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast18259));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreListScroll();

        // Auto-play needs both the list and the service, so it runs in whichever of this method or
        // onServiceConnected gets both first.
        if (playlist != null && audioService != null) {
            // An auto-play request is started here only while the service is stopped, or paused on
            // a different playlist. Either way the request is used up, so it never fires twice.
            if (autoPlayTrack >= 0) {
                // Example: with the service paused on this same playlist, samePlaylist is true and
                // the service isn't stopped, so nothing is played, yet autoPlayTrack is still
                // reset to -1. With the service paused on another podcast, the requested track
                // starts.
                boolean samePlaylist = playlist.isEqualTo(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isEqualTo(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Keeps the audio service object and hands it the playlist
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, which may be null, and then treats three
        // cases: the service has an empty list and gets this one, it has an equal list and this
        // activity adopts that instance, or it has a different list and is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // The service gets this playlist only when it has none or an empty one, so an
                // unrelated podcast that is already loaded isn't replaced just by opening this
                // screen.
                if (current == null || current.size() == 0) {
                    //Copy episodes over if none present
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setAutoPlay(true);
                } else if (playlist.isEqualTo(current)) {
                    playlist = current;
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // The cache states are resynced now that the player's state is known.
                startCacheSync();

                // Unlike refreshAdapter, this path plays the requested track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            //Update options menu for current service/playlist
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The "go to current track" item is shown only when the service holds an equal playlist that
     * has a current index, which is the same test that onOptionsItemSelected repeats before
     * opening the episode.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);

        if (gotoTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isEqualTo(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = playlistActive && index != -1;
            }
            gotoTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play and the mode buttons work on this playlist; Pause and Stop
     * send the service its own action; Prev and Next depend on isPlayingPlaylist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play first hands this playlist to the service and then sends the play action with the
        // playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast18259");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves, and the list is redrawn so the highlighted
            // row follows; without a playlist a toast is shown.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL, including
            // null from a playlist without a mode, switches to SEQUENTIAL.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or a null
            // mode as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Binds the player, starts and binds the cache service, and registers the local receivers.
     * Everything here is undone in onStop, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read again on every start, so changes made in the
        // preferences screen apply when the user comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound, not started, so it can end once nothing holds it. The
        // connection arrives later in playerConnection.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // BIND_IMPORTANT raises the cache service's priority while this activity is bound to it.
        if (!cacheBound && !cacheStarting) {
            //Start service but make sure to bind after that so destroyed when download queue
            //is empty if nobody is bound
            cacheStarting = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the shared cache file is selected and this podcast's own file is
            // merged into it, as cacheConnection does for a new binding.
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast18259_cache.dat");
            }
        }

        // Each receiver is registered at most once per start. The actions listed in each filter
        // must match the strings its onReceive compares.
        if (cacheReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * The steps run in this order on purpose: the sync task is cancelled before the services are
     * dropped, the adapter lets go of the cache service before the unbind, and the cache is saved
     * while cacheService is still set.
     */
    @Override public void onStop() {
        super.onStop();

        // Only manager-backed lists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast18259_PlaylistManager.isSavingOrExpanding(this)) {
            //Save playlist as of exit
            savePlaylist();
        }

        //Cancel async task as it will try to access this activity
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the task's thread; its onPostExecute then returns early
            // because isCancelled is true.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed while only starting, because bindService was already called for
        // this connection.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter drops the cache service before the unbind, so it stops querying a service
        // this activity no longer holds.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // Runs before cacheService is set to null below, so changed cache state can still be
        // written.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // cacheService is cleared only here and not in the disconnect callback.
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }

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

        // Cached view references are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saving the list state here means the scroll row and the current track are kept even when the
     * activity is killed after pausing.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * A running track-info task is cancelled and the player reference dropped before the activity
     * is torn down.
     */
    @Override
    public void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only a manager-backed list is refreshed: after an EXPANDED status the podcast is expanded
     * again, after SAVED the file is reloaded if it is under a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast18259_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLIS);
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
     * Besides the dialog and menu flags, the info dialog's scroll offset is read from the live
     * ScrollView. When the dialog isn't showing no scroll key is written, and onCreate then falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

        //Save menu state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //Save state of progress/status
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The result code is ignored and the grant is checked again. If granted and an action is
     * waiting, the flow continues with the storage permission step; otherwise the pending values
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must be set; a track index of -1 means nothing is waiting.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    onTrackSelectedPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the same value as the pending type, so it picks the RingtoneManager type
     * directly, and pendingPermissionTrack supplies the track. Only the first grant result is
     * checked, since a single permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case READ_EXTERNAL_STORAGE_FOR_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later prompt can't act on a stale
        // track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * False for null and for text equal to the last bad download text. Example: when lastBadHtml
     * holds a stream's uri and that stream is chosen again, this returns false and onPrepareDialog
     * shows empty stream info without downloading.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    //Can be called with status text for a playlist that has just been loaded
    //in onCreate before audio service exists
    private void setStatusText(String text) {
        // The text is kept in statusText even when the title view can't be found yet, so it still
        // goes into the saved instance state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * The cache entry's file name is turned into a full path by the service and checked on disk. A
     * missing service, or a null or empty name, gives false without touching the file system.
     */
    private static boolean isFileCached(AudioCacheService service, String filePath) {
        return service != null && filePath != null && filePath.length() > 0
                && new File(service.getFilePath(filePath)).exists();
    }

    /**
     * A new AsyncTask is needed each time because a task can run only once. Each call cancels the
     * previous task, so onStop cancels whichever is still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for a ringtone, telephony present. The first failure shows a toast and stops.
     * SetRingtoneService then gets the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        boolean storageExists = isExternalStorageMounted();

        if (!storageExists) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds can still be set
        // on devices without a phone radio.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item goes in as an extra and the folder is passed along with it, so the service can
        // locate the file relative to the playlist folder.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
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
     * Records the pending action first. If the storage permission is missing, it either shows a
     * rationale dialog or asks directly, using the type as the request code, and
     * onRequestPermissionsResult continues from there. If the permission is already granted, it
     * carries out the action at once and clears the pending values.
     */
    private void onTrackSelectedPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        boolean needsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        // Returning here leaves the pending type and track set until the permission result or the
        // dialog clears them.
        if (needsPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals type at this point, because it was
                                // set at the top of the method and only the dialog's other paths
                                // change it.
                                ActivityCompat.requestPermissions(Podcast18259.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast18259.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // A type outside the three codes does nothing but clear the pending values.
        switch (type) {
            case READ_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_PERMISSION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case READ_EXTERNAL_STORAGE_FOR_ALARM_PERMISSION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Handles the entries built in onCreateItemContextMenu, using the item id as the track
     * position and the group id as the action. Each handled action returns true, and an unknown
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Item ids are track positions and group ids are ContextMenuGroups actions, as added in
        // onCreateItemContextMenu. Id -1 goes to super.
        if (index != -1) {
            int type = item.getGroupId();

            switch (type) {
                // Play and Stream both go through playTrackAt, which also resumes from the cache's
                // saved progress.
                case ContextMenuGroups.PLAY:
                case ContextMenuGroups.STREAM:
                    playTrackAt(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18259");
                    break;

                case ContextMenuGroups.PAUSE:
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    // Pause and Stop act only when the chosen row is the service's current item of
                    // an equal playlist; otherwise the entry silently does nothing.
                    boolean pausePlaylistActive = playlist.isEqualTo(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (!pausePlaylistActive) {
                        break;
                    }
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setAutoPlay(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    break;


                case ContextMenuGroups.STOP:
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    boolean stopPlaylistActive = playlist.isEqualTo(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (!stopPlaylistActive) {
                        break;
                    }
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setAutoPlay(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    break;

                case ContextMenuGroups.REWIND:
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    boolean rewindPlaylistActive = playlist.isEqualTo(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);

                    // For the playing row, the player seeks to 0 and the saved progress is reset.
                    // For any other row only the saved progress is reset, so playTrackAt later
                    // passes SEEK_TO 0 and playback starts from the beginning.
                    boolean rewind = false;
                    if (rewindPlaylistActive) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewind = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        rewind = true;
                    }

                    if (rewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case ContextMenuGroups.DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem download = playlist.getItem(index);
                    // Local items and live streams are never queued for download.
                    if (download == null || !download.isRemote() || download.isLiveStream()) {
                        break;
                    }
                    // A bound service is called directly; otherwise the request is sent as a
                    // DOWNLOAD intent, so it is carried out even before the binding completes.
                    if (cacheService != null) {
                        cacheService.download(download.uri, false);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", download.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }

                    break;

                case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.isLiveStream()) {
                        break;
                    }
                    // A new request code keeps this play PendingIntent from replacing one made for
                    // another track.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (cacheService != null) {
                        // The download carries the play PendingIntent, and the intent path sets
                        // AUTOPLAY together with it, so the cache service can start playback once
                        // the file is stored.
                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18259");

                    break;

                case ContextMenuGroups.CANCEL_DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    if (cacheService == null) {
                        break;
                    }
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(cancelItem.uri);
                    break;

                case ContextMenuGroups.DELETE:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem == null) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.deleteFile(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                    }

                    break;

                // Ringtone, notification and alarm go through two gates: the write-settings grant
                // (API 23 and up) via showWriteSettingsDialog, then the storage permission via
                // onTrackSelectedPermission.
                case ContextMenuGroups.RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            onTrackSelectedPermission(READ_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION, index);
                        } else {
                            showWriteSettingsDialog(READ_EXTERNAL_STORAGE_FOR_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;

                case ContextMenuGroups.NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            onTrackSelectedPermission(READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_PERMISSION, index);
                        } else {
                            showWriteSettingsDialog(READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;

                case ContextMenuGroups.ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            onTrackSelectedPermission(READ_EXTERNAL_STORAGE_FOR_ALARM_PERMISSION, index);
                        } else {
                            showWriteSettingsDialog(READ_EXTERNAL_STORAGE_FOR_ALARM_PERMISSION, index);
                        }
                    }
                    break;

                // Share sends plain text built by buildNowPlayingText, falling back to a line with
                // the app name when that text is empty.
                case ContextMenuGroups.SHARE:
                    if (!shareEnabled) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;

                // Showing the loading dialog triggers onPrepareDialog, which reads pendingItem and
                // starts the matching info task.
                case ContextMenuGroups.INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(TRACK_LOADING_DIALOG_ID);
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
     * On connection the shared cache file is selected and this podcast's file merged into it, the
     * player is set to auto-play if it holds this playlist, and the adapter gets the service
     * before a cache sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // setCurrentFile must come before loadAndMerge so the podcast's entries are merged
            // into the shared file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast18259_cache.dat");

            if (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheSync();
        }

        // Only the flags and the adapter's reference are cleared here; cacheService stays set
        // until onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheProvider = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    private boolean cacheBound = false;

    /**
     * Reacts to cache broadcasts: status changes redraw the list, a LOADED cache file starts a
     * resync, DELETED shows a toast for this podcast's tracks, and ERROR shows the message text.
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

                // The toast is shown only when the deleted uri belongs to this playlist, so
                // deletions triggered by other screens stay silent here.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast18259.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                // Only the shared file and this podcast's file trigger a resync; files loaded for
                // other screens are ignored.
                if (!filename.equals("audio_cache.dat") &&
                        !filename.equals("Podcast18259_cache.dat")) {
                    return; //not my cache
                }

                startCacheSync();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                //nothing to do
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast18259.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist, so another podcast's
     * playback doesn't redraw this list or move its seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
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
                // Position updates need the seek bar; the time label is updated only together with
                // it.
                if (seekBar == null) {
                    return;
                }

                int progress = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the track title view through setStatusText, so they
                // are also kept for recreation.
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Keeps the player on the same track when a reloaded list replaces its own. If the service
        // holds a list that differs from this activity's list and isn't the same playlist as the
        // new one, the method returns and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the current one, the index work is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is still its current
                    // item. Example: index 3 whose item no longer matches means a search for the
                    // current item in the new list, first by item, then by uri, and -1 when there
                    // is no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player's state lets the context menu's else branch read
                // playlist.playbackState without asking the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the early return wasn't taken, including when the service had no
            // list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Installs the lists the manager reports. LOADED and EXPANDED take the manager's current
     * playlist, reset repeat to OFF, keep the shuffle order, sync with the player and redraw;
     * NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds one equal to the old list, so the service is moved over to the new object
                // further down.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isEqualTo(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlayOrder is called before the assignment below, so the old list's shuffle
                // mode (or the service's, or SEQUENTIAL) carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // Nothing happens when the manager's slot is empty.
                Playlist pendingPlaylist = Podcast18259_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    // The freshly loaded playlist is written back to the same file. savePlaylist
                    // hands it to the manager through setCurrentPlaylist first.
                    savePlaylist();

                    // For a service that had no list this repeats what syncWithServicePlaylist
                    // already did.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    //Update options menu for current service/playlist
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a fresh expansion, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED but without savePlaylist, since expansion was requested
                // with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isEqualTo(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist pendingPlaylist = Podcast18259_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    //Update options menu for current service/playlist
                    supportInvalidateOptionsMenu();
                }

                // The animation stops even when the manager's slot was empty.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //nothing to do
            } else if ("com.mivorio.dev430593.app453820.Podcast18259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that isn't a constant.
                String statusCode = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of SetRingtoneService for both outcomes; neither needs any action on
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //nothing to do
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
                //nothing to do
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are copied into locals once, so the whole pass works on the same playlist
            // and services even if the activity replaces them on the main thread meanwhile.
            Playlist currentPlaylist = playlist;
            AudioCacheService cache = cacheService;
            AudioService player = audioService;
            boolean changed = false;

            if (currentPlaylist != null && cache != null) {
                // downloadAutomatically reflects whether external storage is available for the
                // file checks below; queued reflects whether downloads may run now.
                boolean downloadAutomatically = StorageUtils.isExternalStorageAvailable();
                boolean queued = StorageUtils.isDownloadAllowed();

                // With a player, the pass also records the current item's playback state; without
                // one, only the file checks run.
                if (player != null) {
                    boolean playlistActive = currentPlaylist.isEqualTo(player.getPlaylist());
                    // When the player is on another playlist, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = playlistActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean matched = item.isSameAs(currentItem);

                        // An entry flagged downloaded whose file is gone, or whose storage is
                        // unavailable, loses its keep flag. An entry marked DOWNLOADED but not
                        // flagged gets the flag if the file exists and is reset to NONE if it
                        // doesn't.
                        if (cache.isInCache(uri)) {
                            CacheItem info = cache.getCacheItem(uri);
                            if (info.downloaded) {
                                if (!(downloadAutomatically && isFileCached(cache, info.fileName))) {
                                    cache.setKeepFile(uri, false);
                                    changed = true;
                                }
                            } else if (info.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (downloadAutomatically && isFileCached(cache, info.fileName)) {
                                    cache.setKeepFile(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus state = info.status;

                            // Queued remote, non-live items are sent to download when downloads
                            // are allowed. A PLAYING or STREAMING entry that isn't the player's
                            // current item is set to STOPPED. Example: track A left PLAYING after
                            // the player moved to B becomes STOPPED, and B gets its state below.
                            if (queued && state == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.isLiveStream()) {
                                    cache.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheStatus.PLAYING ||
                                    state == CacheItem.CacheStatus.STREAMING) &&
                                    (!playlistActive || !matched)) {
                                cache.setState(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current item is marked STREAMING or PLAYING while playing,
                        // depending on isStreaming, or PAUSED while paused.
                        if (playlistActive && matched) {
                            CacheItem.CacheStatus playerState;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    playerState = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                // A stopped player leaves the current item's cache state as it is.
                                if (!player.isPaused()) {
                                    continue;
                                }
                                playerState = CacheItem.CacheStatus.PAUSED;
                            }
                            cache.setState(uri, playerState);
                            changed = true;
                        }
                    }
                } else {
                    // Same file rules as above, written with early continues; changed is set for
                    // every entry that reaches the bottom of the block.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cache.isInCache(uri)) {
                            CacheItem info = cache.getCacheItem(uri);
                            if (info.downloaded) {
                                if (downloadAutomatically && isFileCached(cache, info.fileName)) {
                                    continue;
                                }
                                cache.setKeepFile(uri, false);
                            } else {
                                if (info.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (downloadAutomatically && isFileCached(cache, info.fileName)) {
                                    cache.setKeepFile(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * @param changed True if any cache state was changed
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task must not touch the list, since onStop may already have dropped the
            // services.
            if (isCancelled()) {
                return;
            }

            // One redraw covers every state change made during the pass.
            if (changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible action when shareMenuEnabled is set and removed
     * otherwise. Refresh is kept only when needRefreshAction is set, and an animation that was
     * requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Both calls inside act on the same item; the second also sets the share icon.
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

        //Don't show refresh option if local tracks only
        if (needRefreshAction) {
            // The item is kept in refreshMenuItem so later calls to startRefreshAnimation and
            // stopRefreshAnimation can reach it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class overload along with true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator in place of the icon.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        //Start it later once the menu item exists
        startProgress = refreshMenuItem == null;
    }

    /**
     * Clearing startProgress also cancels a deferred start that hasn't happened yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgress = false;
    }

    /**
     * Moves the playlist cursor even when no service is bound, so the list highlight follows the
     * choice. Playback starts only when the adapter has an item at that index and the service
     * exists.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter, which holds the same list after refreshAdapter, and its
        // uri is used to look up saved progress.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;

            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

            // A saved progress of 0 or more is passed as SEEK_TO, so a partly heard episode
            // resumes where it stopped and a rewound one starts at 0.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Cleared so the next setStatusText looks up the title view again.
            trackTitleView = null;

            // Binding with the play intent covers the case where onStart's binding was dropped and
            // no service connection is pending.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets and saves the repeat mode and shows the message, if any, in a toast
     * @param repeatMode One of the playlist repeat modes
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The repeat mode is stored by enum name under REPEAT_MODE. commit writes synchronously,
        // so the value is on disk before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as sent from the options menu, changes the mode without a
        // toast.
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
     * Unlike setRepeatMode, the shuffle mode only goes into the playlist; the service and the
     * preferences aren't updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or a tap outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Priority: the playlist's mode whenever a playlist exists, even if that mode is null, then
     * the service's mode, then SEQUENTIAL. Example: no playlist and a bound service gives the
     * service's mode.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null && playlist != null) {
            shuffle = playlist.shuffleMode;
        } else if (shuffle == null && audioService != null) {
            shuffle = audioService.getShuffleMode();
        } else if (shuffle == null) {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Options that find no playlist leave handled false, so the item goes on to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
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

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;

            // Marked handled even without a service, so super never sees this item.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Uses the same test as onPrepareOptionsMenu; when it fails, a toast says there is no
            // current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistActive = playlist.isEqualTo(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (playlistActive && index != -1) {

                        Intent intent = new Intent(this, Podcast18259_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast18259_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll row is saved first so restoreListScroll in refreshAdapter can return to
            // it after the expanded list arrives.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18259");
                handled = true;
                break;

            case R.id.preferences:
                Intent launchIntent = new Intent(this, PodcastPreferences.class);

                startActivity(launchIntent);

                handled = true;
                break;

            // Built from the service when it is active, otherwise from the playlist's current
            // item, and otherwise from the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The service's placeholder text for no track isn't shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += current.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to the app name when neither source produced any text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Example:
     * title "Episode 5", artist "Host", album "Season 2", no date gives "Episode 5 (Host, Season
     * 2) <uri>". An item without a title uses the uri alone, and a null item gives an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasDate;

                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasDate = date != null && date.length() > 0;

                // The parentheses are added only when at least one of artist, album or date is
                // present, and commas go only between parts that exist.
                if (hasArtist || hasAlbum || hasDate) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            int formatType = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            itemTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), formatType);
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            int formatType = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            itemTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), formatType);
                        }
                    } else if (hasDate) {
                        // With only a date, no comma comes before the formatted date.
                        Date parsed = DateParser.parse(date);
                        int formatType = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                        itemTitle += DateUtils.formatDateTime(this, parsed.getTime(), formatType);
                    }
                    itemTitle += ")";
                }
                nowPlayingText = itemTitle;
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                // The uri is appended even when it is null.
                nowPlayingText += item.uri;
            } else {
                //Use URI
                String itemUri = item.uri;
                // An item with neither a title nor a uri leaves the text empty before it goes into
                // listening_to.
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Saves nothing until the layout manager exists.
     */
    private void saveListState() {
        int index = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list or when no row fits fully on screen, is
            // stored as row 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        // The playback state name and current index go into the same preferences
                        // file as the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing entry scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Managed dialogs: the info dialog inflates trackInfoView, and its OK and cancel both clear
     * showingTrackInfo; the loading dialog is an indeterminate progress dialog whose cancel stops
     * the info task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                // The dialog is cancellable, and OK and cancel both clear showingTrackInfo, so
                // recreation doesn't bring it back.
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // The message is fixed; onPrepareDialog starts the actual loading.
            case TRACK_LOADING_DIALOG_ID:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // removeDialog discards the managed dialog, so the next showDialog builds a new
                // one. A cancel with no running task does nothing here.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null)
                        {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_LOADING_DIALOG_ID);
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
     * The info dialog is refilled from the track info fields each time it is shown. The loading
     * dialog starts the info task for pendingItem, or removes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps
                // the views from the last fill.
                if (showingTrackInfo && trackInfoView != null) {
                    //Note: get views from trackInfoView!
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Heading, separator line and text of each optional section are shown or
                    // hidden together, depending on whether that field is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll position is applied in a posted runnable because the new
                            // description text has to be laid out before there is room to scroll
                            // to the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_LOADING_DIALOG_ID:
                // Live streams fetch stream info unless the uri matches the last bad download
                // text, in which case empty info is shown. Assets are read through a file
                // descriptor, and any other item is looked up remotely by uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, isNewHtml decides between a new StreamInfoTask and
                    // showing empty info right away.
                    if (item.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener streamListener = new TrackDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            pendingLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadListener(this, item);

                        // The asset path is the playlist folder plus the uri. Example: folder
                        // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with no folder the uri
                        // is used as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingLoadTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String resPath;
                                if (folder != null && !"".equals(folder)) {
                                    resPath = folder + "/" + path;
                                } else {
                                    resPath = path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(resPath)});
                            } catch (IOException ex) {
                                // When the asset can't be opened, the pending task and item are
                                // cleared and ShowTrackInfoTask is posted with the item.
                                ex.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // The task handle is stored before execute so a cancel on the dialog
                            // can reach it.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    // Removing the dialog is posted so it happens after onPrepareDialog has
                    // returned.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_LOADING_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper whatever thread posts them.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Clears the pending task and item at once, then on the main thread removes the loading
     * dialog, fills the track info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing these before the post means a cancel arriving in between finds no task and
        // leaves the dialog to the runnable.
        pendingLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_LOADING_DIALOG_ID);

                    String status;
                    // A null info or the StreamInfo.empty() value gives just the item title and an
                    // empty status section.
                    if (info == null || info == StreamInfo.empty()) {
                        status = "";
                        trackInfoTitle = item.title;
                    } else {
                        // The song title goes under the item title after a blank line; an empty
                        // song title leaves the item title alone.
                        String LINE_SEP = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + LINE_SEP + LINE_SEP + info.getSongTitle() :
                                item.title;
                        // A non-zero status reads as online and 0 as offline, followed by one line
                        // each for listeners, peak, maximum and bitrate.
                        status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += LINE_SEP +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEP +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEP +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEP +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = status;

                    // Blanked fields make onPrepareDialog hide the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

/**
 * Forwards the stream-info download result to the activity: success goes to showTrackInfo, and
 * selected errors are recorded in lastBadHtml.
 */
static final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast18259 podcast;
	final AudioItem item;

	/**
	 * Holds the activity and the item for the whole download.
	 */
	TrackDownloadListener(Podcast18259 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		}
	
	/**
	 * showTrackInfo posts its UI work to mainHandler, so this callback may arrive on any thread.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	/**
	 * Storing the text makes isNewHtml return false when it matches, so the next Info request for
	 * that stream shows empty info instead of downloading again.
	 */
	@Override
	public final void onError(String rawText, int error) {
		// Only these codes keep the stream's address; other errors are dropped.
		if (error == Downloader.ERROR_HTTP_STATUS 
			|| error == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = rawText;
			}
	}
}
}
