/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, track-info
 * dialogs and ringtone assignment for it from row context menus, toolbar options and transport
 * buttons. Podcast20391 binds AudioService and AudioCacheService in onStart and releases them in
 * onStop, and registers four local broadcast receivers over the same span. The playlist is either
 * built at once from resource arrays or requested from Podcast20391_PlaylistManager, whose LOADED
 * and EXPANDED broadcasts install it through applyPlaylist and setupAdapter. Ringtone requests
 * carry pendingRingtoneType and pendingTrackIndex across permission callbacks, and AudioCacheTask
 * reconciles cache records with files on storage in the background.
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
 * Acts as click listener for the transport buttons and shuffle and repeat indicators, and through
 * the PlaylistAdapter interfaces receives row taps (onEpisodeClick) and row context-menu requests
 * (onCreateItemContextMenu).
 */
public class Podcast20391 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids; each entry's item id is the row position. Groups 1, 2 and 3
     * (ringtone, notification, alarm) are matched as literals in onContextItemSelected, and
     * CONTEXT_MENU_METADATA is checked there before the switch.
     */
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_METADATA = 6;
    private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_STREAM_ONLY = 14;
    private final static int CONTEXT_MENU_PLAY_CURRENT_TRACK = 15;
    private final static int CONTEXT_MENU_PAUSE_CURRENT_TRACK = 16;
    private final static int CONTEXT_MENU_STOP_CURRENT_TRACK = 17;
    private final static int CONTEXT_MENU_REWIND_CURRENT_TRACK = 18;
    private final static int CONTEXT_MENU_DELETE_OFFLINE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone assignment. It lies outside the permission request codes 1 to 3.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Playlist file name sent with every load, save and expand request to the playlist manager,
     * and inside the load intent that buildPlayIntent attaches for the service.
     */
    private final static String PLAYLIST_FILENAME = "Podcast20391_playlist.json";
    /**
     * Second cache file, merged after the shared "audio_cache.dat" is made current; a LOADED
     * broadcast naming either file restarts the sync task.
     */
    private final static String CACHE_FILENAME = "Podcast20391_cache.dat";

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static and shared by every instance; it starts false, and onCreateItemContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadEnabled;

    /**
     * Builds an explicit PLAY intent for AudioService with the row index, player type 2, the
     * playlist id when a playlist is given, the manager's package prefix and the title when
     * non-empty. It also attaches a PendingIntent for the manager's load intent on
     * PLAYLIST_FILENAME, under a code from RequestCodes.next(); with flags 0 the platform returns
     * any existing PendingIntent whose request code and intent match, ignoring extras, without
     * updating those extras.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20391_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20391_PlaylistManager.createLoadIntent(
                context, PLAYLIST_FILENAME);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code;
     * download-and-play passes a code from RequestCodes.next().
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist,
                                           int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Contents of the track-info dialog (id 2): showTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them through recreation under the
     * "TrackInfo..." keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils, and both share paths use it to
     * name the app when no track text is available.
     */
    int podcastId = -1;

    /**
     * Track whose info is fetched behind the progress dialog (id 3). onContextItemSelected sets
     * it; showTrackInfo, dialog cancel and onDestroy clear it; it is saved as "GettingTrackInfo"
     * so a recreated activity still has it when the dialog is prepared again.
     */
    AudioItem pendingTrack;
    /**
     * Info task started by onPrepareDialog for dialog 3; held so dialog cancel and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask currentTask;
    /**
     * Uri compared by hasNewBadHtml to decide whether a live stream's metadata is fetched again;
     * volatile so a write made off the UI thread is visible to that check. Saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private String statusText;
    private Playlist playlist;
    /**
     * Views looked up lazily; playTrackAt and onStop reset titleView, and onStop resets seekBar,
     * so the next use searches the layout again or skips its update.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Set from the binder on connection and cleared in onDestroy; handlers test it for null before
     * building service intents from its action getters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache, null before the connection and after onStop; download and delete fall back to
     * explicit intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Shared by setShuffleMode and setRepeatMode so successive messages reuse one Toast.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * audioServiceBound is true from onServiceConnected until disconnect or onStop; bindRequested
     * covers the gap between bindService and the connection. onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioCacheBound = false;
    /**
     * Set when onStart starts and binds the cache service, cleared in onStop; it keeps onStart
     * from starting and binding a second time before the connection arrives.
     */
    private boolean audioCacheStarted = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification and alarm groups (1, 2, 3) in onContextItemSelected; all
     * start false, and a selection in a gated group is consumed without action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the Share row entry and its handling; shareIconEnabled decides whether
     * onCreateOptionsMenu pins the share item as an icon or removes it.
     */
    private boolean shareEnabled = false;
    private boolean shareIconEnabled = false;
    /**
     * Flipped on every blink tick: a tick shows timeView when it is true and hides it when false,
     * then inverts it, so successive ticks alternate the time display.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The tick does nothing until timeView has been looked up by the progress or position code.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Ringtone request held across permission dialogs and callbacks: group type 1 to 3 and row
     * index, -1 meaning none. Accepting paths consume them, and every decline, cancel or
     * completion resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row to play once both a playlist and the service exist, read from the launching intent's
     * "AutoPlayTrack" extra on a fresh start; whichever of onServiceConnected or setupAdapter runs
     * first with both present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play row 0 once ready; an explicit autoPlayTrack takes precedence. onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Polls the service position into the seek bar and time label. A position of -1 is still
     * passed to setProgress, which the SeekBar clamps to its minimum, while the label shows
     * "0:00". It reposts itself every 1000 ms only while the service reports playing, so the loop
     * ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (timeView == null) {
                    timeView = (TextView) findViewById(R.id.time_current);
                }
                if (timeView != null) {
                    timeView.setText(TimeFormatter.formatTime(position));
                }
            } else {
                seekBar.setProgress(position);
                if (timeView == null) {
                    timeView = (TextView) findViewById(R.id.time_current);
                }
                if (timeView != null) {
                    timeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Update again in one second while playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * On bind, an empty or missing service playlist is replaced by ours, a service holding the
     * same playlist has its instance adopted here so the list reflects its index and state, and a
     * service on a different playlist is left alone. The cache sync then restarts, pending
     * auto-play runs, and the options menu is rebuilt so goto_current_track visibility is
     * recomputed now that audioService exists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                // Check if the service already has our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // We are in sync with the service, update our playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // Update the UI
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only one sync task is kept: the previous one is cancelled with interruption
                // before a fresh one runs against the updated playlist and service.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new AudioCacheTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play runs here only when a playlist already exists; otherwise setupAdapter
                // performs it when the playlist arrives. autoPlayTrack wins over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference and bindRequested
            // stays set, so onStart does not bind again until onStop has reset both flags.
            audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Makes "audio_cache.dat" current and then merges CACHE_FILENAME, the same pair
            // onStart repeats when the cache is already bound. Auto-play is re-enabled only when
            // the service holds this playlist, the adapter receives the cache so rows can show
            // download state, and the sync task restarts now that a cache exists.
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge(CACHE_FILENAME);
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCache);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new AudioCacheTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so rows stop querying it; audioCache itself
            // keeps its reference until onStop clears it.
            audioCacheBound = false;
            loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable; decides between
     * manager loading and local building, and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefresh keeps the refresh item in the options menu; refreshInProgress records an
     * animation requested while refreshMenuItem was still missing.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefresh;
    /**
     * True while the info dialog is open; saved so the dialog is refilled after recreation and so
     * onCreate accepts a saved playlist of any age.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    private AudioCacheApi loadTask;
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item id is the row position and the group id the action; -1 and unknown groups go to the
     * superclass. Track info is handled before the switch by storing pendingTrack and showing
     * dialog 3, whose preparation starts the fetch. Every other known group returns true even when
     * its feature flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_METADATA) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Ringtone groups: with write-settings access the flow goes straight to the
            // storage-permission check; without it the user is first sent to the system screen,
            // and onActivityResult resumes from the stored pending values.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, position);
                    }
                }
                break;
            // Share builds its text from buildNowPlayingText and falls back to the app name only
            // when that text is empty; a missing playlist or item shows an error toast and sends
            // nothing.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    String text;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                // Share the app name instead
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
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
                break;
            // Offered only for downloadable, non-live items. The PendingIntent plays this row of
            // this playlist and is handed to the cache as its auto-play intent: directly through
            // startDownload with a bound cache, otherwise inside a DOWNLOAD intent with AUTOPLAY
            // true. A null PendingIntent shows the audio-service error toast.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        PendingIntent pendingIntent = pendingPlayIntent(this, playlist, position, track.title, RequestCodes.next());
                        if (pendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast20391");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same item checks as download-and-play, but without auto-play: a direct download call
            // on the bound cache, or a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(track.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs a bound cache; unlike download and delete there is no intent fallback, so
            // nothing happens without one.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCache.cancelDownload(track.uri);
                    }
                }
                break;
            // Both entries start the row through playTrackAt, which also resumes from the cached
            // progress.
            case CONTEXT_MENU_STREAM_ONLY:
            case CONTEXT_MENU_PLAY_CURRENT_TRACK:
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20391");
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current item; otherwise the selection is consumed silently.
            case CONTEXT_MENU_PAUSE_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    // See if this track is being played. If so, send an Intent to pause.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrent(position) == true) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_STOP_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    // See if this track is being played. If so, send an Intent to stop.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrent(position) == true) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current row the service seeks to 0 and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed, which playTrackAt later sends as
            // SEEK_TO. For example, a row saved at 120000 is set to 0, so its next play starts
            // from the beginning. The list redraws only when one of these resets ran.
            case CONTEXT_MENU_REWIND_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrent(position) == true) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Reset the position so the file plays from the beginning
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            // Reset the cache position so it also plays from the beginning
                            audioCache.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else if (audioCache != null) {
                        // Reset the cache position so it plays from the beginning
                        audioCache.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy either directly on the bound cache or through a DELETE
            // intent to the cache service.
            case CONTEXT_MENU_DELETE_OFFLINE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCache != null) {
                            audioCache.deleteFile(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            startService(intent);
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
     * A null playlist or invalid index yields an empty menu. Track info comes first and Share last
     * when enabled. With a bound cache, a remote downloadable item not yet downloaded gets
     * download, cancel, stream and transport entries from its cache status; any other item gets
     * play, pause, stop, rewind and delete entries from the playlist's playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(CONTEXT_MENU_METADATA, position, 0, R.string.audio_context_menu_track_info);

            // Without a bound cache only the info and Share entries are offered.
            if (audioCache != null) {
                // isCurrent is true only when audioService is non-null and holds this playlist, so
                // the service calls guarded by isCurrent below always have a service.
                boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isPlayingThisPlaylist && playlist.isCurrent(position);

                if (track != null && track.isDownloadable() == true
                        && track.isLocalFile() == false
                        && audioCache.isDownloaded(track.uri) == false) {
                    if (downloadEnabled) {
                        // Download is offered unless the cache is queued, downloading, downloaded
                        // or playing the item. A STREAMING item passes this test but loses
                        // download-and-play, leaving plain download; an item in NONE gets both
                        // entries.
                        boolean canDownload = false;
                        String resource = track.uri;
                        if (audioCache != null) {
                            CacheItem.CacheStatus transactionStatus = audioCache.getState(resource);
                            canDownload = transactionStatus != CacheItem.CacheStatus.QUEUED
                                    && transactionStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && transactionStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && transactionStatus != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCache.getState(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                    position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD_ONLY,
                                position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    {
                        String resource = track.uri;
                        if (audioCache != null) {
                            CacheItem.CacheStatus transactionStatus = audioCache.getState(resource);
                            isDownloading = (transactionStatus == CacheItem.CacheStatus.DOWNLOADING);
                        }
                    }
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                            position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is blocked by STREAMING, DOWNLOADING, DOWNLOADED and PLAYING but
                    // not by QUEUED, so a queued item offers stream while its download entries are
                    // withheld.
                    boolean canStream = false;
                    {
                        String resource = track.uri;
                        if (audioCache != null) {
                            CacheItem.CacheStatus transactionStatus = audioCache.getState(resource);
                            canStream = transactionStatus != CacheItem.CacheStatus.STREAMING
                                    && transactionStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && transactionStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && transactionStatus != CacheItem.CacheStatus.PLAYING;
                        }
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM_ONLY,
                            position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs active play; stop needs play or pause and brings rewind when the
                    // service position is past 0. A row that is not current gets rewind only when
                    // the cache holds saved progress above 0.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE_CURRENT_TRACK,
                            position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP_CURRENT_TRACK,
                            position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND_CURRENT_TRACK,
                                position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(track.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND_CURRENT_TRACK,
                            position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Allow the user to play/pause/stop/rewind the current or downloaded item.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY_CURRENT_TRACK,
                            position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE_CURRENT_TRACK,
                                position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP_CURRENT_TRACK,
                                position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND_CURRENT_TRACK,
                                position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(track.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND_CURRENT_TRACK,
                            position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as downloaded.
                    if (track != null && audioCache.isDownloaded(track.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_OFFLINE_DOWNLOAD,
                            position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20391_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Superclass configuration for this screen: no custom window color, not a detail screen,
     * toolbar enabled.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared parentChecker with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        // A primaryColor of -1 is treated as no swatch and keeps the previous toolbarColor.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, access is read again with canWriteSettings and
        // resultCode is not consulted. When granted and both pending values are set, the flow
        // continues to the storage-permission check; when refused, the pending request is dropped.
        // The superclass sees every result.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        // Play, pause and stop do nothing until the service is bound; each service action is sent
        // as an explicit intent to audioService's class.
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and asks for its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20391");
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
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback. Next below follows the same rule.
                if (isPlayingThisPlaylist()) {
                    // Let the service go back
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
                if (isPlayingThisPlaylist()) {
                    // Let the service advance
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
                Playlist.ShuffleMode shuffleMode;
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, text);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or mode counts
                // as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Turn on repeat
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

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored. CLEAR_TOP closes any activities stacked above an
        // existing episode screen in the task. The launch is passed to AdLoader.showInterstitial
        // inside an IntentLauncher rather than started directly.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast20391_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Hand the playlist to the episode screen
        Podcast20391_PlaylistManager.setCurrentPlaylist(playlist);

        IntentLauncher launcher = new IntentLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The RecyclerView and layout manager are set up before any setupAdapter call, and saved
        // state is restored before the playlist path is chosen, because refreshList and
        // showingTrackInfo select the refresh age.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20391_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean refreshList = false;
        // A restored pendingTrack marks refreshList, which together with showingTrackInfo makes
        // the saved playlist acceptable at any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                refreshList = true;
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
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start; after recreation the saved state is used
        // instead, so the launch track is not played again.
        if (intent != null && savedInstanceState == null) {
            // Play this track when we have a playlist
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the manager and
        // arrives later by broadcast, while a non-expandable one is built from the resource arrays
        // here and shown at once.
        if (!Podcast20391_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist is being loaded or expanded. Expand using local
            // info if a playlist definition is present
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast20391_track_types,
                R.array.Podcast20391_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is sent instead when a
                // dialog was pending or showing at save time.
                if (!(refreshList || showingTrackInfo)) {
                    // Reload the playlist if it is older than a day
                    refreshPlaylist(24l * 60l * 60l * 1000l);
                } else {
                    // We are restoring the activity, accept any saved playlist
                    refreshPlaylist(0);
                }
            } else {
                // Build a local playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Local playlist: shuffle mode comes from getPlayMode, repeat starts OFF and rows
                // open Podcast20391_Episode; loadPlaylistFromResources builds with the same path
                // and settings.
                builder.path = "Podcast20391/podcast_playlist_20";
                builder = builder.addTracks(this,
                    R.array.Podcast20391_track_files,
                    R.array.Podcast20391_track_titles,
                    R.array.Podcast20391_track_descriptions,
                    R.array.Podcast20391_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast20391_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // restored activity keeps its saved flags. refreshMenuItem is still null in a new
            // instance, so startRefreshAnimation only sets refreshInProgress and
            // onCreateOptionsMenu later expands the item.
            if (savedInstanceState == null) {
                // The playlist manager is busy, so assume we are expandable
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20391_track_types,
                    R.array.Podcast20391_track_files);
                needRefresh = playlistExpandable;
            }
            // If the playlist is being expanded, start the refresh animation again
            if (Podcast20391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current rotation; a null display leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info: its view is kept in infoDialogView for onPrepareDialog, and
        // both OK and cancel clear showingTrackInfo. Dialog 3 is the indeterminate fetch progress:
        // cancelling it cancels currentTask, clears pendingTrack and removes the dialog so the
        // next showDialog(3) builds it afresh; with no running task, cancel only dismisses it.
        Dialog dialog = null;
        switch (id) {
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoDialogView)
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrack = null;
                                removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either pinned as an icon or removed. The refresh item survives only
        // while needRefresh; keeping it in refreshMenuItem lets a refresh requested before the
        // menu existed start its animation now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // Rebind the menu item and start the animation over again
                startRefreshAnimation();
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
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch and drops the service reference; unbinding and receiver removal
        // are handled in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that build an intent break out of the switch and are launched at the end, which
        // marks them handled; unhandled items go to the superclass.
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index; the break inside skips the toast that every other case reaches.
                if (playlist != null && audioService != null) {
                    boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isService && index != -1) {
                        intent = new Intent(this, Podcast20391_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // Hand the playlist to the episode screen
                        Podcast20391_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll row, then re-expands from the resource arrays and starts the
                // refresh animation; the result arrives as PLAYLIST_EXPANDED.
                saveListState();
                loadPlaylistFromResources();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20391");
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Shuffle and repeat choices count as handled only with a playlist; otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    // Shuffle mode, like repeat mode, applies only when a playlist exists.
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // Share text prefers an active service: its now-playing text, unless empty or
                // equal to the no_track string, plus the current item's uri. Without an active
                // service it uses the playlist's current item, and when all of this is empty it
                // names the app.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Share the app name instead
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Persists scroll row and playback state each time the activity leaves the foreground, and
        // marks no instance as retained until onRetainCustomNonConfigurationInstance runs.
        super.onPause();

        // Save the list state
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Refills the info dialog each time it is shown. Each section's heading, divider and text
        // become visible together when its value is non-empty and GONE otherwise; the title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeader = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View descriptionHeader = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is posted to the scroll view rather than applied
                            // now, so it is applied after the view has processed the newly set
                            // description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for pendingTrack. With no track, dialog removal is posted to the
            // handler so it happens after onPrepareDialog returns.
            final AudioItem track = pendingTrack;
            if (track == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                     });
                }
                return;
            }
            // Live streams are queried only when their uri differs from lastBadHtml; a match shows
            // the dialog at once with StreamInfo.empty(), which showTrackInfo treats as no
            // metadata.
            if (track.type.isLiveStream()) {
                if (hasNewBadHtml(track.uri)) {
                    // A stream: ask the server for its metadata
                    pendingTrack = track;
                    Downloader.DownloadListener callback = new Podcast20391DownloadListener(this, track);
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    currentTask = streamTask;
                    // The callback stores the stream's address in lastBadHtml when the server
                    // sends no status page.
                    streamTask.execute(new String[]{track.uri});
                } else {
                    showTrackInfo(track, StreamInfo.empty());
                }
            } else {
                pendingTrack = track;

                TrackInfoCallback callback = new Podcast20391TrackInfoCallback(this, track);
                // Assets are opened through the AssetManager with a non-empty playlist folder
                // prefixed, so folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". If opening
                // throws, the task and pending track are dropped and the dialog removal is posted.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;
                    try {
                        String uri = track.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && ! "".equals(assetFolder)) {
                            uri = assetFolder + "/" + uri;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post (new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is fetched by RemoteInfoTask from its uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track under the same test as its handler: the service holds this
        // playlist and it has a current index.
        MenuItem locateTrack = menu.findItem(R.id.goto_current_track);
        if (locateTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isService && index != -1) {
                    visible = true;
                }
            }
            locateTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone groups 1 to 3 used by
        // checkStoragePermissionThenSetRingtone, each mapped to its RingtoneManager type. The
        // pending values are reset after every result, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: an EXPANDED status re-expands from resources and a SAVED
        // status reloads with the one-day limit; other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Podcast20391_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than a day
                refreshPlaylist(24l * 60l * 60l * 1000l);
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
        // retainingInstance stays true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate. The dialog's scroll offset is stored only while the
        // info dialog is showing; otherwise none is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode, then binds the audio service with a START intent carrying
        // player type 2. The cache service is both started and bound, so it keeps running after
        // onStop unbinds; when it is already bound, its files are merged again instead.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the background audio service, if not already bound.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge(CACHE_FILENAME);
        }

        // Each receiver is registered once through LocalBroadcastManager, so only broadcasts sent
        // inside this process reach it; onStop nulls the fields so the next onStart registers
        // fresh ones.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Tears down in order: saves an expandable playlist when the manager is neither saving nor
        // expanding, stops the sync task, unbinds the audio service, detaches the cache from the
        // adapter, saves the cache while audioCache is still set, unbinds and forgets the cache,
        // unregisters receivers and drops cached views. The cache service started in onStart is
        // not stopped here.
        super.onStop();

        // Save the playlist when the playlist manager isn't saving or expanding it.
        if (playlistExpandable && Podcast20391_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Stop cache task, if needed
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service, if needed
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Detach the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // Runs before audioCache is nulled below, since it receives that reference.
        AudioCacheService.saveCacheIfChanged(this, audioCache);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        // Unregister event handlers
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free UI items
        titleView = null;
        // While seekBar is null, progressUpdater and the position broadcast return early without
        // touching the seek bar.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the mode on the playlist only. A null or empty text skips the toast, and the single
     * Toast is reused so quick toggles replace its text instead of queueing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and playlist and saves its enum name under "REPEAT_MODE"
     * with a synchronous commit in the "SoundBoardActivity" preferences file; the toast is reused
     * as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Playlists installed by PlaylistManagerReceiver start with this mode, OFF, whatever
     * setRepeatMode saved.
     */
    private static Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Brings the service's current track into the new playlist and hands it to the service
    private void applyPlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives newPlaylist. When the service playlist equals
        // this.playlist, only the playback state is copied before handing over. Otherwise, if it
        // is not the same playlist as newPlaylist, nothing is handed over; if it is, its index is
        // kept when it still names the service's current item, else that item is found in
        // newPlaylist by item then by uri, so an item at index 3 before a refresh and 5 after
        // becomes 5. An invalid index leaves newPlaylist's index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION (-1) as 0, plus the playlist's
     * playback state and current index in this activity's own preferences; nothing is written
     * without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisible = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * True when the bound service holds this playlist, as decided by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than the given age; callers pass
     * 86,400,000 ms (one day) or 0. This screen handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void refreshPlaylist(long oldestMillisecs) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.LOAD", null, this, Podcast20391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // Publishes the playlist through the static setCurrentPlaylist before starting the SAVE
        // request for PLAYLIST_FILENAME.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.SAVE", null, this, Podcast20391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast20391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setupAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist and cache, then restores
        // the scroll row. Pending auto-play runs only when the service is stopped, or paused on
        // another playlist, so active playback is never interrupted; either way both requests are
        // cleared once a playlist and service exist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast20391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheService(audioCache);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrackAt(int index) {
        // Sets the current index first, then takes the item from the adapter, so without an
        // adapter or item the index moves but nothing plays. The play intent carries SEEK_TO when
        // the cache holds progress of 0 or more, for example 90000 to resume there; titleView is
        // reset for a fresh lookup, and the same intent binds the service when it is not yet
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
                if (audioCache != null) {
                    int seekTo = audioCache.getProgress(track.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                titleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setStatusText(String text) {
        // Keeps the text in statusText so onSaveInstanceState can carry it, and finds track_title
        // lazily.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void loadPlaylistFromResources() {
        // Publishes a playlist built without addTracks but with this screen's path and settings,
        // then asks the manager to fill it from the four resource arrays and save it;
        // PLAYLIST_EXPANDED delivers the result and stops the animation started here.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20391_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Podcast20391/podcast_playlist_20";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast20391_Episode";
        Playlist playlist = playlistBuilder.build();
        Podcast20391_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20391_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20391_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20391_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20391_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, refreshInProgress stays true so onCreateOptionsMenu starts the
        // animation; with one, the action view expands and the flag clears.
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when present and clears the pending flag in every case.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) write-settings access needs no runtime grant, so true is returned.
        boolean writeSettingsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsEnabled = Settings.System.canWrite(this);
        }
        return writeSettingsEnabled;
    }

    /**
     * True only when the cached file exists on storage, checked against the given cache.
     */
    private static boolean isCachedFilePresent(AudioCacheService cache, String path) {
        // A null or empty path gives false before getFilePath is consulted.
        return cache != null && path != null && path.length() > 0
                && new File(cache.getFilePath(path)).exists();
    }

    private boolean hasNewBadHtml(String uri) {
        // True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
        // non-null uri counts as new, and a null uri never does.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsThenSetRingtone(int type, int index) {
        // Stores the request, then explains why write-settings access is needed. OK opens the
        // system screen for this package with WRITE_SETTINGS_REQUEST_CODE; Cancel, any other
        // button or dismissal drops the pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    private void checkStoragePermissionThenSetRingtone(int type, int index) {
        // Stores the request. Without storage permission it shows a rationale dialog or requests
        // directly, using the group type 1 to 3 as request code so onRequestPermissionsResult can
        // pick the ringtone type; with permission it assigns at once and clears the pending
        // values.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // If the rationale dialog is declined or canceled, reset pending values.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20391.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu types 1 and 2 pass through unchanged, but menu type 3 becomes ringtone type
                // 4. For example, choosing the alarm entry (group 3) calls
                // setRingtoneOrAlarm(index, RingtoneManager.TYPE_ALARM).
                case 1:
                    setRingtoneOrAlarm(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrAlarm(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrAlarm(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, told apart by its which argument.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private void setRingtoneOrAlarm(int index, int type) {
        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and for the phone ringtone a device with telephony. Only then does SetRingtoneService
        // receive the item, playlist folder and type; each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Don't attempt to set the phone ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Let the service set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so the ringtone attempt goes
        // ahead.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    private String buildNowPlayingText(AudioItem track) {
        // Produces title (artist, description, date) uri inside the listening_to string, skipping
        // absent parts. For example title "Ep 1" with artist "Host" and a date gives "Ep 1 (Host,
        // <date>) <uri>", and with only a date "Ep 1 (<date>) <uri>". Without a title only the uri
        // is used, and with neither an empty string is inserted.
        String nowPlaying = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String title = track.title;
                String link = track.artist;
                String description = track.description;
                String dateTime = track.date;
                boolean hasLink = link != null && link.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                boolean hasDatePublished = dateTime != null && dateTime.length() > 0;
                if (hasLink || hasDescription || hasDatePublished) {
                    title += " (";
                    if (hasLink) {
                        title += link;
                        if (hasDescription) {
                            title += ", " + description;
                            if (hasDatePublished) {
                                Date date = DateParser.parse(dateTime);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDatePublished) {
                            Date date = DateParser.parse(dateTime);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDescription) {
                        title += description;
                        if (hasDatePublished) {
                            Date date = DateParser.parse(dateTime);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDatePublished) {
                        Date date = DateParser.parse(dateTime);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
                nowPlaying = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                nowPlaying = track.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventPrefix() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    void showTrackInfo(final AudioItem track, final StreamInfo result) {
        // Clears the fetch state on the calling thread, then builds the dialog contents on the UI
        // thread, where the handler was created with the activity. A null or empty result shows
        // only title and description; otherwise the song title follows two line separators and the
        // status text gives online state (non-zero status), listeners, peak, maximum and bitrate.
        // Artist, album and year are emptied so their sections hide.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String text, eol = System.getProperty("line.separator");
                    // The empty result is compared by reference to StreamInfo.empty(), so only
                    // the track title and description are shown.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = track.title;
                        text = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        text = (result.status != 0 ? getString(R.string.metadata_status_online)
                             : getString(R.string.metadata_status_offline)) + eol;
                        text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
                        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
                        text += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
                        text += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(track.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs playlists delivered by the manager. playThis is computed against the old
         * playlist: true when the service has none or holds the same one, which also requires the
         * service to exist. Repeat is reset to OFF, and getPlayMode runs before the assignment, so
         * shuffle carries over from the old playlist.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playThis = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    playThis = playlist == null || playlist.isSamePlaylist(Podcast20391.this.playlist);
                }
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlist = Podcast20391_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast20391.this.playlist = playlist;
                    // Apply the current repeat and shuffle modes
                    Podcast20391.this.playlist.repeatMode = repeatMode;
                    Podcast20391.this.playlist.shuffleMode = shuffleMode;
                    // Sync the new playlist with the service
                    applyPlaylist(Podcast20391.this.playlist);
                    // Update the UI
                    setupAdapter();
                    // Save the new playlist
                    savePlaylist();
                    if (playThis) {
                        // Tell the service about the new list
                        audioService.setPlaylist(Podcast20391.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays instead.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED without a savePlaylist call, as the expand request
                // already carried SAVE_AFTER_EXPANDING; the refresh animation stops even when no
                // playlist was published.
                boolean playThis = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    playThis = playlist == null || playlist.isSamePlaylist(Podcast20391.this.playlist);
                }
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlist = Podcast20391_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast20391.this.playlist = playlist;
                    // Apply the current repeat and shuffle modes
                    Podcast20391.this.playlist.repeatMode = repeatMode;
                    Podcast20391.this.playlist.shuffleMode = shuffleMode;
                    // Sync the new playlist with the service
                    applyPlaylist(Podcast20391.this.playlist);
                    // Update the UI
                    setupAdapter();
                    if (playThis) {
                        // Tell the service about the new list
                        audioService.setPlaylist(Podcast20391.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast20391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // stops the animation.
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the list in step with the cache: status changes redraw every row, a deletion
         * toasts only for uris in this playlist, a reload of either cache file restarts the sync
         * task and redraws, and errors with text are toasted.
         */
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A cache entry changed status. Trigger a redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String resource = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (resource != null && resource.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(resource);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String resource = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (resource != null && resource.length() > 0) {
                    if (playlist != null && playlist.indexOf(resource) != -1) {
                        // Only tell the user about files from this playlist
                        Toast.makeText(Podcast20391.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals(CACHE_FILENAME)) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new AudioCacheTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast20391.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast, errors included, is ignored unless the service holds this playlist.
         * State changes redraw the list, position changes drive the seek bar and time label while
         * a seek bar exists, and errors replace the status text.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeView == null) {
                        timeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    final class AudioCacheTask extends AsyncTask {

        public AudioCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object... param) {
            boolean anyUpdates = false;
            Playlist playlist = Podcast20391.this.playlist;
            AudioCacheService cache = Podcast20391.this.audioCache;
            AudioService audioService = Podcast20391.this.audioService;
            if (playlist != null && cache != null) {
                boolean isStorageReadable = StorageUtils.isExternalStorageAvailable();
                boolean isStorageWritable = StorageUtils.isDownloadAllowed();
                AudioItem current = null;
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the service's, the placeholder AudioItem.empty() is
                    // used as the current item.
                    current = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int items = playlist.size();
                    for (int i = 0; i < items; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String resource = track.uri;
                        boolean isCurrentService = track.isSameAs(current);
                        // Only items known to the cache
                        if (cache.isInCache(resource)) {
                            // A record flagged downloaded whose file is gone loses its keep-file
                            // flag; a record with DOWNLOADED status but no flag regains it when
                            // the file exists or drops to NONE when not. Unreadable storage counts
                            // as a missing file.
                            CacheItem item = cache.getCacheItem(resource);
                            // Do we think we have a local copy?
                            if (item.downloaded) {
                                // Does the file still exist?
                                boolean exists = isStorageReadable && isCachedFilePresent(cache, item.fileName);
                                if (!exists) {
                                    // No. Update the cache and tell the UI we made a change
                                    cache.setKeepFile(resource, false);
                                    anyUpdates = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // No local copy is recorded but the status says downloaded
                                boolean exists = isStorageReadable && isCachedFilePresent(cache, item.fileName);
                                if (exists) {
                                    // Restore the local resource to the cache
                                    cache.setKeepFile(resource, true);
                                } else {
                                    // The file is missing. Update the cache
                                    cache.setState(resource, CacheItem.CacheStatus.NONE);
                                }
                                anyUpdates = true;
                            }
                            // With writable storage, queued downloadable non-live items resume
                            // downloading; a PLAYING or STREAMING record on any item that is not
                            // the service's current item of this playlist is set to STOPPED.
                            CacheItem.CacheStatus status = item.status;
                            if (isStorageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                // Resume queued downloads
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    cache.download(track.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!(isPlayingThisPlaylist && isCurrentService)) {
                                    // Locked in the playing state when we are not playing this item. Fix that.
                                    cache.setState(resource, CacheItem.CacheStatus.STOPPED);
                                    anyUpdates = true;
                                }
                            }
                        }
                        // The service's current item then takes its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                        if (isPlayingThisPlaylist && isCurrentService) {
                            // Lock in the correct status
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cache.setState(resource, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cache.setState(resource, CacheItem.CacheStatus.PLAYING);
                                }
                                anyUpdates = true;
                            } else if (audioService.isPaused()) {
                                cache.setState(resource, CacheItem.CacheStatus.PAUSED);
                                anyUpdates = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; queued downloads and
                    // playing states are left untouched.
                    int items = playlist.size();
                    for (int i = 0; i < items; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String resource = track.uri;
                        // Only items known to the cache
                        if (cache.isInCache(resource)) {
                            CacheItem item = cache.getCacheItem(resource);
                            // Do we think we have a local copy?
                            if (item.downloaded) {
                                // Does the file still exist?
                                boolean exists = isStorageReadable && isCachedFilePresent(cache, item.fileName);
                                if (!exists) {
                                    // No. Update the cache and tell the UI we made a change
                                    cache.setKeepFile(resource, false);
                                    anyUpdates = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // No local copy is recorded but the status says downloaded
                                boolean exists = isStorageReadable && isCachedFilePresent(cache, item.fileName);
                                if (exists) {
                                    // Restore the local resource to the cache
                                    cache.setKeepFile(resource, true);
                                } else {
                                    // The file is missing. Update the cache
                                    cache.setState(resource, CacheItem.CacheStatus.NONE);
                                }
                                anyUpdates = true;
                            }
                        }
                    }
                }
            } else if (Podcast20391.this.playlist != null) {
                cache = Podcast20391.this.audioCache;
            }
            return anyUpdates;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean boxed from anyUpdates; a cancelled task gets onCancelled
            // instead of this call.
            boolean anyUpdates = (Boolean) result;
            if (!isCancelled() && anyUpdates && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
