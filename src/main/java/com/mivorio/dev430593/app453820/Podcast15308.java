/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloads and saved positions.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by the Podcast15308_PlaylistManager service, which answers with
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * four receivers, and onStop saves, unbinds and unregisters them, so audioService and cacheService
 * are only set between connection and onStop. Buttons and context-menu entries mostly send action
 * intents to the services. Track info is fetched by background tasks whose results swap dialogs
 * through a Handler, and sound setting runs a write-settings then storage-permission chain carried
 * by pendingGroup and pendingItemId.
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

public class Podcast15308 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Key under which setRepeatMode stores the repeat mode's enum name, in the shared preferences
     * file it opens by name.
     */
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog id for the finished track-info view; onCreateDialog builds it once and
     * onPrepareDialog fills it from the track* fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it starts the info fetch
     * for pendingItem, and the fetch callbacks remove it and show DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume or
     * drop a pending sound-setting request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups; the first three also serve as permission request codes
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the playlist
     * index of the row.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Gates the Download and Download-and-play entries of the item context menu; when false a
     * remote, not-yet-downloaded row can still offer Cancel, Stream, Pause, Stop and Rewind.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getPodcastId, and share text uses it
     * to fetch the app name when no track text is available.
     */
    int podcastId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once it finds the item. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set only on the expandable-playlist paths
     * of onCreate or restored from the bundle.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is managed by the playlist manager service; this decides saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cached lookup of the track_title view; reset to null in onStop and playTrack so the next
     * setStatusText finds the view again.
     */
    private TextView titleView;

    /**
     * Last text written by setStatusText; saved and restored so an error message survives
     * recreation.
     */
    private String statusText;
    /**
     * Menu group of a sound-setting request waiting for the write-settings screen or a permission
     * answer; -1 means none. It doubles as the permission request code.
     */
    private int pendingGroup = -1;
    /**
     * Playlist index paired with pendingGroup; both go back to -1 after every grant, refusal or
     * cancel.
     */
    private int pendingItemId = -1;

    /**
     * True while the track-info dialog is open; both dialog buttons and cancel clear it, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied after
     * the dialog text is laid out.
     */
    int scrollY;
    /**
     * The track* strings are the dialog's contents; the info callbacks set them and the bundle
     * keeps them so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; saved to the bundle while set, so a recreated activity
     * forces a fresh playlist load and the restored progress dialog restarts the fetch.
     */
    AudioItem pendingItem;
    private View infoView;
    /**
     * The running info task, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A URI for which live-stream info is not fetched again (see isNewHtml); saved under the key
     * "LastBad7Html". Being volatile, any thread's write is seen by the main-thread check.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is null while unregistered; onStart creates and registers only the ones that
     * are null, and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist the list shows; it may be replaced by manager broadcasts or by the service's
     * own instance when the audio connection finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * audioBound turns true on connection; audioStarted turns true as soon as a bind is requested,
     * so onStart does not bind a second time before the connection arrives. onStop unbinds when
     * either is set.
     */
    private boolean audioBound;
    private boolean audioStarted;
    /**
     * Same pairing as the audio flags, for the cache service; onStop also clears cacheService
     * itself.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheStatusProvider;
    /**
     * At most one reconcile task runs; startCacheRefresh cancels the previous one and onStop
     * cancels and clears it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * When true, the next refreshAdapter or audio connection plays track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private SeekBar seekBar;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private TextView currentTimeView;
    /**
     * One Toast reused by both mode setters, so a new message replaces the text of the shown one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean showShare = false;
    /**
     * Visibility phase of the current-time view, flipped on each run of the blinker.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity during field initialisation on the main thread, so posted
     * runnables run there and can show or remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read on first creation only;
     * refreshAdapter or the audio connection consume it once and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh request code because
     * PendingIntents with equal intents and codes are shared, and with flags 0 an existing one
     * keeps its old extras such as another track's index.
     */
    static final PendingIntent createPlayPendingIntent(Context context,
            Playlist playlist, int track, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, track, title), 0);
    }

    /**
     * Builds the PLAY action for AudioService with the track index, player type 2, the playlist
     * id, the manager's action prefix, an optional title and a PendingIntent that sends the
     * manager a load request for Podcast15308_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
            Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        // With a null playlist the PLAYLIST_ID extra is left out and only the index is sent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast15308_PlaylistManager.getActionPrefix());

        // The title extra is added only when it is non-null and non-empty.
        if (title != null) {
            if (!title.isEmpty()) {
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
            }
        }

        Intent loadIntent = Podcast15308_PlaylistManager.createLoadIntent(context, "Podcast15308_playlist.json");
        // A new request code keeps this load PendingIntent from merging with one created earlier
        // with the same intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
            loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Opens the episode detail screen for a row. Negative ids are ignored; the playlist is handed
     * to the manager through setCurrentPlaylist, and TRACK_INDEX names the row within it.
     */
    @Override
    public final void onEpisodeClick(int itemId) {
        if (itemId < 0) return;
        Intent detailIntent = new Intent(this, Podcast15308_Episode.class);
        // CLEAR_TOP brings an existing detail activity instance forward, finishing anything above
        // it, instead of stacking another copy.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", itemId);
        Podcast15308_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped in an IntentLauncher and passed to AdLoader.showInterstitial, so
        // the detail screen opens through the ad step.
        AdLoader.showInterstitial(this, new IntentLauncher(this, detailIntent));
    }

    /**
     * Builds a row's context menu from the item type, its cache state and the service state. Track
     * info comes first and Share last when enabled; without a bound cache service only those two
     * appear.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int itemId) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(itemId)) return;

        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);

        if (cacheService != null) {
            boolean canControl = false;

            // Branch for remote items that are neither local files nor downloaded. Example: a
            // NONE-state item with downloading enabled while the service plays another playlist
            // gets Download and play, Download, Stream, and Rewind if a saved position above 0
            // exists.
            if (item != null && item.isRemote() && !item.isLocalFile()
                && !cacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheStatus status = cacheService.getState(item.uri);
                    // Download entries are offered unless a download is queued, running or
                    // finished, or the item is playing.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;

                    if (canDownload) {
                        // While the item is streaming only the plain Download entry is added, not
                        // Download and play.
                        if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only in the DOWNLOADING state; a QUEUED item gets no cancel
                // entry.
                boolean canCancel = cacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                if (canCancel) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = cacheService.getState(item.uri);
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                boolean canPlay = streamStatus != CacheItem.CacheStatus.STREAMING
                    && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                    && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                    && streamStatus != CacheItem.CacheStatus.PLAYING;

                if (canPlay) {
                    menu.add(GROUP_STREAM, itemId, 0, R.string.audio_context_menu_stream);
                }

                // canControl means this exact row is the current item of the playlist the service
                // holds; only then do Pause and Stop act on it.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(itemId)) {
                        canControl = true;
                }

                if (canControl && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                }

                // For the controlled row, Stop appears while playing or paused, and Rewind when
                // the service position is above 0.
                if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, itemId, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Other rows offer Rewind when the cache service has a saved position above 0
                    // for the URI.
                    int position = cacheService.getProgress(item.uri);

                    if (position > 0) {
                        menu.add(GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local files, assets and downloaded items; here the control entries follow the
                // playlist's playbackState rather than the service's isPlaying.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(itemId)) {
                        canControl = true;
                }

                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this row is current and Playing. Example: the current row
                // paused at 30 s gets Play, Stop and Rewind, plus Delete if downloaded.
                if (!canControl || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, itemId, 0, R.string.audio_context_menu_play);
                }

                if (canControl) {
                    // Pause covers Preparing as well as Playing, so a track still loading can be
                    // paused.
                    if (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for every state except Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, itemId, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int position = cacheService.getProgress(item.uri);

                    if (position > 0) {
                        menu.add(GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items the cache service reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(GROUP_DELETE, itemId, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15308_activity_title);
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
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the system write-settings screen. When writing is now allowed and a
     * request is pending, the storage-permission step runs next; otherwise the pending request is
     * dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        switch (request) {

            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        checkPermissionAndSetSound(pendingGroup, pendingItemId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(request, response, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play hands the playlist to the
     * service before sending PLAY; previous and next go through the service only when it holds
     * this playlist, and otherwise move the local cursor and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The value 2 is written both to the service field and as the PLAYER_TYPE
                    // extra, as on every play path in this class.
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    sendPlayEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast15308");
                }
                break;

            case R.id.prev:

                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {

                    // When the service plays something else, only the local playlist cursor moves;
                    // the adapter is redrawn so the highlighted row follows it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

                break;

            case R.id.next:

                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            case R.id.pause:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            case R.id.indicator_shuffle:

                Playlist.ShuffleMode curMode;

                // Toggles between SEQUENTIAL and SHUFFLE. With no playlist, getPlayMode asks the
                // service or defaults to SEQUENTIAL, and setShuffleMode can then only show the
                // toast.
                if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    curMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(curMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    curMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(curMode, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts at OFF, so a tap sends ONE_TRACK to the service and the
                // preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Runs the action chosen in the item context menu: the group id picks the action and the item
     * id is the playlist index. Unknown groups and id -1 go to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        // Id -1 marks entries that are not playlist rows.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);

            // Play and Stream share playTrack, which resumes from the cache's saved position.
            case GROUP_PLAY:
            case GROUP_STREAM:
                playTrack(itemId);
                sendPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15308");

                break;

            case GROUP_DOWNLOAD_AND_PLAY:

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);

                    // Download and play applies only to remote, non-live items.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each autoplay PendingIntent gets its own request code so it keeps this
                        // track's extras.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = createPlayPendingIntent(
                                this, playlist, itemId, item.title, requestCode);

                        // A null PendingIntent shows an error toast and skips the download.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise the same URI and
                        // autoplay PendingIntent go in a DOWNLOAD intent that starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true,
                                autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        sendPlayEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast15308");
                    }
                }

                break;

            case GROUP_DOWNLOAD:

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Same two routes as above, without autoplay.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case GROUP_CANCEL_DOWNLOAD:

                // Cancelling needs the bound service; there is no intent route for it.
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case GROUP_DELETE:

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {

                        if (cacheService != null) {
                            // Deletion also falls back to a DELETE intent when the cache service
                            // is not bound.
                            cacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            case GROUP_STOP:

                // Stop acts only when the row is the service's current item of this playlist; for
                // any other row nothing is sent.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);

                }

                break;

            case GROUP_PAUSE:

                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            case GROUP_REWIND:

                // Rewind: for the current row the service seeks to 0 and the saved position is
                // reset; for other rows only the saved position is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            update = true;
                        }
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case GROUP_TRACK_INFO:

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        // The item is kept for onPrepareDialog, which starts the info fetch when
                        // the progress dialog is shown.
                        pendingItem = item;
                        Podcast15308.this.showDialog(DIALOG_GETTING_INFO);
                    }
                }

                break;

            case GROUP_SHARE:

                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorId = -1;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            // buildTrackTitle always returns the formatted listening_to text; the
                            // app-name fallback below covers an empty result.
                            String text = buildTrackTitle(item);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, podcastId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != -1) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case GROUP_SET_RINGTONE:

                // Each sound-setting entry checks its allowed flag, then the write-settings right
                // (API 23+), then the storage permission before SetRingtoneService is started.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(GROUP_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, itemId);
                    }
                }

                break;

            case GROUP_SET_NOTIFICATION:

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(GROUP_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, itemId);
                    }
                }

                break;

            case GROUP_SET_ALARM:

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(GROUP_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, itemId);
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state and picks the playlist source: if the manager is
     * already loading, wait for its broadcast; if the playlist is expandable, ask the manager to
     * load the saved JSON; otherwise build it from resource arrays at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15308_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on adapter content, so item changes do
        // not force a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still unset.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState; the "LastBad7Html" spelling must match on
            // both sides.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A restored pending info request sets needTrackInfo, which forces a fresh playlist
            // load with max age 0.
            if (pendingItem != null) {
                needTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status message is written to the view immediately.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read on first creation only, so recreation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean manager = Podcast15308_PlaylistManager
                .isLoading(this);

        // The manager is already loading. On first creation expandability is computed and used for
        // both flags; after recreation they come from the bundle. A running expansion restarts the
        // spinner.
        if (manager) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15308_track_types, R.array.Podcast15308_track_files);
            }

            if (Podcast15308_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast15308_track_types, R.array.Podcast15308_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, sent as
                // MAX_AGE_MILLISECS with the LOAD action.
                long maxAge = 24 * 60 * 60 * 1000L;

                // Max age 0 when track info was showing or pending at save time.
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Static path: tracks come from the four resource arrays. On a new instance
                // neither playlist nor audioService is set yet, so getPlayMode yields SEQUENTIAL
                // here.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast15308/podcast_playlist_2";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                                R.array.Podcast15308_track_files,
                                R.array.Podcast15308_track_titles,
                                R.array.Podcast15308_track_descriptions,
                                R.array.Podcast15308_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast15308_Episode";
                playlist = expander.build();

                // audioService is still null here, so refreshAdapter only sets the adapter and
                // scroll position; autoplay waits for the audio connection.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. The track-info dialog keeps its view in infoView for
     * onPrepareDialog, and OK and cancel both clear showingTrackInfo so it is not reopened after
     * recreation. Cancelling the progress dialog aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Only acts while a task runs; removeDialog drops the cached dialog so the
                        // next showDialog builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Podcast15308.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }

                });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Promotes the share item to the action bar when showShare is set and removes it otherwise.
     * The refresh item is kept only when refreshNeeded, and a spinner requested earlier starts
     * once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShare) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch before teardown. Clearing pendingItem here does not change a
     * bundle already written in onSaveInstanceState.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent;

        switch (itemId) {
            // Refresh saves the list position, then asks the manager to expand the playlist again;
            // the spinner runs until PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                sendPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast15308");
                handled = true;
                break;

            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                handled = true;
                break;

            // The menu's mode entries set a mode directly and only when a playlist exists; they
            // pass a null message, so no toast appears.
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

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Share text: when the service is active, the listening_to text with the
                // now-playing text, then a space and the current item's URI; otherwise
                // buildTrackTitle of the playlist's current item; if still empty, the app name.
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String curTrack = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (curTrack != null && curTrack.length() > 0
                        && !curTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, curTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackTitle(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, podcastId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }

            break;

            case R.id.goto_current_track:

                // Opens the detail screen for the current index only when the service holds this
                // playlist; in every other case a toast says there is no current track.
                int currentTrack = -1;

                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();

                    if (playingThisPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast15308_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast15308_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog: for artist, album, year, shoutcast and description, the
     * heading, separator line and text are shown only when the value is non-empty. Preparing the
     * progress dialog starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;

            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackTitle == null || trackTitle.length() == 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackTitle);
                        }
                    }

                    boolean visible;
                    visible = trackArtist != null && trackArtist.length() > 0;

                    View v = infoView.findViewById(R.id.artist_heading);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    v = infoView.findViewById(R.id.artist_line);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    tv = (TextView) infoView.findViewById(R.id.artist_text);

                    if (tv != null) {
                        if (visible) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    visible = trackAlbum != null && trackAlbum.length() > 0;

                    v = infoView.findViewById(R.id.album_heading);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    v = infoView.findViewById(R.id.album_line);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    tv = (TextView) infoView.findViewById(R.id.album_text);

                    if (tv != null) {
                        if (visible) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    visible = trackYear != null && trackYear.length() > 0;

                    v = infoView.findViewById(R.id.year_heading);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    v = infoView.findViewById(R.id.year_line);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    tv = (TextView) infoView.findViewById(R.id.year_text);

                    if (tv != null) {
                        if (visible) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    visible = trackShoutcast != null && trackShoutcast.length() > 0;

                    v = infoView.findViewById(R.id.shoutcast_heading);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    v = infoView.findViewById(R.id.shoutcast_line);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (tv != null) {
                        if (visible) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    visible = trackDescription != null && trackDescription.length() > 0;

                    v = infoView.findViewById(R.id.description_heading);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    v = infoView.findViewById(R.id.description_line);

                    if (v != null) {
                        if (visible) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }

                    tv = (TextView) infoView.findViewById(R.id.description_text);

                    if (tv != null) {
                        if (visible) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) infoView
                                    .findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                // Posted so the scroll runs after layout; ScrollView clamps
                                // scrollTo to its child's size, which is still zero before the
                                // text is measured.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_INFO:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live-stream URI equal to lastBadHtml skips the network fetch, and the
                        // dialog opens with StreamInfo.empty().
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            // Live streams go to StreamInfoTask with a listener built for this
                            // item.
                            Downloader.DownloadListener callback = new Podcast15308DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            task.execute(urls);
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem podcastItem = pendingItem;
                        pendingItem = podcastItem;

                        // Copies the result fields into finals (null when info is null), clears
                        // the pending markers and posts the dialog swap to the handler. The title
                        // falls back to the item title, shoutcast text is empty and the
                        // description comes from the item.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                    artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast15308.this.removeDialog(DIALOG_GETTING_INFO);
                                            trackTitle = title != null && title.length() > 0
                                                ? title : podcastItem.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = podcastItem.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            Podcast15308.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened from the APK, with the playlist folder prefixed when
                        // set: folder "a" and URI "b.mp3" open "a/b.mp3".
                        if (podcastItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                String path = podcastItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor assetFd = getAssets()
                                        .openFd(path);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(podcastItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Every other non-live item is fetched by URI with RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            String[] urls = new String[1];
                            urls[0] = podcastItem.uri;
                            task.execute(urls);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed; the post delays the
                    // removal until the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Podcast15308.this.removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }

            break;
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist with a current index;
     * both service connections call supportInvalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = playingThisPlaylist && currentTrack != -1;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group, so a grant runs setRingtone for pendingItemId with the
     * matching sound type. Pending state is cleared after every result, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;

            case GROUP_SET_RINGTONE:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case GROUP_SET_NOTIFICATION:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case GROUP_SET_ALARM:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
        }

        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For managed playlists, ads resume and the manager's stored status decides: EXPANDED
        // expands again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast15308_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is read from the live
     * view and saved only while the dialog is shown; otherwise onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            final View scrollview = infoView
                .findViewById(R.id.scrollview);

            if (scrollview != null) {
                scrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService without starting it, starts and binds AudioCacheService, and registers
     * four local receivers that only hear broadcasts sent within this process. Each step is
     * skipped when already done.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The flag is set before the connection arrives, so a quick second onStart does not bind
        // twice.
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast15308_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Teardown order: save a managed playlist unless a save is running, cancel the reconcile,
     * unbind audio, detach the cache from the adapter, save the cache while cacheService is still
     * set, unbind the cache, unregister receivers, drop cached views, stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
            && !Podcast15308_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // Must run before cacheService is cleared below.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        // Cached view references are dropped so later updates look the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextcolor) {
        // -1 leaves the previous toolbar color.
        if (titleColor != -1) {
            toolbarColor = titleColor;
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
     * Shuffle mode from the playlist, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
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
     * Applied to each playlist the manager loads or expands, so those always start with repeat
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text from title, album, artist, date and URI. Example: title "Ep 1", album "A",
     * no artist, date d gives "Ep 1 (A, <formatted d>) <uri>". No title but a URI gives the URI
     * alone. The result is always wrapped in listening_to.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String albumExtra = "";
            String album = item.album;
            String artist = item.artist;
            String dateString = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = dateString != null && dateString.length() > 0;

            if (hasAlbum || hasArtist || hasDate) {
                albumExtra = " (";
                if (hasAlbum) {
                    albumExtra += album;
                    if (hasArtist) {
                        albumExtra += ", " + artist;
                    }
                    if (hasDate) {
                        // The date text is parsed by DateParser and formatted with the abbreviated
                        // date style of the device locale.
                        Date date = DateParser.parse(dateString);
                        albumExtra += ", "
                                + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    albumExtra += artist;
                    if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        albumExtra += ", "
                                + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        albumExtra += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }

                albumExtra += ")";
            }

            title += albumExtra;

            if (title.length() > 0) {
                title += " ";
            }

            title += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then checks the storage permission. If missing, it shows a rationale
     * dialog or asks directly, using the group as request code; the answer arrives in
     * onRequestPermissionsResult. If granted, the sound is set at once and the pending state
     * cleared.
     */
    private void checkPermissionAndSetSound(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingGroup because the click comes later; it matches
                                    // group unless another request has replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Podcast15308.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                            pendingGroup);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingGroup = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGroup = -1;
                            pendingItemId = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        group);
            }
        } else {

            switch (group) {
                case GROUP_SET_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_SET_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_SET_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Records the request and asks the user; OK opens the system write-settings screen for this
     * package, and the return lands in onActivityResult with WRITE_SETTINGS_REQUEST. Cancel or
     * back clears the pending request.
     */
    private void requestWriteSettingsPermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry on that screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                            Podcast15308.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingGroup = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Sends LOAD with the JSON file name and max age; the manager answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast15308."
                        + "PlaylistManager.action.LOAD", null, this,
                Podcast15308_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast15308_playlist.json");
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationInterval);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Calls in this class pass only the three handled types.
     */
    private String ringtoneTypeName(int type) {
        int titleRes = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleRes);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and phone capability for ringtones; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();

                    } else {
                        // Devices reporting PHONE_TYPE_NONE can still set notification and alarm
                        // sounds; only the ringtone is refused.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                "com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static String sendPlayEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built without addTracks, carrying path, source and modes, through
     * setCurrentPlaylist, then sends EXPAND with the four resource array ids and asks for a save
     * afterwards. The result returns as PLAYLIST_EXPANDED; the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast15308."
                        + "PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast15308_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast15308/podcast_playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast15308_Episode";
        Podcast15308_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15308_track_files);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15308_track_titles);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15308_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15308_track_types);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast15308_playlist.json");
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter or gives the existing one the current playlist and cache service, then
     * restores the scroll position. Once the service is bound, an explicit autoPlayTrack wins over
     * autoPlayPending; with neither set, it returns early.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast15308);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pAdapter = (PlaylistAdapter) adapter;
            if (pAdapter != null) {
                pAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    pAdapter.setCacheService(cacheService);
                }
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            int trackIndex;

            if (autoPlayTrack >= 0) {
                trackIndex = autoPlayTrack;
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. Example:
                // paused on this playlist, the track is not restarted; paused on another, it is.
                if (audioService.isStopped()
                    || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(trackIndex);
                }
                // The request is consumed even when nothing was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = 0;
                if (audioService.isStopped()
                    || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(trackIndex);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, looks the item up through the adapter (no adapter means nothing
     * plays), hands the playlist to the service and sends PLAY with the index and the cache's
     * saved position. A saved position of 0 is also sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
                }
            }

            startService(intent);
            titleView = null;
            // If the audio connection is not up, it binds with this same PLAY intent.
            if (!audioBound) {
                audioStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Scrolls to the row stored under "listIndex" in the activity's private preferences, or row 0
     * when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Takes over the playback position and state of the service's playlist
    // when it is the same playlist as the newly loaded one.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();

            if (curPlaylist != null) {
                Playlist.prepare();

                // Callers pass the field playlist itself, so this compares the service's playlist
                // with the new one; when equal, only the playback state is copied below.
                if (!curPlaylist.isEqualTo(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist returns before setPlaylist, leaving the service
                        // untouched.
                        return;
                    }

                    // This remaps the index. Suppose the service was at index 0 and a reloaded
                    // feed put a new episode first. Index 0 of the service's copy no longer holds
                    // the playing item, so areSame fails, and indexOf finds the playing
                    // episode at index 1 of the new list. The lookup is by item first and by URI
                    // second.
                    int playbackTrack = curPlaylist.getCurrentIndex();
                    if (playbackTrack == -1
                            || !AudioItem.areSame(curPlaylist.getItem(playbackTrack),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playbackTrack = newPlaylist.indexOf(currentItem);

                            if (playbackTrack == -1) {
                                playbackTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playbackTrack = -1;
                        }
                    }

                    // An invalid index, such as -1 when the item was not found, keeps the new
                    // playlist's own index.
                    if (newPlaylist.isValidIndex(playbackTrack)) {
                        newPlaylist.setCurrentIndex(playbackTrack);
                    }
                }

                // The service's playback state is copied whether or not the index was remapped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows the dialog for a live stream, or with null info after an asset failure. With real
     * stream info the song title follows the item title after two line breaks, and a status block
     * lists listeners, peak, maximum and bitrate; other sections are emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo track) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast15308.this.removeDialog(DIALOG_GETTING_INFO);

                    String mainTitle = "";
                    String shoutcastInfo = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance is
                    // treated as no info.
                    if (track != null && track != StreamInfo.empty()) {
                        String breakText = System.getProperty("line.separator");
                        mainTitle = item.title;

                        if (track.getSongTitle().length() > 0) {
                            mainTitle += breakText + breakText + track.getSongTitle();
                        }

                        // A status other than 0 selects the online text.
                        shoutcastInfo = getString(track.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + breakText + getString(R.string.metadata_current_listeners,
                                   track.currentListeners, track.uniqueListeners) + breakText
                            + getString(R.string.metadata_peak_listeners,
                                   track.peakListeners) + breakText
                            + getString(R.string.metadata_max_listeners,
                                   track.maxListeners)
                            + breakText
                            + getString(R.string.metadata_bitrate,
                                   track.bitrate);
                    } else {
                        mainTitle = item.title;
                    }

                    trackTitle = mainTitle;
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    Podcast15308.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it is always
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it returns true.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            }
        }

        return isCapable;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The service reads the shuffle mode from the playlist it plays.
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
     * Sends the mode to the service, stores it on the playlist and in preferences by enum name,
     * then shows the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences storedValues = getSharedPreferences(
            "com.mivorio.dev430593.app453820.SoundBoardActivity",
            Context.MODE_PRIVATE);

        if (storedValues != null) {
            SharedPreferences.Editor prefsEditor = storedValues.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE,
                    mode.name());
                prefsEditor.commit();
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
     * True only in the MEDIA_MOUNTED state; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise marks the spinner pending
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean needsStart = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsStart = false;
        }

        progressPending = needsStart;
    }

    /**
     * Collapses the spinner and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before sending SAVE, so the manager has
     * the data when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast15308."
                        + "PlaylistManager.action.SAVE", null, this,
                Podcast15308_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast15308_playlist.json");
        Podcast15308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Replaces any running reconcile; cancel(true) also interrupts the old task's thread.
     */
    private void startCacheRefresh() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();

        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * The same listener serves both buttons, which it tells apart by the which argument; back or a
     * tap outside reaches cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Each run flips the current-time view between visible and invisible; with no view found yet
     * it does nothing.
     */
    private final BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn
                            ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Reconciles each playlist item's cache record with files on storage and with the service's
     * playback state on a worker thread, returning whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        // The service is captured when the task is created on the main thread, so releasing the
        // activity's field in onStop does not change it under a running reconcile.
        private final AudioCacheService cacheService = Podcast15308.this.cacheService;

        public CacheRefreshTask() {
        }

        private boolean cacheFileExists(String fileName) {
            return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needsUpdate = false;
            // Activity fields are read once, so a playlist swap during the run does not affect it.
            final Playlist playlist = Podcast15308.this.playlist;
            final AudioService audioService = Podcast15308.this.audioService;

            if (playlist != null && cacheService != null) {
                // When external storage is unavailable, checkCache stays false and every cached
                // file counts as missing.
                boolean checkCache = StorageUtils.isExternalStorageAvailable();
                boolean allowDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = null;

                    if (currentPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int size = playlist.size();
                    String uri = null;
                    CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        // When the service holds another playlist, currentTrack is
                        // AudioItem.empty(), and the state updates below also require
                        // currentPlaylist.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        // Example: a record marked downloaded whose file is gone loses keepFile. A
                        // DOWNLOADED-status record not marked downloaded gains keepFile if the
                        // file exists, or goes back to NONE if not; both cases flag an update.
                        if (cacheService.isInCache(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;

                                if (checkCache) {
                                    fileExists = cacheFileExists(cacheItem.fileName);
                                }

                                if (!fileExists) {
                                    cacheService.setKeepFile(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = false;

                                if (checkCache) {
                                    fileExists = cacheFileExists(cacheItem.fileName);
                                }

                                if (fileExists) {
                                    cacheService.setKeepFile(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }

                                needsUpdate = true;
                            }

                            cacheState = cacheItem.status;

                            // Queued records restart their download when downloads are allowed and
                            // the item is remote and not live.
                            if (allowDownloads && cacheState == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheStatus.PLAYING
                                || cacheState == CacheItem.CacheStatus.STREAMING)) {
                                if (!currentPlaylist || !isCurrentTrack) {
                                    cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // The current row takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service changes nothing here.
                        if (currentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                }

                                needsUpdate = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int size = playlist.size();
                    String uri = null;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        if (cacheService.isInCache(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;

                                if (checkCache) {
                                    fileExists = cacheFileExists(cacheItem.fileName);
                                }

                                if (!fileExists) {
                                    cacheService.setKeepFile(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = false;

                                if (checkCache) {
                                    fileExists = cacheFileExists(cacheItem.fileName);
                                }

                                if (fileExists) {
                                    cacheService.setKeepFile(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when not cancelled, something changed and the list view exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED"
                .equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {

            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR"
                .equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list; DELETED shows a toast when the URI is in this playlist;
     * LOADED of either cache file restarts the reconcile and redraws; ERROR toasts a non-empty
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE"
                .equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED"
                .equals(action)
                || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED"
                .equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOf(fromUri);

                        if (trackIndex != -1) {
                            Toast.makeText(Podcast15308.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED"
                .equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

                if (fileName != null) {
                    // These are the two files the cache service is told to use and merge in
                    // onStart and on connection.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15308_cache.dat")) {
                        startCacheRefresh();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED"
                .equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR"
                .equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15308.this, message, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    }

    /**
     * Registered for both ringtone-service results; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR"
                .equals(action)) {

            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with default repeat and
     * current shuffle, sync it with the service and redraw; a load is also saved back.
     * PLAYLIST_NOT_LOADED expands, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed before the field is replaced: when the service has no playlist or holds
                // this one, it is switched to the new instance below.
                boolean currentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loaded = Podcast15308_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatModeDefault;
                    playlist.shuffleMode = playMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean currentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist expanded = Podcast15308_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatModeDefault;
                    playlist.shuffleMode = playMode;
                    syncWithService(playlist);
                    refreshAdapter();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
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
     * When the service already holds this playlist with items, the activity adopts the service's
     * instance, keeping its index and state; when the service has none or an empty one, it
     * receives ours. Then the reconcile runs and any pending autoplay plays.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        // From here the activity and the service share one Playlist object.
                        playlist = playing;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                startCacheRefresh();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioStarted stays set, so onStart does not bind
            // again until onStop has run.
            audioBound = false;
        }
    };

    /**
     * Selects audio_cache.dat, merges this podcast's cache file, hands the service to the adapter
     * and starts a reconcile.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast15308_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheStatusProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Shows the service position on the seek bar and time text, using "0:00" when the position is
     * -1, and reschedules itself every 1000 ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Looks the time view up once and caches it; the text is dropped when the view is absent.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
}
