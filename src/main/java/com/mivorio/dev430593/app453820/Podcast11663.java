/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks the Podcast11663_PlaylistManager service to load or expand it.
 * Results come back as local broadcasts that replace the shared playlist field and hand it to the
 * adapter and the audio service. onStart binds both services and registers four receivers, and
 * onStop saves state, unbinds and unregisters them. Per-row actions travel as context-menu group
 * ids, and ringtone actions pass through a write-settings step and a storage-permission step
 * first, tracked by pendingGroup and pendingId.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;
import com.mivorio.dev430593.app453820.Playlist.RepeatMode;
import com.mivorio.dev430593.app453820.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so refreshList passes this for those adapter
 * arguments.
 */
public class Podcast11663 extends MivorioActivity
        implements View.OnClickListener
        , PlaylistAdapter.EpisodeClickListener
        , PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file that setRepeatMode writes to. The list position and
     * playback state are stored separately, in the activity-private preferences that
     * getPreferences returns.
     */
    private final String PREFS_NAME = "com.mivorio.dev430593.app453820.SoundBoardActivity";
    private final String PREFS_LIST_INDEX = "listIndex";
    private final String PREFS_PLAYER_STATE = "playerState";
    private final String PREFS_CURRENT_TRACK = "currentTrack";
    private final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys from here down to the scroll-position key are Bundle keys for onSaveInstanceState and
     * onCreate, not preference keys. They let the track-info dialog and the last failing stream
     * URL survive recreation.
     */
    private static final String PREFS_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREFS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREFS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREFS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREFS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREFS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREFS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREFS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Playlist file name given to the manager for LOAD, SAVE and EXPAND. It is also the file
     * behind the reload PendingIntent embedded in every play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast11663_playlist.json";
    /**
     * Folder assigned to PlaylistExpander.path, both when the playlist is built in onCreate and
     * when a seed playlist is built for expansion.
     */
    private static final String PLAYLIST_FOLDER = "Podcast11663/podcast_playlist_9";
    /**
     * Two cache file names. CURRENT_CACHE_FILENAME is selected as the cache service's current file
     * and AUDIO_CACHE_FILENAME is merged into it. A LOADED broadcast naming either file triggers a
     * new cache sync.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast11663_cache.dat";
    private static final String CURRENT_CACHE_FILENAME = "audio_cache.dat";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Receivers are created in onStart only while these fields are null, and onStop unregisters
     * them and sets them back to null, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays mark the playlist as expandable. Only then does the activity
     * show a refresh action, save the playlist in onStop and reload or re-expand it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in instance state
     * because the menu is rebuilt after recreation.
     */
    private boolean refreshActionNeeded;
    private boolean retainingInstance;

    private boolean shareMenuEnabled = false;
    /**
     * Null until the options menu is created, or when the refresh item has been removed.
     * showRefreshAction and hideRefreshAction go through this reference.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh item that came before the menu existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * cacheStarted is set when binding is requested and cacheBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean cacheStarted;
    private boolean cacheBound;

    /**
     * Background reconciliation task started by startCacheSync. Only the latest task is kept here
     * so it can be cancelled.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;

    /**
     * Track index passed as the "AutoPlayTrack" extra on a fresh launch, with -1 meaning none. It
     * is consumed by the audio connection or by refreshList, whichever runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack;
    /**
     * When true, and no autoPlayTrack is pending, track 0 starts once the service and the playlist
     * are both available.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone
     * action waiting on permissions, with -1 for none. The group value also serves as the
     * permission request code.
     */
    private int pendingGroup;
    private int pendingId;
    /**
     * URL of the last live stream whose stream info came back null or empty. isNewBadHtml uses it
     * so the same failing stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * Track-info task currently running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask loadTask;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable, and when it
     * comes back in onCreate the playlist is loaded with a max age of 0.
     */
    AudioItem pendingAudioItem;
    private AudioCacheApi activeTask;
    /**
     * True while the track-info dialog (id 2) is open. The OK button and cancel clear it, and
     * onPrepareDialog fills fields only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, filled by setTrackInfo or the tag callback. They are
     * saved in instance state so onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description view. It is captured in onSaveInstanceState and
     * restored with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate resolves it through AppUtils. It is later used for the app-name fallback
     * in share text.
     */
    int podcastId;
    private boolean shareEnabled;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Starts as STREAM and is replaced in onStart by the play mode from PodcastPreferences.
     */
    private PlayMode playerType;
    /**
     * A single lazily created Toast that setShuffleMode and setRepeatMode reuse, updating its text
     * for each message.
     */
    private Toast toast;
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * serviceBound becomes true on connection and serviceStarted when a bind is requested. onStart
     * binds only when both are false, and playTrack rebinds when serviceBound is false.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Each flag gates one of the context-menu groups 1 to 3 (ringtone, notification, alarm). While
     * false, choosing that group does nothing.
     */
    private boolean ringtoneOnSdAllowed;
    private boolean notificationOnSdAllowed;
    private boolean alarmOnSdAllowed;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Visibility that blinkController applies to the current-time view on its next run, flipped
     * after each run.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread. Task callbacks post through it to dismiss and
     * show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so it is shared by all instances. The download entries appear in the context menu
     * only while it is true.
     */
    private static boolean downloadEnabled;
    private int displayRotation;

    /**
     * One checker shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    public Podcast11663() {
        // -1 marks podcastId, the pending permission action, the display rotation and the
        // auto-play track as not yet set.
        podcastId = -1;
        pendingGroup = -1;
        pendingId = -1;
        playerType = PlayMode.STREAM;
        toast = null;
        primaryTextColor = -536870913;
        secondaryTextColor = -536870913;
        serviceBound = false;
        serviceStarted = false;
        ringtoneOnSdAllowed = false;
        notificationOnSdAllowed = false;
        alarmOnSdAllowed = false;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent mainIntent = new Intent(this, Podcast11663_Episode.class);
        // CLEAR_TOP removes any activities above an existing episode screen in the task instead of
        // stacking another one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static current-playlist
        // slot, while the intent carries only the index.
        Podcast11663_PlaylistManager.setCurrentPlaylist(playlist);
        IntentLauncher launcher = new IntentLauncher(this, mainIntent);
        // The start of the episode activity is wrapped in an IntentLauncher and handed to
        // AdLoader.showInterstitial instead of calling startActivity directly.
        AdLoader.showInterstitial(this, launcher);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null)
            && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 6 (track info) is added for every valid row, whatever the cache and playback
            // state.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            // Without a bound cache service the download state is unknown, so only the share entry
            // and track-info entries can be offered.
            if (audioCacheService != null) {
                boolean playingThisTrack = false;
                boolean isDownloaded = false;
                CacheStatus state;

                // This branch covers remote items that are neither local files nor already
                // downloaded: download, cancel, stream and transport entries. The else branch
                // covers playable local or downloaded items, plus the null-item case.
                if ((item != null) &&
                        item.isRemote() &&
                        !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.uri);
                            // Downloading is offered only when no download is queued, running or
                            // finished and the item is not playing. For example, STOPPED offers
                            // both 11 and 12, while STREAMING offers only 12 because of the next
                            // check.
                            canDownload = (state != CacheStatus.QUEUED)
                                    && (state != CacheStatus.DOWNLOADING)
                                    && (state != CacheStatus.DOWNLOADED)
                                    && (state != CacheStatus.PLAYING);
                        }
                        if (canDownload) {

                            if (audioCacheService.getState(item.uri) != CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel (group 13) appears only while the cache service reports DOWNLOADING
                    // for this URL.
                    if ((audioCacheService != null)
                            && (audioCacheService.getState(item.uri) == CacheStatus.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing, so a queued item can still be streamed.
                        canStream = (state != CacheStatus.STREAMING)
                                && (state != CacheStatus.DOWNLOADING)
                                && (state != CacheStatus.DOWNLOADED)
                                && (state != CacheStatus.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // This row counts as playing only when the service holds this same playlist
                    // and this row is the playlist's current index.
                    playingThisTrack = (audioService != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);

                    if (playingThisTrack
                        && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while this track is playing or paused, and rewind only if the
                    // service position is past 0. For any other row, rewind appears when the cache
                    // has stored resume progress for it.
                    if (playingThisTrack
                            && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                }
                else {
                    playingThisTrack = (audioService != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                    // playbackState is the copy that applyPlaylist takes from the service, so
                    // these entries follow the service's last known state.
                    PlaybackState playbackState = playlist.playbackState;

                    // Play appears unless this exact row is playing, so a paused or stopped
                    // current track still offers it.
                    if (!playingThisTrack || (playbackState != PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (playingThisTrack) {
                        // Pause is also offered while the current track is Preparing, so playback
                        // can be paused before it starts.
                        if ((playbackState == PlaybackState.Playing)
                                || (playbackState == PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }


                    // Delete (group 19) appears only when the cache service reports the file as
                    // downloaded.
                    isDownloaded = (item != null) && audioCacheService.isDownloaded(item.uri);

                    if (isDownloaded) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) is appended for any valid row whenever shareEnabled is set, even
            // without a bound cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no usable color, and the previous toolbarColor is kept.
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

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

    private void savePlaylist() {
        // Asks the manager service to save the playlist to PLAYLIST_FILENAME. The playlist goes
        // through the static current-playlist slot, not through the intent.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.SAVE", null,
            this, Podcast11663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", Podcast11663.PLAYLIST_FILENAME);
        Podcast11663_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request that arrived before this menu existed, such as from
            // expandPlaylist during onCreate.
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload, which receives the inflater and the
        // already-filled menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is stored
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred request, so a later
     * menu creation does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11663_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex,
        String title) {

        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
            context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        String managerName = Podcast11663_PlaylistManager.getKeyPrefix();
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", managerName);

        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        Intent loadIntent = Podcast11663_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemIndex,
        String title, int requestId) {
        Intent intent = buildPlayIntent(context, playlist, itemIndex, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    private String describeItem(AudioItem item) {
        // Builds share text of the form "title (album, artist, date) uri" and passes it through
        // the listening_to format. With a title "Ep 1", artist "Ann" and no album or date, the
        // inner text is "Ep 1 (Ann) uri".
        String description = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String yearStr = item.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (yearStr != null) && (yearStr.length() > 0);

                // The parenthesis is added only when at least one of album, artist or date is
                // non-empty. An item with only a title yields "title uri".
                if (hasAlbum || hasArtist || hasYear) {
                    Date yearDate;

                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;

                        if (hasArtist) {
                            description = description + ", " + artist;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date using the device locale, so the output depends on DateParser
                            // accepting the stored format.
                            yearDate = DateParser.parse(yearStr);
                            description = description + ", " + DateUtils.formatDateTime(this,
                                yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        description = description + artist;

                        if (hasYear) {
                            yearDate = DateParser.parse(yearStr);
                            description = description + ", " + DateUtils.formatDateTime(this,
                                yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        yearDate = DateParser.parse(yearStr);
                        description = description
                            + DateUtils.formatDateTime(this, yearDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description = description + ")";
                }

                // Always true here because the title was non-empty, so a single space separates
                // the metadata from the URI.
                if (description.length() > 0) {
                    description = description + " ";
                }

                description = description + item.uri;
            }
            else {
                // Untitled items fall back to the bare URI. A null or empty URI leaves the inner
                // text empty, but it is still formatted through listening_to below.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    private void requestStoragePermissionThen(int actionGroup, int actionId) {
        // The action is stored first so the permission callbacks can resume it. If the permission
        // is already granted, the ringtone is set at once and the pending action is cleared.
        pendingGroup = actionGroup;
        pendingId = actionId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*; after the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                    // The stored group (1 to 3) is the request code, which is how
                                    // onRequestPermissionsResult picks the ringtone type to apply.
                                    ActivityCompat.requestPermissions(Podcast11663.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // Declining or dismissing the rationale drops the pending action,
                                // so a later permission result has nothing to apply.
                                pendingGroup = -1;
                                pendingId = -1;
                                break;

                            default:
                                pendingGroup = -1;
                                pendingId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingId = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    actionGroup);
            }
        }
        else {
            // Groups map to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is alarm.
            // Any other value only clears the pending action.
            switch (actionGroup) {
                case 1:
                    setRingtone(actionId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(actionId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(actionId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingGroup = -1;
            pendingId = -1;
        }
    }

    private void requestWriteSettingsThen(int actionGroup, int actionId) {
        // Shows an explanation and, on OK, opens the system write-settings screen for this package
        // with request code 50. onActivityResult then continues into the storage-permission step
        // if the setting was granted.
        pendingGroup = actionGroup;
        pendingId = actionId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGroup = -1;
                            pendingId = -1;
                            break;

                        default:
                            pendingGroup = -1;
                            pendingId = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingId = -1;
                }
            }
        );
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions set in onCreateItemContextMenu. -1, and the unused groups 5
        // and 7 to 10, are handed to the base class.
        int index = item.getItemId();
        AudioItem audioItem;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:

                    // A ringtone-type action needs the system write-settings permission before
                    // storage permission. When write access is missing, the flow detours through
                    // requestWriteSettingsThen and resumes in onActivityResult.
                    if (ringtoneOnSdAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(1, index);
                        } else {
                            requestWriteSettingsThen(1, index);
                        }
                    }
                    break;

                case 2:

                    if (notificationOnSdAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(2, index);
                        } else {
                            requestWriteSettingsThen(2, index);
                        }
                    }
                    break;

                case 3:

                    if (alarmOnSdAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(3, index);
                        } else {
                            requestWriteSettingsThen(3, index);
                        }
                    }
                    break;

                case 4:

                    if (shareEnabled) {
                        Intent intent = null;
                        String description;

                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                description = describeItem(audioItem);
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                // Fallback share text with the app name, used if the item
                                // description comes out empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, podcastId));
                                }
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 5 and 7 to 10 deliberately fall into default, so the base class handles
                // them.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:

                default:
                    return super.onContextItemSelected(item);

                case 6:

                    // Stores the item and shows the progress dialog. The actual fetch starts in
                    // onPrepareDialog for id 3.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // 11 is download-and-play and 12 is download only. Both skip local items and live
                // streams, which cannot be cached as files.
                case 11:
                case 12:
                    Intent mediaName;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                                && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {

                            if (item.getGroupId() != 12) {
                                int requestId = RequestCodes.next();
                                // The play PendingIntent goes to the cache service together with
                                // the download, so playback of this row can be started once the
                                // file is ready.
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestId);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Without a bound cache service, the same download is
                                        // requested by starting the service with DOWNLOAD,
                                        // autoplay set and the play PendingIntent.
                                        mediaName = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                            mediaName.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                            mediaName.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                            mediaName.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(mediaName);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast11663");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                                else {
                                    // Download-only also works without a bound cache service by
                                    // starting it with the DOWNLOAD action and autoplay false.
                                    mediaName = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    mediaName.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                    mediaName.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                                    startService(mediaName);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling requires the bound cache service, since no intent path exists for
                    // it here.
                    if ((playlist != null) && (audioCacheService != null)) {

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream (14) and Play (15) both go through playTrack. Whether the audio is
                    // streamed or played from the cache is left to the services.
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast11663");
                    break;

                case 16:
                    // Pause and stop act only when this row is the service's current track in this
                    // playlist. Otherwise the selection is consumed with no effect.
                    if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        mediaName = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(mediaName);
                    }
                    break;

                case 17:
                    if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        mediaName = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(mediaName);
                    }
                    break;

                case 18:
                    RecyclerView.Adapter adapter;

                    if ((audioService != null) && (playlist != null)) {
                        boolean needNotify = false;

                        // For the playing track the service seeks to 0 and the stored resume point
                        // is cleared. For any other row only the stored progress is cleared, and
                        // rows are redrawn so the progress shown updates.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            needNotify = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needNotify = true;
                        }

                        if (needNotify) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }
                    break;

                case 19:

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service, the delete is requested by starting
                            // the service with the DELETE action for this URL.
                            if (audioCacheService == null) {
                                mediaName = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                mediaName.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                startService(mediaName);
                            }
                            else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when a track-info fetch was in progress at recreation. In that case the playlist is
        // loaded with a max age of 0 instead of one day.
        boolean pendingShowTrackInfo;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11663_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        pendingShowTrackInfo = false;
        // podcastId is -1 until resolved, and is resolved only once per instance.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        // Restores dialog contents, the failing stream URL, the status text and the refresh flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREFS_LAST_BAD_HTML);
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingShowTrackInfo = (pendingAudioItem != null);
            trackInfoTitle = savedInstanceState.getString(PREFS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREFS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREFS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREFS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREFS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREFS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREFS_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is already loading or expanding, no new request is sent. The result
        // will arrive through PlaylistManagerReceiver.
        boolean expandingOrLoading = Podcast11663_PlaylistManager.isLoadingOrExpanding(this);

        if (!expandingOrLoading) {
            // An expandable playlist is loaded from the saved file, with a max age of one day, or
            // 0 while track info is shown or pending. Otherwise the playlist is built right here
            // from the resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast11663_track_types,
                R.array.Podcast11663_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                long maxAge = showingTrackInfo || pendingShowTrackInfo
                    ? 0L
                    : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                expander = expander.addTracks(this,
                    R.array.Podcast11663_track_files,
                    R.array.Podcast11663_track_titles,
                    R.array.Podcast11663_track_descriptions,
                    R.array.Podcast11663_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // currentShuffleMode reads the playlist field, which is still null on a first
                // start, so this comes from the service or defaults to SEQUENTIAL.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11663_Episode";
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // On recreation these flags already came from the Bundle. They are recomputed only on
            // a fresh start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11663_track_types,
                    R.array.Podcast11663_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Shows refresh progress while an expansion from an earlier instance is still running.
            if (Podcast11663_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls will control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);

        // Records the display rotation when the activity is created.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs also removes dialog 3, so the next
                        // showDialog(3) builds it anew and starts a new fetch.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingAudioItem = null;
                            Podcast11663.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        ScrollView scrollView;

        if (id == 2) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView theScrollView = scrollView;
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    theScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingAudioItem != null) {
                final AudioItem audioItem = pendingAudioItem;
                // Live streams are queried for stream info unless their URL is the one remembered
                // as failing, in which case the dialog opens at once with empty info.
                if (audioItem.type.isLiveStream()) {

                    if (isNewBadHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        Downloader.DownloadListener infoListener = new Downloader.DownloadListener() {

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null or empty result marks this URL as failing and a good
                                // result clears the mark. Either way the dialog opens through
                                // showTrackInfo.
                                if ((info == null) || (info == StreamInfo.empty())) {
                                    lastBadHtml = audioItem.uri;
                                }
                                else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // A failure is followed by StreamInfo.empty(), handled above.
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        loadTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // Skip a URL that already failed
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingAudioItem = audioItem;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            loadTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = (tags != null) ? tags.album : "";
                                        trackInfoArtist = (tags != null) ? tags.artist : "";
                                        trackInfoYear = (tags != null) ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are read from an AssetFileDescriptor, and any other item is
                    // fetched by URL.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        loadTask = assetTask;
                        try {
                            AssetManager assets = getAssets();
                            String assetPath = audioItem.uri;
                            // The playlist folder is prefixed to the asset path. For example,
                            // folder "shows" and URI "ep1.mp3" open "shows/ep1.mp3", while a null
                            // or empty folder uses the URI as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null)
                                    && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor =
                                    assets.openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        loadTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }

            }
            else {
                // No pending item, for example after cancellation, means there is nothing to load,
                // so the dialog is removed in a posted step that runs after the current showDialog
                // call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isNowPlaying && (currentIndex != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the current episode the same way onEpisodeClick does, but without the
                // interstitial. If there is no playing track, a toast is shown and the item still
                // counts as handled.
                if ((playlist != null) && (audioService != null)) {
                    boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isNowPlaying && (currentIndex != -1)) {
                        intent = new Intent(this, Podcast11663_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11663_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.refresh:
                // Saves the scroll position and playback state before expansion replaces the list,
                // so refreshList can restore the position afterwards.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast11663");
                return true;

            case R.id.repeat_mode_all:
                // Repeat options need a playlist. Without one they fall through to the base
                // class's handler.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.share: {
                String description = "";
                // While the service is active, the share text uses its now-playing line, unless
                // that line is the no_track placeholder, followed by the current item's URI.
                // Otherwise it describes the playlist's current item or falls back to the app
                // name.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppUtils.getAppName(this, podcastId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                return true;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    return true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    return true;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action groups set in requestStoragePermissionThen, and a
        // grant applies the stored track index. The pending action is cleared for every request
        // code, whether or not it was granted.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroup = -1;
        pendingId = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String eventName() {
        // Builds "podcast_event" from the lowercase of "Podcast".
        String title = "Podcast";
        title = title.toLowerCase() + "_event";
        return title;
    }

    private boolean isNewBadHtml(String audioUri) {
        boolean isNewBadHtml = true;
        if (audioUri == null) {
            isNewBadHtml = false;
        }
        else if (audioUri.equals(lastBadHtml)) {
            isNewBadHtml = false;
        }

        return isNewBadHtml;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast11663_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString(PREFS_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(PREFS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(PREFS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(PREFS_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(PREFS_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(PREFS_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(PREFS_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(PREFS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(PREFS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the bound cache service's priority to that of this activity.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast11663_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // The adapter is detached from the cache service before the reference is cleared and the
        // service unbound, so rows stop querying it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter)adapter).setCacheService((AudioCacheApi)null);
        }

        // Persists the cache state while the service reference is still set, before unbindService
        // and the null assignment below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        // Cached views are dropped so they are looked up again from the layout after the next
        // start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        int layoutId = R.layout.audio_main;

        setContentView(layoutId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThen. When
        // write access was granted and an action is pending, the storage-permission step runs
        // next.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingGroup != -1)
                        && (pendingId != -1)) {
                    requestStoragePermissionThen(pendingGroup, pendingId);
                }
            }
            else {
                pendingGroup = -1;
                pendingId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Write-settings permission has no runtime check before API 23, so older devices always
        // count as allowed.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                startCacheSync();
                // An explicit track from the launch intent wins over autoPlayPending, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Re-evaluates the "go to current track" item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clears only the bound flag. The next playTrack sees it and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
            if ((audioService != null)
                    && (playlist != null)) {
                Playlist playingListOnService = audioService.getPlaylist();
                if (playlist.isSamePlaylist(playingListOnService)) {
                    audioService.setAutoPlay(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the adapter so rows stop querying a service that has gone away.
            cacheBound = false;
            activeTask = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each run applies blinkVisible to the current-time view and then flips it. Starting from
     * false, the first run hides the view and the second shows it.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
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

    @Override
    public void onClick(View view) {
        int id;

        if (view != null) {
            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent mediaName = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                    mediaName.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                        playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    mediaName.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(mediaName);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast11663");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent mediaName = new Intent(audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                    startService(mediaName);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent mediaName = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                    startService(mediaName);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent mediaName = new Intent(audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());
                    startService(mediaName);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent mediaName = new Intent(audioService.getNextAction(),
                        null,
                        this, audioService.getClass());
                    startService(mediaName);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL,
                // including a null mode, turns it off.
                ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or mode counts as OFF.
                RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Changes only the playlist's field and is not persisted. A null or empty message shows no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private ShuffleMode currentShuffleMode() {
        // Prefers the playlist's mode, then the service's, and defaults to SEQUENTIAL when neither
        // exists.
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode =  ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds the same playlist. The service receiver
        // uses it to ignore broadcasts for other lists.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setStatusText(String statusText) {
        // The text is kept in statusText so onSaveInstanceState can restore it. The view is looked
        // up lazily because onStop clears titleView.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // Fills the dialog fields for a live stream. A non-empty song title is put below the item
        // title after a blank line, and the statistics block has five lines: online status,
        // current and unique listeners, peak, maximum and bitrate.
        String shoutcast;

        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // Any non-zero status reads as online, and 0 reads as offline.
            shoutcast = getString(streamInfo.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners,
                streamInfo.currentListeners, streamInfo.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners,
                streamInfo.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners,
                streamInfo.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            // With no stream info only the item title is shown, and the statistics section is
            // hidden because the string is empty.
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // References are cleared right away. The dialog swap is posted so it runs on the main
        // thread even if the caller is on another thread.
        loadTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);

                }
            });
        }
    }

    private void playTrack(int trackIndex) {
        // Sets the current index, then looks up the item through the adapter. Nothing plays
        // without an adapter, an item or a service, but the index stays changed.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }

        if ((item != null)
            && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A stored cache progress of 0 or more is sent as SEEK_TO, so playback resumes
                // where it stopped. Negative values are not sent.
                int startTime = audioCacheService.getProgress(item.uri);
                if (startTime >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startTime);
                }
            }
            startService(intent);

            titleView = null;

            // If the connection was lost, the same PLAY intent is used to bind again.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        // The view is looked up lazily and cached. A layout without it leaves this as a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int position;
            if ((audioService != null)
                && (seekBar != null)) {

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setRepeatMode(RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the URL belongs to this
         * playlist. LOADED for either cache file starts a new sync, and ERROR shows a non-empty
         * message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }

            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null)
                            && (playlist.indexOf(fromUri) != -1)) {
                        Toast.makeText(Podcast11663.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (loadedFile != null) {
                    if (loadedFile.equals(CURRENT_CACHE_FILENAME)
                            || loadedFile.equals(AUDIO_CACHE_FILENAME)) {
                        startCacheSync();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast11663.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. A loaded or expanded list replaces the playlist with
         * repeat reset to OFF and the old shuffle mode kept, is reconciled with the service and is
         * redrawn. NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced. It is true when the service has no list or
            // holds the same list as the outgoing one, which decides whether the service gets the
            // new list.
            boolean isNowPlaying = (audioService != null)
                && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().isSamePlaylist(playlist));
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            if ("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                repeatMode = RepeatMode.OFF;
                // Read before the swap so the new list inherits the outgoing list's shuffle mode.
                shuffleMode = currentShuffleMode();

                Playlist list = Podcast11663_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again. The expanded list is not saved here because
                    // the expand request asked the manager to save after expanding.
                    savePlaylist();
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                repeatMode = RepeatMode.OFF;
                shuffleMode = currentShuffleMode();

                Playlist list = Podcast11663_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion finished, so the refresh progress stops even if no list was returned.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf requires the status string to match a PlaylistStatus name exactly,
                    // and only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    private void applyPlaylist(Playlist playlist) {
        // Reconciles the service with a new playlist. If the service's list has different content
        // and is not the same playlist, the method returns without touching the service. Otherwise
        // the current index is carried over, the playback state is copied and the service receives
        // the list.
        if ((audioService != null)
                && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    AudioItem oldItem;
                    int index = currentPlaylist.getCurrentIndex();

                    // The service list's own index is trusted only when its item is the one the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI. For example, a playing URI "b" in [a, b, c]
                    // gives index 1.
                    if ((index == -1)
                        || !AudioItem.areSame(currentPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = playlist.indexOf(oldItem);
                            if (index == -1) {
                                index = playlist.indexOf(oldItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so context menus built from playlist.playbackState
                // match the service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void expandPlaylist() {
        // Builds a seed playlist with the folder, the manual source, the current shuffle mode and
        // repeat OFF. It is published through the static slot, and the resource array ids are sent
        // so the manager can expand them and save the result.
        Intent playlistIntent = new Intent("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast11663_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11663_Episode";

        Playlist seedPlaylist = expander.build();

        Podcast11663_PlaylistManager.setCurrentPlaylist(seedPlaylist);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast11663_track_files);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast11663_track_titles);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast11663_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast11663_track_types);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
            Podcast11663.PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(playlistIntent);
        // Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load PLAYLIST_FILENAME if the file is no older than maxAgeMillis.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.mivorio.dev430593.app453820.Podcast11663.PlaylistManager.action.LOAD", null,
            this, Podcast11663_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
            Podcast11663.PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        // The adapter is created once and afterwards only given the new playlist, plus the cache
        // service when bound, so the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast11663);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
                if (audioCacheService != null) {
                    ((PlaylistAdapter)adapter).setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if ((playlist != null)
            && (audioService != null)) {
            // Pending auto-play starts only when the service is idle, meaning stopped or paused on
            // another list, so current playback is not interrupted. autoPlayTrack is consumed even
            // when it does not play.
            if (autoPlayTrack >= 0) {
                boolean isNowPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isNowPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is (NO_POSITION), along with the
        // playback state name and the current index of the playlist.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the row saved by saveListState, defaulting to the top.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts between onStart and
     * onStop. onReceive only compares the action string and changes nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws
         * the rows, POSITION_CHANGED moves the seek bar and time label when the bar exists, and
         * ERROR becomes the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            int seek;

            action = intent.getAction();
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
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seek = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.formatTime(seek));
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the
     * service's playback, off the main thread. It returns a Boolean saying whether anything
     * changed, and onPostExecute redraws the rows only for a true result from an uncancelled task.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean storageMounted;
            boolean downloadOnWifi;
            boolean changed = false;
            boolean playingThisList;

            int n;
            int k;
            String uri;
            AudioItem item;
            AudioItem curItem;
            boolean playingCurItem;
            CacheItem cacheItem;
            CacheStatus state;
            // The activity's fields are copied once at the start, so the whole pass works on one
            // set of references even if the fields change meanwhile.
            final AudioCacheService audioCacheService = Podcast11663.this.audioCacheService;
            final AudioService audioService = Podcast11663.this.audioService;
            final Playlist playlist = Podcast11663.this.playlist;

            if ((playlist == null)
                    || (audioCacheService == null)) {
                // Without a playlist or a bound cache service there is nothing to reconcile, and
                // false is returned.
                return false;
            }

            storageMounted = StorageUtils.isExternalStorageAvailable();
            downloadOnWifi = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, an empty item stands in for the current
                // one, so no row matches it.
                curItem = playingThisList
                    ? audioService.getCurrentItem() : AudioItem.empty();
                n = playlist.size();
                for (k = 0; k < n; k++) {
                    // Checked before each item, so a cancel from startCacheSync or onStop ends the
                    // loop early.
                    if (isCancelled()) break;
                    item = playlist.getItem(k);
                    if (item != null) {
                        uri = item.uri;
                        playingCurItem = item.isSameAs(curItem);
                        if (audioCacheService.isInCache(uri)) {
                            cacheItem = audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is unusable loses its keep
                            // flag: storage unmounted, no file name, or a missing file. A record
                            // in DOWNLOADED state without the flag gets it back if the file
                            // exists, or is reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!storageMounted
                                        || (audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeepFile(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                if (storageMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeepFile(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            state = cacheItem.status;
                            // Queued items start downloading once downloads are allowed, except
                            // local items and live streams.
                            if (downloadOnWifi
                                    && (state == CacheStatus.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheStatus.PLAYING)
                                    || (state == CacheStatus.STREAMING)) {
                                if (!playingThisList
                                        || !playingCurItem) {
                                    audioCacheService.setState(uri, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused. Any other service state leaves the
                        // record as it is.
                        if (playingThisList && playingCurItem) {
                            state = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheStatus.STREAMING;
                                }
                                else {
                                    state = CacheStatus.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                state = CacheStatus.PAUSED;
                            }

                            if (state != null) {
                                audioCacheService.setState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run. Queued downloads and playback states
                // are left as they are.
                n = playlist.size();
                for (k = 0; k < n; k++) {
                    if (isCancelled()) break;
                    item = playlist.getItem(k);
                    if (item != null) {
                        uri = item.uri;
                        if (audioCacheService.isInCache(uri)) {
                            cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!storageMounted
                                        || (audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeepFile(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                if (storageMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeepFile(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean on every path, so this cast succeeds.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called after each service connects and after a cache file is loaded. Each call cancels any
     * earlier task, starts a new one and stores it in cacheTask, which onStop cancels.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            // Runs on the serial AsyncTask executor with no arguments, since doInBackground reads
            // the activity fields instead.
            cacheTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        // Devices reporting PHONE_TYPE_NONE count as lacking telephony. If the manager is
        // unavailable, telephony is assumed present.
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in this order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony when a ringtone is requested. Then SetRingtoneService is started with the
        // item, the playlist folder and the type.
        AudioItem audioItem;

        if (isStorageMounted()) {
            if (playlist != null) {

                audioItem = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        String message = getString(messageId,
                            ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else {
            int messageId = R.string.unable_to_set_no_external_storage;
            String message = getString(messageId,
                ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display strings and throws for any other value.
        // Callers here pass only those three types.
        int typeRes;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }

        return getString(typeRes);
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts. Storage that is mounted read-only is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
