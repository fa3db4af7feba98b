/*
 * Shows a podcast's episode list and controls its playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The list is built in place from string-array
 * resources, or, when those resources make it expandable, loaded, expanded and saved by a playlist
 * manager service that answers through local broadcasts. onStart binds both services and registers
 * four local receivers, and onStop saves an expandable list, cancels the cache sync task, unbinds
 * the services and unregisters the receivers. On connection and on each manager broadcast the
 * activity either hands its playlist to the audio service or adopts the service's instance of the
 * same list. A background task then brings each item's cache state in line with the files on disk
 * and with the player. Long-press menu entries carry an action as group id and the row index as
 * item id, and start downloads, playback, rewinds, deletions, sharing, a track info fetch and
 * ringtone setting behind permission checks.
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

public class Podcast19465 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download and download-and-play entries built in onCreateItemContextMenu. Being
     * static, one value is shared by every instance of this screen in the process.
     */
    private static boolean downloadEnabled;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getPodcastId only in that case. The
     * id feeds the app name used as fallback share text.
     */
    int podcastId = -1;
    /**
     * Ringtone request waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number is passed as the permission request code, so onRequestPermissionsResult can map
     * the answer back to the type. Every path that ends a request resets both this field and
     * pendingTrackIndex to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to, or -1 when no request
     * waits. It is kept across the write-settings screen round trip and read again in
     * onActivityResult with code 50.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the screen
     * becomes visible.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * Created lazily and reused by setShuffleMode and setRepeatMode. Quick repeated taps change
     * the text of this one toast instead of queueing several toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected. While a flag
     * is false, selecting its group returns true and does nothing.
     */
    private boolean allowRingtoneSet = false;
    private boolean allowNotificationSet = false;
    private boolean allowAlarmSet = false;
    /**
     * shareEnabled gates the share context entry (group 4), both when the menu is built and when
     * it is selected. shareVisible keeps the share action in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Phase of the blink toggle: the next run shows the time view when this is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is tied to
     * the UI thread's looper and its posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation as read in onCreate; stays -1 if no default display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList acts first plays it and resets
     * it, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. The binder must be a ServiceBinder whose
     * serviceReference yields the service object, which ties this connection to a service running
     * in this process.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts or seeds the service's playlist. An empty service takes this activity's list. A
        // service already holding the same list (by isSamePlaylist) hands its own instance back, so both
        // sides share one object and its current index. A service holding a different list is left
        // alone.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // When get() returns null, audioService is null and the playlist exchange below is
            // skipped, while audioBound is still set to true.
            Podcast19465.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast19465.this.audioBound = true;
            if (Podcast19465.this.playlist != null && Podcast19465.this.audioService != null) {
                Playlist servicePlaylist = Podcast19465.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast19465.this.audioService.setPlaylist(Podcast19465.this.playlist);
                    // The value 2 is the player type this screen puts in every intent it sends and
                    // every assignment it makes to the service.
                    Podcast19465.this.audioService.playerType = 2;
                    Podcast19465.this.audioService.setAutoPlay(true);
                } else if (Podcast19465.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast19465.this.playlist = servicePlaylist;
                    Podcast19465.this.audioService.playerType = 2;
                    Podcast19465.this.audioService.setAutoPlay(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast19465.this.recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs after the playlist choice above, so the background task snapshots the list
                // the service and this screen now agree on.
                Podcast19465.this.startCacheSyncTask();
                // An explicit track from the launch intent wins over autoPlayPending. Both are
                // cleared after one use, so a later reconnection does not start playback again.
                if (Podcast19465.this.autoPlayTrack >= 0) {
                    Podcast19465.this.playTrack(Podcast19465.this.autoPlayTrack);
                    Podcast19465.this.autoPlayTrack = -1;
                    Podcast19465.this.autoPlayPending = false;
                } else if (Podcast19465.this.autoPlayPending) {
                    Podcast19465.this.playTrack(0);
                    Podcast19465.this.autoPlayPending = false;
                }
            }
            // onPrepareOptionsMenu shows goto_current_track only when a service holds this
            // playlist, so the menu is rebuilt now that the service is known.
            Podcast19465.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            Podcast19465.this.audioBound = false;
        }
    };
    private AudioService audioService;
    private boolean audioBound, audioStarted;
    /**
     * Binding callbacks for AudioCacheService, which onStart both starts and binds so that it
     * keeps running after the binding ends.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast19465.this.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast19465.this.cacheBound = true;
            // Points the cache at the shared file name and then merges this podcast's own cache
            // file into it; onStart repeats the same two calls when the service is already bound.
            // A LOADED broadcast naming either file makes AudioCacheServiceReceiver start a new
            // sync.
            Podcast19465.this.audioCache.setCurrentFile("audio_cache.dat");
            Podcast19465.this.audioCache.loadAndMerge("Podcast19465_cache.dat");
            // Runs only when the audio service is already connected and holds this same list;
            // otherwise autoplay is left to the audio connection.
            if (Podcast19465.this.audioService != null && Podcast19465.this.playlist != null
                    && Podcast19465.this.playlist.isSamePlaylist(Podcast19465.this.audioService.getPlaylist())) {
                Podcast19465.this.audioService.setAutoPlay(true);
            }
            // The adapter reads per-row download and play state from this cache. Before this point
            // it may have been built with a null cache.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast19465.this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(Podcast19465.this.audioCache);
            }
            // doInBackground does nothing without a cache, so a sync started earlier by the audio
            // connection reconciled nothing and is started again here.
            Podcast19465.this.startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast19465.this.cacheBound = false;
            // The adapter is detached from the cache below, so rows stop querying a service that
            // is gone.
            Podcast19465.this.cacheLoadTask = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast19465.this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService((AudioCacheApi) null);
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCache;
    private boolean cacheBound, cacheStarted;
    /**
     * The four receivers are null while unregistered. onStart registers each one only when it is
     * null and onStop unregisters and clears it, so at most one of each is registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Latest reconciliation task; startCacheSyncTask cancels the previous one before replacing it,
     * and onStop cancels this one.
     */
    private Podcast19465.CacheSyncTask syncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown by dialog 2. setTrackInfo fills them, and they are written to and read back from
     * the instance bundle, so the dialog keeps its content across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running metadata fetch for dialog 3. It is cancelled when that dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog(3), and it is saved as GettingTrackInfo, so a recreated activity counts a
     * fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    // Toggles the current time view on and off.
    private BlinkController statusBlinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
            // layout space, so the row does not shift while blinking.
            if (Podcast19465.this.currentTimeView != null) {
                Podcast19465.this.currentTimeView.setVisibility(Podcast19465.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast19465.this.blinkVisible = !Podcast19465.this.blinkVisible;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * playlistExpandable: the list comes from the playlist manager rather than being built in
     * place. autoPlayPending: play track 0 once a service is available. retainedInstance: true
     * from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainedInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null while the menu is not built yet or when the list is not
     * expandable.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation is wanted but refreshItem was not ready yet;
     * onCreateOptionsMenu then starts it. Saved in the bundle as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh action in the options menu; it is set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; cleared by that dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the service's instance of the same list in onServiceConnected, or by the
     * manager's current playlist in PlaylistManagerReceiver. Code must therefore read this field
     * again rather than keep an earlier reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int trackInfoScrollY;
    /**
     * volatile, so a write from another thread is seen by the UI thread. isNewBadHtml compares
     * uris against it, and it is kept in the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service once per second while it plays. Each run reschedules itself only while the
     * service is still playing, so the loop ends once playback stops, or at the next run after
     * onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Podcast19465.this.audioService != null) {
                if (Podcast19465.this.seekBar != null) {
                    int position = Podcast19465.this.audioService.getPosition();
                    // -1 is the service's value for no position. ProgressBar clamps it to the
                    // bar's minimum, and the time label shows 0:00 instead of a formatted negative
                    // value.
                    if (position != -1) {
                        Podcast19465.this.seekBar.setProgress(position);
                        Podcast19465.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast19465.this.seekBar.setProgress(position);
                        Podcast19465.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast19465.this.audioService.isPlaying()) {
                        // Posted through the seek bar, so the next run goes through that view's
                        // message queue on the UI thread.
                        Podcast19465.this.seekBar.postDelayed(Podcast19465.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent for later delivery, for example once a download ends. PendingIntent
     * treats intents that differ only in extras as equal, so callers pass a fresh
     * RequestCodes.next() value to keep one pending intent from replacing another's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id, the
     * manager's key prefix and an optional title. It also carries a PendingIntent for the
     * manager's load intent of Podcast19465_playlist.json, which gives the service a way to start
     * that load.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        // A null playlist only leaves the id out; the track index is still sent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast19465_PlaylistManager.getKeyPrefix());
        // Empty or null titles are left out, so an absent TITLE extra means no title.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent createLoadIntent = Podcast19465_PlaylistManager.createLoadIntent(context, "Podcast19465_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), createLoadIntent, 0));
        return intent;
    }

    /**
     * Builds share text of the form title (artist, album, date) uri and leaves out missing parts.
     * Example: title Ep1, album Live, no artist and a date give "Ep1 (Live, <short date>) <uri>",
     * and title Ep1 with no details gives "Ep1 <uri>". With no title the uri alone is used, and
     * with neither an empty string. The result always goes through the listening_to format string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateText = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends with "()".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    // Artist comes first, then album, then date, each after ", ". The else-if
                    // chain below covers the cases where the leading part is missing, so no
                    // leading comma appears.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // DateParser.parse turns the stored text into a Date, and
                            // formatDateTime formats it in the device locale.
                            Date date = DateParser.parse(dateText);
                            // Only the date is shown, with a short month name.
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // Appends the episode's uri after a space.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * granted, sets the sound right away. When the system suggests a rationale, a dialog explains
     * first and only its OK button sends the request; otherwise the request goes out at once.
     * Either way the answer arrives in onRequestPermissionsResult, which calls setAsRingtoneType
     * with the pending fields.
     */
    private void ensureStoragePermissionThen(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the storage permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user declined before without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast19465.this.pendingPermissionType = -1;
                                Podcast19465.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so 1, 2 or 3 comes
                                // back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast19465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast19465.this.pendingPermissionType);
                                return;
                            // Any other button value also drops the pending request.
                            default:
                                Podcast19465.this.pendingPermissionType = -1;
                                Podcast19465.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside touch dismisses without a button, which also drops the
                    // request.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19465.this.pendingPermissionType = -1;
                        Podcast19465.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult reads them and then
            // resets them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // The permission is already held: 1, 2 and 3 map to the three RingtoneManager types. Any
        // other value sets nothing but still clears the pending fields below.
        switch (permissionType) {
            case 1:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Reacts to the audio service's local broadcasts only while the service holds this screen's
     * playlist, so broadcasts about another list are ignored. STATE_CHANGED redraws all rows,
     * POSITION_CHANGED moves the seek bar and the time label, and ERROR shows the message in the
     * title line. The other registered actions match no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast19465.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast19465.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast19465.this.seekBar != null) {
                    // 0 when the extra is missing, which puts the bar at its start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    Podcast19465.this.seekBar.setProgress(seekPosition);
                    Podcast19465.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // setStatusText also stores the text, so onSaveInstanceState keeps it.
                    Podcast19465.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw rows, deleting one of
     * this list's files shows a toast, a load of either cache file this screen uses restarts
     * reconciliation, and errors with text appear as toasts. CANCELLED is registered but matches
     * no branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast19465.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast19465.this.playlist != null) {
                    Podcast19465.this.playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // indexOf returns -1 for uris not in this list, so deletions that belong to other
                // lists show nothing.
                if (deletedUri != null && deletedUri.length() > 0 && Podcast19465.this.playlist != null
                        && Podcast19465.this.playlist.indexOf(deletedUri) != -1) {
                    Toast.makeText(Podcast19465.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two file names this screen loads, in cacheConnection and in onStart,
                // trigger a new sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19465_cache.dat"))) {
                    Podcast19465.this.startCacheSyncTask();
                    RecyclerView.Adapter adapter = Podcast19465.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast19465.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread on the activity's playlist, cache and service as they are when
         * it starts, since the UI thread may replace them. Each loop checks isCancelled() so that
         * onStop can cut it short. It returns a Boolean that is true when any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = Podcast19465.this.playlist;
            AudioCacheService cache = Podcast19465.this.audioCache;
            AudioService player = Podcast19465.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Downloaded files count only while external storage is available; otherwise every
                // downloaded entry is reset below.
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                // Queued entries are started only when this setting allows downloads.
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (player != null) {
                    // When the service plays another list, an empty item is compared instead of
                    // the service's current item, and sameList is false, so no row of this list
                    // gets a playing state.
                    boolean sameList = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = sameList ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (cache.isInCache(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // The entry claims a download, but storage is unavailable or the
                                // file is missing, so its keep flag is cleared. Example: a file
                                // that was removed by hand while the app was closed.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads && Podcast19465.this.isFileCached(cacheItem.fileName))) {
                                        cache.setKeepFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepDownloads && Podcast19465.this.isFileCached(cacheItem.fileName)) {
                                        cache.setKeepFile(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item is started only when it is downloadable and not a
                                // live stream; the false argument is passed unchanged to download.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameList || !isSameTrack)) {
                                    cache.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current item the cache state follows the player: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused, and unchanged
                            // otherwise. This runs whether or not the uri was already in the
                            // cache.
                            if (sameList && isSameTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cache.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file checks run, and no play
                    // state is changed.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isInCache(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // The entry and the file agree, so nothing changes and changed
                                    // is left as it was.
                                    if (keepDownloads && Podcast19465.this.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setKeepFile(uri, false);
                                } else {
                                    // Entries that are neither flagged downloaded nor in
                                    // DOWNLOADED status are left alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && Podcast19465.this.isFileCached(cacheItem.fileName)) {
                                        cache.setKeepFile(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast19465.this.playlist != null) {
                AudioCacheService service = Podcast19465.this.audioCache;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled by onStop or by a newer start skips the redraw, and so does one
            // that changed nothing.
            if (!isCancelled() && changed && Podcast19465.this.recycler != null) {
                RecyclerView.Adapter adapter = Podcast19465.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; neither action changes
     * any state on this screen.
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
     * Answers the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current playlist, force repeat off, keep the shuffle mode, carry the service
     * position over and redraw; LOADED also saves the list, and EXPANDED also ends the refresh
     * animation. PLAYLIST_NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING ends the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compares with the list held before this broadcast. The service is updated when
                // it has no list or the same list, and left alone when it is absent or holds
                // another list.
                if (Podcast19465.this.audioService == null || (Podcast19465.this.audioService.getPlaylist() != null && !Podcast19465.this.audioService.getPlaylist().isSamePlaylist(Podcast19465.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode reads the list that is about to be replaced, so the current
                // shuffle choice carries over to the new list.
                Playlist.ShuffleMode shuffleMode = Podcast19465.this.getShuffleMode();
                Playlist currentPlaylist = Podcast19465_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast19465.this.playlist = currentPlaylist;
                    Podcast19465.this.playlist.repeatMode = repeatMode;
                    Podcast19465.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist first carries over the service's current index. Then
                    // refreshList redraws and may autoplay, and savePlaylist stores the result.
                    Podcast19465.this.applyPlaylist(Podcast19465.this.playlist);
                    Podcast19465.this.refreshList();
                    Podcast19465.this.savePlaylist();
                    if (updateService) {
                        Podcast19465.this.audioService.setPlaylist(Podcast19465.this.playlist);
                        Podcast19465.this.audioService.playerType = 2;
                    }
                    Podcast19465.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the manager rebuilds it from the resource arrays; the
                // PLAYLIST_EXPANDED branch below takes in the rebuilt list.
                Podcast19465.this.expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast19465.this.audioService == null || (Podcast19465.this.audioService.getPlaylist() != null && !Podcast19465.this.audioService.getPlaylist().isSamePlaylist(Podcast19465.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast19465.this.getShuffleMode();
                Playlist currentPlaylist = Podcast19465_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast19465.this.playlist = currentPlaylist;
                    Podcast19465.this.playlist.repeatMode = repeatMode;
                    Podcast19465.this.playlist.shuffleMode = shuffleMode;
                    Podcast19465.this.applyPlaylist(Podcast19465.this.playlist);
                    Podcast19465.this.refreshList();
                    if (updateService) {
                        Podcast19465.this.audioService.setPlaylist(Podcast19465.this.playlist);
                        Podcast19465.this.audioService.playerType = 2;
                    }
                    Podcast19465.this.supportInvalidateOptionsMenu();
                }
                Podcast19465.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast19465.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives fetched metadata. The task fields are cleared at once and the dialog swap is posted
     * to the UI-thread handler. Inside the runnable the progress dialog is removed, the fields are
     * filled, the scroll is reset and showingTrackInfo is set before showDialog(2), because
     * onPrepareDialog fills dialog 2 only while that flag is true.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys dialog 3 rather than hiding it, so the next
                    // showDialog(3) builds a fresh one.
                    Podcast19465.this.removeDialog(3);
                    Podcast19465.this.setTrackInfo(audioItem, streamInfo);
                    Podcast19465.this.trackInfoScrollY = 0;
                    Podcast19465.this.showingTrackInfo = true;
                    Podcast19465.this.showDialog(2);
                    Podcast19465.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Changes only this screen's playlist, whereas setRepeatMode also updates the service and
     * stored preferences. A null or empty message shows no toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and on the list, then stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences file; commit writes synchronously. The options menu passes
     * null to skip the toast, and the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message == null || message.length() <= 0) {
            return;
        }
        // Reached only with a non-empty message; it reuses the shared toast.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the dialog 2 texts. Stream info counts only when it is not the StreamInfo.empty()
     * instance, compared by reference. With a song title the title becomes title, blank line,
     * song, for example "Radio\n\nSong A". The stats block lists online or offline (a status other
     * than 0 is online), listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always cleared, so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String title;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                title = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                title = audioItem.title;
            }
            this.trackInfoTitle = title;
            String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
            StringBuilder sb = new StringBuilder();
            sb.append(status);
            sb.append(lineSeparator);
            sb.append(currentListeners);
            sb.append(lineSeparator);
            sb.append(peakListeners);
            sb.append(lineSeparator);
            sb.append(maxListeners);
            sb.append(lineSeparator);
            sb.append(bitrate);
            this.trackInfoShoutcast = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only with a bound cache, a non-empty name and an existing file at the path the cache
     * maps that name to. The sync task calls it from its own thread, and it reads this.audioCache
     * into a local once.
     */
    private boolean isFileCached(String path) {
        AudioCacheService cache = this.audioCache;
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog(3) fetches live
     * stream info only when this is true, and otherwise shows the dialog with empty stream info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Records the request and explains why the system write-settings screen is needed. OK opens
     * that screen for this package with request code 50, and onActivityResult(50) goes on to the
     * storage step; any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast19465.this.pendingPermissionType = -1;
                        Podcast19465.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        Podcast19465.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast19465.this.pendingPermissionType = -1;
                        Podcast19465.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast19465.this.pendingPermissionType = -1;
                Podcast19465.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service and carries the service's position across when the service
     * holds a different instance of the same list. The current index is taken from the service's
     * list if it still points at the service's current item. Otherwise it is looked up by item,
     * then by uri, and it is applied only when valid. If the service's list is a different list
     * altogether, nothing is handed over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals this screen's list, no index is copied and
                // newPlaylist keeps its own.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by uri. Example: the service plays index 3 of an older instance,
                    // and the new list has one more episode at the top, so the uri is found at
                    // index 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Rejects -1 and out-of-range results of the searches, leaving the new list's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a list; the context menu
                // later reads it from the list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A service with no list gets newPlaylist directly, without any index carried over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
     * shuffle toggles between SEQUENTIAL and SHUFFLE. Next and previous go to the service when it
     * holds this list, and otherwise only move this list's index and redraw. Play hands the list
     * to the service and starts the current index, while pause and stop are sent only when a
     * service is known.
     */
    @Override
    public void onClick(View view) {
        int messageId;
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK;
                    // setRepeatMode still reaches the service and the preferences.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        messageId = R.string.audio_shuffle_is_on;
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(messageId));
                        return;
                    }
                    messageId = R.string.audio_shuffle_is_off;
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(messageId));
                    return;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        // The service supplies its own action strings, and the intent targets the
                        // service's class, so startService delivers the action to that service.
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // MANUAL is the advance mode for a skip the user asked for; the adapter is
                        // redrawn to move the highlight.
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play always makes this list the service's list, even when the service
                        // held another one.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Starts at the list's current index, or at 0 without a list.
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        // Records a Podcast Play analytics event for this screen.
                        Analytics.trackEvent("Podcast", "Play", "Podcast19465");
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Opens the episode screen for the given index and ignores negative indices. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing instance to the top instead of stacking another. The playlist
     * is handed over through the manager's static current playlist before launch.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast19465_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast19465_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The launch goes through AdLoader.showInterstitial, with an IntentLauncher wrapping
            // the intent.
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row index, which onContextItemSelected reads back. Remote downloadable items
     * that are not yet downloaded get download, cancel, stream, pause, stop and rewind entries;
     * other items get play, pause, stop, rewind and delete. Track info always comes first and
     * share last.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index gives an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 6 opens the track info dialog.
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            if (this.audioCache != null) {
                // Without a bound cache only the info and share entries appear.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCache.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus state = this.audioCache.getState(item.uri);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is also hidden while the item streams.
                            if (this.audioCache.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = this.audioCache.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamState = this.audioCache.getState(item.uri);
                    // Stream is offered unless the item already streams, is downloading, is
                    // downloaded or is playing.
                    boolean canStream = streamState != CacheItem.CacheStatus.STREAMING && streamState != CacheItem.CacheStatus.DOWNLOADING && streamState != CacheItem.CacheStatus.DOWNLOADED && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind act on the live track only when the service holds
                    // this list and this row is its current item.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0. For a row that is not playing or paused,
                        // it is offered when the cache holds saved progress for the item.
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                    // Reads the state copied onto the list by applyPlaylist instead of asking the
                    // service.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered unless this row is the current one and already Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing counts as playing here, so a track that is still loading can
                        // be paused.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null && this.audioCache.isDownloaded(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, while the item id carries the
     * track index. Group 6 opens the track info fetch, and groups 1 to 3 set a ringtone, a
     * notification sound or an alarm sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries built in onCreateItemContextMenu carry a row index of 0 or more, so -1 marks an
        // item that did not come from there.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // The fetch itself starts in onPrepareDialog(3), which reads pendingTrackItem.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.allowRingtoneSet) {
                    // Writing the system sound setting needs WRITE_SETTINGS first. When it is
                    // missing the settings screen is shown, and the storage step follows in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.allowNotificationSet) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.allowAlarmSet) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningToText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play intent apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With a bound cache the download starts directly; otherwise the cache
                            // service is started with a DOWNLOAD intent that carries the uri, the
                            // autoplay flag and the play intent.
                            if (this.audioCache != null) {
                                this.audioCache.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast19465");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download takes the same two routes as above, without autoplay.
                        if (this.audioCache == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCache.download(audioItem.uri, false);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCache != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCache.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Stream and play both go through playTrack with the row index.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19465");
                return true;
            case 16:
                // The service's list may have changed since the menu was built, so the row is
                // checked again before pausing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        // Seeks the player to the start and resets the saved progress, because
                        // playTrack passes that progress as SEEK_TO on the next play.
                        this.audioService.seekTo(0);
                        if (this.audioCache != null) {
                            this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCache != null) {
                        this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCache == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            // With no bound cache the deletion goes to the cache service as a
                            // DELETE intent instead.
                            this.audioCache.deleteFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed
        // and a request is pending, it goes on to the storage permission step; if writing is still
        // not allowed, the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1) {
                        if (this.pendingTrackIndex != -1) {
                            ensureStoragePermissionThen(this.pendingPermissionType, this.pendingTrackIndex);
                            break;
                        }
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        // Every result still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The broadcast manager and the recycler are set up before anything that redraws the list.
     * Instance state is restored before the playlist is loaded, because the load's maximum age
     * depends on whether track info is showing.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19465_activity_title);
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so updates can skip a
        // full layout of the view.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getPodcastId(this);
        }
        boolean restoringTrackInfo = false;
        // The keys match those written in onSaveInstanceState.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as track info being shown.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved status text back into the title line.
                setStatusText(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation after a rotation does not start
        // playback again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new load is started here. On a
        // fresh start only the expandable flags are set, and an expansion in progress shows the
        // refresh animation.
        if (!Podcast19465_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19465_track_types, R.array.Podcast19465_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 24 hours. 0 is passed when a track info
                // dialog is open or being fetched.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built in place from the four resource arrays, with
                // repeat off and the current shuffle mode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast19465/podcast_playlist_19";
                Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Podcast19465_track_files, R.array.Podcast19465_track_titles, R.array.Podcast19465_track_descriptions, R.array.Podcast19465_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "com.mivorio.dev430593.app453820.Podcast19465_Episode";
                this.playlist = withResources.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Assigns the same value to both fields.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19465_track_types, R.array.Podcast19465_track_files);
            }
            if (Podcast19465_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows a spinner while the info is fetched. Both use
     * the managed-dialog API, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast19465.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19465.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only an active fetch is cancelled; the spinner is then removed so a
                        // later showDialog(3) rebuilds it.
                        if (Podcast19465.this.currentTask != null) {
                            Podcast19465.this.currentTask.cancel(true);
                            Podcast19465.this.currentTask = null;
                            Podcast19465.this.pendingTrackItem = null;
                            Podcast19465.this.removeDialog(3);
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Present only during a fetch; onCreate then treats track info as showing.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view, so the reopened dialog returns to
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Keeps share as a toolbar action; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (this.shareVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. An animation requested before the
        // item existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch that is still running when the activity ends.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        // Drops the service reference; the binding itself is released in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the episode screen at the current index only when the service holds this list;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isSameAs && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast19465_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast19465_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // Saves the scroll position and playback state before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19465");
                return true;
            // The repeat and shuffle items act only when there is a playlist; without one they
            // fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active the text comes from its now-playing text plus the
                // current uri, otherwise from this list's current item, and as a last resort from
                // the app name. The now-playing text is skipped when it equals the no_track
                // string.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningToText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleModeOff, null);
                    return true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleModeOn, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as goto_current_track in onOptionsItemSelected, so the item
        // shows only when it can act.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isSameAs && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types from ensureStoragePermissionThen.
        // grantResults is empty when the request was interrupted, which counts as refused. The
        // pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react here. An EXPANDED status expands again, and a SAVED
        // status reloads the file, accepting one up to a day old.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast19465_PlaylistManager.getStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour, so the earlier one is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change, after onStop, and cleared again by the next onPause.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes do not overlap.
        if (this.playlistExpandable && !Podcast19465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            // Cancels the sync; its loops check isCancelled, and onPostExecute skips the redraw.
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // audioStarted also covers a bind that has not connected yet, which still has to be
        // unbound.
        if (this.audioBound || this.audioStarted) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioStarted = false;
        }
        // Detaches the cache from the adapter before audioCache is set to null below.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService((AudioCacheApi) null);
        }
        // Runs while audioCache is still set, before the unbind.
        AudioCacheService.saveCacheIfChanged(this, this.audioCache);
        if (this.cacheBound || this.cacheStarted) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCache = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping seekBar ends progressRunnable at its next run; setStatusText looks the title
        // view up again later.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh view and clears refreshAnimating.
        stopRefreshAnimation();
    }

    /**
     * audioStarted stops a second bind while the first one is still connecting. The audio service
     * is only bound, with BIND_AUTO_CREATE, while the cache service is also started so that it
     * keeps running after unbinding. When the cache is already bound, its files are reloaded
     * instead. Each receiver is registered once and cleared in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again at each start, so a change made in the preferences screen takes effect.
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioBound && !this.audioStarted) {
            this.audioStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // Only binds; the START action and the player type travel in the bind intent.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            // The application context is used, so the cache service is not tied to this activity's
            // context.
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // Both started and bound: the started state keeps the service running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while it is bound.
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCache != null) {
            // Already bound from an earlier start, so the two cache files are loaded and merged
            // again; a LOADED broadcast for either file then starts a sync.
            this.audioCache.setCurrentFile("audio_cache.dat");
            this.audioCache.loadAndMerge("Podcast19465_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each of the four filters.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * True when the service holds this same playlist (by isSamePlaylist), whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for this setting, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE means there is no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // External storage must be mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a phone
     * radio for ringtones only. The work is handed to SetRingtoneService together with the item,
     * the list folder and the type; its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section is set to GONE when its
     * text is empty. Dialog 3 starts the metadata fetch every time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only when the flag is set and the view exists; otherwise the dialog
            // keeps its earlier content.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section hides or shows its heading, divider and text together, so an empty
                // field leaves no empty header. The same pattern repeats for album, year, stream
                // stats and description.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the content
                        // height is known; it happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast19465.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetcher by item type: live streams use StreamInfoTask, assets use
            // AssetInfoTask with a file descriptor opened from the app's assets, and all other
            // items use RemoteInfoTask on the uri. Each task gets a listener bound to this
            // activity and the item.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Downloader.DownloadListener streamListener = new Podcast19465DownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A live stream whose uri matches lastBadHtml is shown with empty stream info,
                    // without a new request.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback metadataListener = new Podcast19465TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.currentTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the list's folder when it has one; for
                        // example folder pod and uri a.mp3 give pod/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast19465.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                this.currentTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after a restore without one, the spinner is
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast19465.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The list goes to the manager through its static current playlist, which is set before the
     * service is started, not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.SAVE", null, this, Podcast19465_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19465_playlist.json");
        Podcast19465_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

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
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String analyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void startRefreshAnimation() {
        boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            // The menu item is not ready yet; start once it is created.
            startLater = true;
        }
        // True here means start later, when onCreateOptionsMenu finds the item.
        this.refreshAnimating = startLater;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and to save it afterwards.
     * Before that, a list holding the path, shuffle mode, repeat off and episode class is set as
     * the manager's current playlist. The animation started here is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19465_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast19465/podcast_playlist_19";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19465_Episode";
        Podcast19465_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19465_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19465_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19465_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19465_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19465_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and, if
     * bound, the cache. Auto-play happens only when the service is stopped or is paused on a
     * different list. autoPlayTrack is cleared either way, so it fires at most once.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            // This activity is passed in three of the constructor's roles; the cache may still be
            // null at this point.
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast19465));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCache != null) {
                    playlistAdapter.setCacheService(this.audioCache);
                }
            }
        }
        // Restores the scroll position saved by savePlaybackState each time the list is set.
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: with the service paused on another podcast, the requested track starts;
                // with the service paused on this list, nothing starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Prefers the list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Each call cancels any earlier task. Only the latest task is kept in syncTask, and onStop
     * cancels that one.
     */
    private void startCacheSyncTask() {
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        this.syncTask = new CacheSyncTask();
        if (this.syncTask != null) {
            // Since Android 3.0, AsyncTask.execute runs tasks one at a time on a shared serial
            // executor, so a new task can wait until a cancelled one returns.
            this.syncTask.execute(new Void[0]);
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION counted as 0, in this activity's
     * private preferences. With a list it also stores the playback state and current index. commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sets the index first, so the service receives the list already pointing at the track. The
     * item comes from the adapter, and nothing is sent without an adapter or a service.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (this.audioCache != null) {
                int progress = this.audioCache.getProgress(audioItem.uri);
                // Resumes from the saved progress. 0 also counts, so a rewound track starts at its
                // beginning.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Makes setStatusText look the title view up again.
            this.trackTitleView = null;
            // A play started while unbound also binds, so this screen can follow the service
            // afterwards.
            if (!this.audioBound) {
                this.audioStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * maxAgeMillis is sent as MAX_AGE_MILLISECS for the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19465.PlaylistManager.action.LOAD", null, this, Podcast19465_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19465_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text for onSaveInstanceState and caches the view lookup.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Caches the time view; unlike the title view, onStop does not reset it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
}
