/*
 * Shows one podcast's episode list and drives playback, downloads and ringtone export through
 * AudioService, AudioCacheService, SetRingtoneService and Podcast19552_PlaylistManager. onCreate
 * either builds the playlist from resource arrays or asks the manager service to load or expand
 * it. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace the playlist, attach it to
 * the player and refresh the list. onStart binds both services and registers four local receivers,
 * and onStop saves state and undoes each of those steps. The connection callbacks reconcile this
 * activity's playlist with the player's, consume pending auto-play requests and rerun
 * CacheSyncTask; the playlist and both service fields may be null at any moment.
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
 * Acts as the click listener for the transport and mode buttons. Because refreshList passes this
 * activity as the first three PlaylistAdapter arguments, it also serves as the adapter's row-click
 * and context-menu listener. Items picked from those row menus come back through
 * onContextItemSelected, keyed by group id and row index.
 */
public class Podcast19552 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one value is shared by every instance of this activity. In
     * onCreateItemContextMenu it gates both download entries (groups 11 and 12), while the
     * cancel-download and stream entries do not depend on it.
     */
    private static boolean downloadEnabled;
    /**
     * Static checker consulted by isParentReachable, which passes it this activity and the
     * argument "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppUtils.getAppName by both share paths when no track text is available.
     */
    int podcastId = -1;
    private AudioService audioService;
    /**
     * Binding callback for the player. On connect it stores the service, reconciles playlists,
     * restarts CacheSyncTask and plays any requested track. That work needs this.playlist, so a
     * connection that arrives before the playlist exists only records the service and refreshes
     * the menu; the playlist broadcasts attach the list later.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only carries a reference to the service; the result is checked for null
            // before any playlist work below.
            AudioService service = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast19552.this.audioService = service;
            Podcast19552.this.audioServiceBound = true;
            if (Podcast19552.this.playlist != null) {
                if (Podcast19552.this.audioService != null) {
                    Playlist servicePlaylist = Podcast19552.this.audioService.getPlaylist();
                    // A non-empty player playlist that matches ours wins: the activity switches to
                    // the player's instance, so the current index and playback state shown in the
                    // list are the live ones. When the player holds a different non-empty list, it
                    // is left alone here, though a pending auto-play below still replaces it
                    // through playTrackAt.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast19552.this.playlist.isEqualTo(servicePlaylist)) {
                            Podcast19552.this.playlist = servicePlaylist;
                            Podcast19552.this.audioService.playerType = 2;
                            Podcast19552.this.audioService.setAutoPlay(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) Podcast19552.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The player had nothing queued, so it receives this activity's list with
                        // auto-play enabled.
                        Podcast19552.this.audioService.setPlaylist(Podcast19552.this.playlist);
                        Podcast19552.this.audioService.playerType = 2;
                        Podcast19552.this.audioService.setAutoPlay(true);
                    }
                    // The previous sync task is cancelled first. Its loop checks isCancelled
                    // between items, so it stops at the next item rather than finishing the whole
                    // list.
                    if (Podcast19552.this.cacheSyncTask != null) {
                        Podcast19552.this.cacheSyncTask.cancel(true);
                    }
                    Podcast19552.this.cacheSyncTask = new Podcast19552.CacheSyncTask();
                    if (Podcast19552.this.cacheSyncTask != null) {
                        Podcast19552.this.cacheSyncTask.execute(new Void[0]);
                    }
                    // A track index from the launching intent's AutoPlayTrack extra takes priority
                    // over the generic pending flag, which plays the first row. Either request is
                    // cleared once used, so a later reconnect does not start playback again.
                    // Playback starts here without the stopped-or-paused test that refreshList
                    // applies.
                    if (Podcast19552.this.autoPlayTrack >= 0) {
                        Podcast19552.this.playTrackAt(Podcast19552.this.autoPlayTrack);
                        Podcast19552.this.autoPlayTrack = -1;
                        Podcast19552.this.autoPlayPending = false;
                    } else if (Podcast19552.this.autoPlayPending) {
                        Podcast19552.this.playTrackAt(0);
                        Podcast19552.this.autoPlayPending = false;
                    }
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate goto_current_track, which
            // depends on a bound player.
            Podcast19552.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set, so later null checks
            // still pass until onDestroy clears it.
            Podcast19552.this.audioServiceBound = false;
        }
    };
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Binding callback for the cache service. It loads the shared and podcast-specific cache
     * indexes and gives the adapter access to per-row cache state. It then starts a CacheSyncTask,
     * which does nothing until both this service and the playlist are present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast19552.this.audioCacheService = service;
            Podcast19552.this.cacheServiceBound = true;
            // The shared cache file is selected as current first, and the podcast's own file is
            // merged in after it. onStart repeats exactly these two calls when the service is
            // already bound.
            Podcast19552.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast19552.this.audioCacheService.loadAndMerge("Podcast19552_cache.dat");
            // When the player is already on this playlist, auto-play is re-enabled on it,
            // mirroring what the audio connection does for a matching list.
            if (Podcast19552.this.audioService != null && Podcast19552.this.playlist != null && Podcast19552.this.playlist.isEqualTo(Podcast19552.this.audioService.getPlaylist())) {
                Podcast19552.this.audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast19552.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast19552.this.audioCacheService);
            }
            if (Podcast19552.this.cacheSyncTask != null) {
                Podcast19552.this.cacheSyncTask.cancel(true);
            }
            Podcast19552.this.cacheSyncTask = new Podcast19552.CacheSyncTask();
            if (Podcast19552.this.cacheSyncTask != null) {
                Podcast19552.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast19552.this.cacheServiceBound = false;
            // Disconnection clears refreshTask and detaches the cache service from the adapter, so
            // rows stop reading cache state. audioCacheService itself is not cleared here.
            Podcast19552.this.refreshTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast19552.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };
    private boolean cacheServiceBound;
    /**
     * Set when bindService is called and cleared in onStop. Together with cacheServiceBound, it
     * stops onStart from binding a second time while a connection is still pending.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All four receivers register with this process-local broadcast manager, so they only hear
     * broadcasts sent through LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest cache reconciliation task. Both connection callbacks and the LOADED cache
     * broadcast replace it after cancelling the old one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState. It is null until that dialog has first been built.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by track-info dialog 2. showTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState stores them so the dialog can be
     * rebuilt after recreation. A null or empty value hides the matching section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose details are being fetched for dialog 3; onPrepareDialog(3) starts the fetch
     * for it. It is saved as GettingTrackInfo, so a recreated activity treats track info as still
     * in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch. It is cancelled when progress dialog 3 is cancelled or when the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml to decide whether stream details are fetched;
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand, instead of one built directly from resources. It gates the refresh action, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshVisible is true. refreshSpinning records a
     * spinner request made while the item does not exist yet, and onCreateOptionsMenu replays it;
     * both flags survive recreation through the saved bundle.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshVisible;
    /**
     * True while track-info dialog 2 should be on screen. Its OK button and its cancel both clear
     * it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi refreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Ringtone request carried across the permission flow: the type code 1, 2 or 3 (ringtone,
     * notification, alarm) and the row index. A value of -1 in either field means no request. The
     * dialogs, activity results and permission results clear both once the flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused by setShuffleMode and setRepeatMode, which change its
     * text and show it again.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private boolean audioBindRequested = false;
    /**
     * Per-action switches read by onContextItemSelected: groups 1 to 3 act only when their flag is
     * set, and both group 4 and the share entry in the row menu need shareAllowed.
     * shareMenuVisible separately keeps or removes the share item in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler is tied to the thread that builds the activity. Runnables posted to
     * it from task callbacks therefore run on the UI thread, where dialogs and views may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate; it stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Row index to play once the list and the player are both ready; it is read from the launching
     * intent only on a fresh start, and -1 means no request. refreshList or the audio connection
     * callback consumes it, whichever first finds both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick alternates the time label between two visibilities; blinkVisible holds the
     * phase for the next tick.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Podcast19552.this.currentTimeView != null) {
                Podcast19552.this.currentTimeView.setVisibility(Podcast19552.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast19552.this.blinkVisible = !Podcast19552.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the player's position to the seek bar and the elapsed-time label. While the player is
     * playing, it reposts itself on the seek bar one second later, so the loop ends by itself once
     * playback stops and must be posted again to restart. A position of -1 means the player has
     * none, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            TextView textView;
            if (Podcast19552.this.audioService != null) {
                if (Podcast19552.this.seekBar != null) {
                    int position = Podcast19552.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast19552.this.seekBar.setProgress(position);
                        // The time label is found lazily on first use; if the layout has no such
                        // view, the text update is skipped.
                        if (Podcast19552.this.currentTimeView == null) {
                            Podcast19552.this.currentTimeView = (TextView) Podcast19552.this.findViewById(R.id.time_current);
                        }
                        if (Podcast19552.this.currentTimeView != null) {
                            Podcast19552.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        Podcast19552.this.seekBar.setProgress(position);
                        if (Podcast19552.this.currentTimeView == null) {
                            Podcast19552.this.currentTimeView = (TextView) Podcast19552.this.findViewById(R.id.time_current);
                            textView = Podcast19552.this.currentTimeView;
                        } else {
                            textView = Podcast19552.this.currentTimeView;
                        }
                        if (textView != null) {
                            Podcast19552.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast19552.this.audioService.isPlaying()) {
                        Podcast19552.this.seekBar.postDelayed(Podcast19552.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for AudioService in a service PendingIntent with no flags.
     * PendingIntents that differ only in extras count as the same, so callers pass a fresh
     * RequestCodes value to keep each target separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY action for AudioService with the track index, playlist id, manager prefix
     * and an optional title; a null playlist leaves out the id, and a null or empty title is
     * omitted. It also nests a second PendingIntent, with its own request code, that starts the
     * playlist manager's load of Podcast19552_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast19552_PlaylistManager.getPrefix());
        if (!(title == null || title.isEmpty())) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent loadIntent = Podcast19552_PlaylistManager.loadIntent(context, "Podcast19552_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the text shared for one episode and returns it wrapped in the listening_to string.
     * With a title, the text is the title, then whichever of artist, album and abbreviated date
     * are present, comma-separated in parentheses, then a space and the URI. Example: title "Ep
     * 4", artist "Ann", no album and a date give "Ep 4 (Ann, <date>) <uri>". Without a title the
     * bare URI is used, and with neither an empty argument is formatted.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null && (text = audioItem.title) != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasDate) {
                        // Each date branch parses the raw date with DateParser and formats it with
                        // the date shown and every field abbreviated.
                        text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasDate) {
                        text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    text = text + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                text = text + ")";
            }
            // The title is non-empty on this path, so a single space always separates the
            // description from the URI.
            if (text.length() > 0) {
                text = text + " ";
            }
            text = text + audioItem.uri;
        } else if (audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0) {
            text = "";
        } else {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone flow. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when that is already granted, sets the sound at once and clears
     * the request. The permission request code is the type itself, so onRequestPermissionsResult
     * can tell the three sound kinds apart.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the permission is requested
            // only after the user confirms the explanation dialog. On refusal, the dialog's
            // listeners clear the pending request, not this method.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK requests the permission and keeps the pending fields for
                        // onRequestPermissionsResult. Cancel and any other button clear them,
                        // because no permission result will arrive.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast19552.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast19552.this.pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                Podcast19552.this.pendingPermissionType = -1;
                                Podcast19552.this.pendingTrackIndex = -1;
                                return;
                        }
                        Podcast19552.this.pendingPermissionType = -1;
                        Podcast19552.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19552.this.pendingPermissionType = -1;
                        Podcast19552.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // Types map 1 to ringtone, 2 to notification and 3 to alarm. Any other value sets nothing
        // but still clears the request below.
        switch (permissionType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis as the
     * maximum-age extra. The answer arrives asynchronously through PlaylistManagerReceiver:
     * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.LOAD", null, this, Podcast19552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19552_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion step of the info fetch. The task and pending track are cleared at once on the
     * calling thread. The dialog work is posted to the handler, which removes progress dialog 3,
     * fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Podcast19552.this.removeDialog(3);
                    // Stream details count as absent when they are null or the very same object as
                    // StreamInfo.empty(). In that case the dialog shows only the episode title and
                    // no stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Podcast19552.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is appended after a blank line: title "Morning
                        // Show" with song "Track A" gives "Morning Show", an empty line, then
                        // "Track A". The stream section lists status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Podcast19552.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Podcast19552.this.trackInfoTitle = audioItem.title;
                        }
                        shoutcastText = Podcast19552.this.getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + Podcast19552.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + lineSeparator + Podcast19552.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + lineSeparator + Podcast19552.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + lineSeparator + Podcast19552.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    Podcast19552.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections, and the scroll offset resets to the top for the new content.
                    Podcast19552.this.trackInfoArtist = "";
                    Podcast19552.this.trackInfoAlbum = "";
                    Podcast19552.this.trackInfoYear = "";
                    Podcast19552.this.trackInfoDescription = audioItem.description;
                    Podcast19552.this.trackInfoScrollY = 0;
                    Podcast19552.this.showingTrackInfo = true;
                    Podcast19552.this.showDialog(2);
                    Podcast19552.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Changes only the activity's playlist, not the player. A non-empty message is shown as a
     * short toast; options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Applies the repeat mode to the player and the playlist, then stores its enum name under
     * REPEAT_MODE in the named preferences file with a synchronous commit. A null or empty message
     * suppresses the toast, which the menu callers rely on.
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
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * One click listener serves both buttons and tells them apart by the which argument. Back
     * presses and outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false for a missing service or a null or empty name. Otherwise the cache service
     * maps the name to a path, and the file's existence on disk decides the result.
     */
    private static boolean isFileCached(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    /**
     * Returns true for any non-null URI other than the last one recorded; with no recorded URI,
     * every non-null URI counts as new. A false result makes onPrepareDialog show empty stream
     * info without fetching anything.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it. The title view is looked
     * up again whenever playTrackAt or onStop has dropped the cached reference.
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
     * Write-settings step of the ringtone flow. OK opens the system screen for this package with
     * request code 50, and onActivityResult then continues with ensureStoragePermission if
     * permission was granted. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        Podcast19552.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        Podcast19552.this.pendingPermissionType = -1;
                        Podcast19552.this.pendingTrackIndex = -1;
                        return;
                }
                Podcast19552.this.pendingPermissionType = -1;
                Podcast19552.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast19552.this.pendingPermissionType = -1;
                Podcast19552.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's current track when it plays the same playlist as the newly loaded one.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a bound player or a new list. When the player has no playlist,
        // the new one is handed over directly. Otherwise the new list may first receive the
        // player's current index, and it always receives the player's playback state, unless the
        // method returns early.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers have already set this.playlist to newPlaylist. Unless the player's
                // list is the same playlist, it must at least equal the new one; otherwise the
                // method returns and the player keeps its own list untouched.
                if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if (!servicePlaylist.isEqualTo(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only if it points at the item the player is
                    // actually on. Otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. Example: an item at index 3 in the old list
                    // that sits at index 5 in the new one yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's play mode, which onCreateItemContextMenu reads from
                // playlist.playbackState to choose play, pause and stop entries.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Selects the row in the playlist. When the adapter has an item there and the player is bound,
     * it hands the whole playlist to the player and starts its play action for that index. A saved
     * listening position of 0 or more is sent as SEEK_TO. Without a player, only the current index
     * moves.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            this.trackTitleView = null;
            // If the binding is not yet up, the same play intent is used to bind, and the
            // connection callback then reconciles the playlists.
            if (!this.audioServiceBound) {
                this.audioBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the request in order: external storage mounted, playlist present, valid index, item
     * not a live stream, then either a phone-capable device or a type other than ringtone.
     * SetRingtoneService starts with the item, playlist folder and type only if every check
     * passes; each failure shows its own long toast. Example: an alarm request on a device without
     * a phone type proceeds, but a ringtone request there does not.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        AudioItem audioItem = null;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager type constants have names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    private static String podcastEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. A skeleton list with a manual source, the current shuffle order and repeat off
     * is handed over through setLastPlaylist before the intent is sent. The spinner started here
     * stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19552_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast19552/podcast_playlist_39";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast19552_Episode";
        Podcast19552_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19552_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19552_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19552_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19552_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19552_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use; afterwards it swaps in the current playlist and, if bound,
     * the cache service, and the saved scroll position is restored each time. It then acts on an
     * auto-play request only if the player is stopped, or paused on another list. Example: with
     * the player paused on this same list, the request is dropped without playing.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast19552));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        playlistAdapter.setCacheService(this.audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Precedence: the playlist's shuffle mode, then the player's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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
     * Scrolls to the row saved under listIndex in this activity's private preferences, or to the
     * top when no value was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * playback-state name and current index. It runs from onPause and before a refresh, and does
     * nothing without a layout manager.
     */
    private void saveListPosition() {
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
     * Returns true only when the player is bound and holds a list equal to this one. The prev and
     * next buttons and all player broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as cellular; only a reported phone type of PHONE_TYPE_NONE
     * counts as not.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available, the spinner appears at once and no request is kept. Otherwise
     * refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Collapses the item if it exists and drops any remembered spinner request either way.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist, then asks it to write
     * Podcast19552_playlist.json. The resulting PLAYLIST_SAVED broadcast triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.action.SAVE", null, this, Podcast19552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19552_playlist.json");
        Podcast19552_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the row, with CLEAR_TOP so an existing instance is reused. The
     * playlist travels through setLastPlaylist, not the intent, and the launch goes through
     * AdLoader.showInterstitial with an IntentLauncher wrapping the intent. Negative indexes are
     * ignored.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast19552_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast19552_PlaylistManager.setLastPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds a row's menu: the group id selects the action handled in onContextItemSelected, and
     * the item id carries the row index. Entries appear only for a valid index, and every entry
     * except info and share needs the cache service. Remote episodes that are not downloaded get
     * download, cancel and stream entries by cache state; other episodes get play, pause, stop and
     * delete by playlist state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // This branch is for a non-null remote item that is not a local file and not yet
                // downloaded.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download entries need downloadEnabled and a state other than queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while streaming. Example: a STREAMING episode shows only the plain
                        // download entry.
                        boolean canDownload = this.audioCacheService != null && (status = this.audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCacheService != null && (streamStatus = this.audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only while the service plays this playlist and row index is
                    // its current track. It implies audioService is non-null, which the calls
                    // below rely on.
                    if (!(this.audioService != null && this.playlist.isEqualTo(this.audioService.getPlaylist())) || !this.playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    // In this branch, pause needs live playback, and stop needs playback or a
                    // pause. Rewind follows the stop entry for the current track when the player's
                    // position is past 0; in other cases it appears when the cache holds saved
                    // progress above 0.
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isEqualTo(this.audioService.getPlaylist())) || !this.playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    // Play is offered unless this row is current and already playing. Pause also
                    // covers the preparing state, and stop appears in any state except stopped.
                    AudioService.PlaybackState playMode = this.playlist.playbackState;
                    if (!isCurrent || playMode != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playMode == AudioService.PlaybackState.Playing || playMode == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playMode != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a downloaded file.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19552_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only request code 50, which comes from the write-settings screen. If the permission
     * is now granted and a complete request is pending, the ringtone flow resumes with the storage
     * check. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the on-screen controls by view id. Play, pause and stop need a bound player. Prev
     * and next fall back to moving the playlist's own cursor when the player is on another list,
     * and the shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 without a playlist.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    podcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19552");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is not on this list, the current index moves locally and the
                // whole list is redrawn to move the highlight; the player is not told.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * Group id selects the action and item id is the row index, both set in onCreateItemContextMenu; -1
     * and unknown groups go to the base class. Every handled group returns true, even when nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 share one chain: write-settings first (requestWriteSettingsPermission,
            // then onActivityResult with code 50), then storage (ensureStoragePermission, then
            // onRequestPermissionsResult), ending in setAsRingtone for the stored row. When the
            // group's flag is off, the entry does nothing.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            // Share builds plain text from describeTrack and falls back to the app name when that
            // text is empty. A missing playlist or item shows an error toast, and nothing is sent.
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String describeTrack = describeTrack(shareItem);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.podcastId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Info stores the episode and opens progress dialog 3; onPrepareDialog for id 3 then
            // starts the fetch, which ends in dialog 2.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        this.pendingTrack = infoItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download-and-play passes a PendingIntent that plays this row from this playlist as
            // the download's auto-play target. With the cache service bound it is called directly;
            // otherwise an equivalent DOWNLOAD intent carrying auto-play extras starts the
            // service. Live streams and non-remote items are ignored.
            case 11:
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // A fresh request code for each download keeps each auto-play
                        // PendingIntent distinct.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = buildPlayPendingIntent(this, this.playlist, itemId, downloadItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            podcastEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast19552");
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            // Download-only takes the same two routes without an auto-play target; live streams
            // and non-remote items are ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadOnlyItem = this.playlist.getItem(itemId);
                    if (downloadOnlyItem != null && downloadOnlyItem.isRemote() && !downloadOnlyItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadOnlyItem.uri, false);
                            break;
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", downloadOnlyItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                        break;
                    }
                }
                break;
            // Stream and play are handled the same way here, by playTrackAt for the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                podcastEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19552");
                break;
            // Pause and stop act only on the player's current row of this same list, checked again
            // at selection time.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the current row seeks the player to 0 and clears its saved progress;
                // any other row only has its saved progress reset. The list is redrawn only when
                // something was reset.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean rewound = false;
                    if (this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service or, when it is unbound, through a DELETE
            // intent. The DELETED broadcast later shows a toast if the URI belongs to this list.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(deleteItem.uri);
                            break;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, and obtains the playlist.
     * The auto-play extra is read only when there is no bundle, so recreating the activity does
     * not repeat the request. When the manager service is already loading or expanding, the
     * playlist is left to its broadcast, and only the expandable flag and spinner are set here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19552_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // podcastId holds the result of AppUtils.getPodcastId; -1 means not resolved yet.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getPodcastId(this);
        }
        if (bundle != null) {
            // Restoring counts as true when dialog 2 was showing or an info fetch was pending.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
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
                setStatusText(this.statusText);
            }
            // Restores the spinner request, refresh visibility and expandable flag;
            // onCreateOptionsMenu reads the first two when the menu is built.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshVisible = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any generic auto-play request starts cleared on each creation; only autoPlayTrack
        // carries a request in from the intent.
        this.autoPlayPending = false;
        if (!Podcast19552_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded asynchronously. Otherwise the list is built right
            // here from the four resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19552_track_types, R.array.Podcast19552_track_files);
            if (this.playlistExpandable) {
                this.refreshVisible = true;
                // The maximum age is 24 hours; 0 is passed instead when the
                // track-info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast19552/podcast_playlist_39";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Podcast19552_track_files, R.array.Podcast19552_track_titles, R.array.Podcast19552_track_descriptions, R.array.Podcast19552_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getPlayOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.mivorio.dev430593.app453820.Podcast19552_Episode";
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag is computed here; a recreated activity
                // keeps its saved value.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19552_track_types, R.array.Podcast19552_track_files);
                this.refreshVisible = this.playlistExpandable;
            }
            // If an expansion is already under way, the spinner is shown for it; its
            // PLAYLIST_EXPANDED broadcast stops the spinner.
            if (Podcast19552_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress
     * dialog for the fetch, and any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        Podcast19552.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19552.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one. With no task running, the
                        // dialog is only dismissed.
                        if (Podcast19552.this.trackInfoTask != null) {
                            Podcast19552.this.trackInfoTask.cancel(true);
                            Podcast19552.this.trackInfoTask = null;
                            Podcast19552.this.pendingTrack = null;
                            Podcast19552.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh according to their flags. A
     * refresh request made before the menu existed is replayed through startRefreshSpinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.refreshVisible) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending track and the player reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat and shuffle items report unhandled when there is no
     * playlist, which lets the base class see them. Stop reports handled even without a player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track needs the player on this same list with a current
                // index; otherwise a no-current-track toast appears.
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast19552_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast19552_PlaylistManager.setLastPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                podcastEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19552");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With an active player, the share text is the now-playing text wrapped in
                // listening_to, plus the current URI; the wrapped part is skipped when the text
                // equals the no_track string. Otherwise the playlist's current track is described.
                // With nothing at all, the app name is used.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.podcastId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so restoreScrollPosition always has the latest
     * value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills the view from the stored info fields. For dialog 3, starts the fetch
     * that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections (artist, album, year, stream, description) is a heading, a
            // divider line and a text view. All three views are hidden when the value is null or
            // empty, and shown with the text otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                View artistText = this.trackInfoView.findViewById(R.id.artist_text);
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
                        ((TextView) artistText).setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                View albumText = this.trackInfoView.findViewById(R.id.album_text);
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
                        ((TextView) albumText).setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                View yearText = this.trackInfoView.findViewById(R.id.year_text);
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
                        ((TextView) yearText).setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                        ((TextView) shoutcastText).setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                View descriptionText = this.trackInfoView.findViewById(R.id.description_text);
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
                        ((TextView) descriptionText).setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a runnable posted to the scroll
                        // view rather than directly.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast19552.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind. A live stream uses StreamInfoTask unless its URI
            // matches lastBadHtml, in which case empty stream info is shown at once. An asset
            // opens its file descriptor, and anything else uses RemoteInfoTask; each task gets a
            // callback bound to this activity and the item.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        Downloader.DownloadListener streamListener = new Podcast19552DownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrack = audioItem;
                    TrackInfoCallback fileListener = new Podcast19552TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths get the playlist folder as a prefix when one is set:
                            // folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                            String path = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast19552.this.trackInfoTask = null;
                                        Podcast19552.this.pendingTrack = null;
                                        Podcast19552.this.removeDialog(3);
                                        Podcast19552.this.setStatusText(audioItem.title);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast19552.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the player is on this list and the list has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem findItem = menu.findItem(R.id.goto_current_track);
        if (findItem != null) {
            findItem.setVisible(this.playlist != null && this.audioService != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types set by ensureStoragePermission; a grant sets that
     * sound for the stored row, and a denial does nothing. The pending request is cleared
     * afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's stored status decides:
     * EXPANDED triggers another expansion and SAVED a load with a one-day maximum age, while other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast19552_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the base class retains its instance; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll offset is read from the live
     * view just before saving, and only while dialog 2 is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshVisible);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode and binds the player with a START intent; each binding is made
     * only once until onStop resets the request flags. Because the cache service is started as
     * well as bound, unbinding in onStop does not by itself stop it; when it is already bound, its
     * two cache files are reloaded instead. The four receivers are registered only while their
     * fields are null, and onStop unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast19552_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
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
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A color of -1 is ignored, and the previous toolbar color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down what onStart set up: the sync task is cancelled, and both bindings and all four
     * receivers are released. saveCacheIfChanged must run while audioCacheService is still set,
     * which is why it comes before the unbind that nulls the field.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is not saved while the manager reports that it is already saving or
        // expanding.
        if (this.playlistExpandable && !Podcast19552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
        }
        // The adapter drops its cache service before the unbind, so rows stop querying a service
        // this activity no longer holds.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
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
        // Cached views are dropped and looked up again on demand, and the refresh spinner is
        // collapsed along with any pending spinner request.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's last playlist
     * with repeat OFF and the previous shuffle order, attach it to the player, redraw the list and
     * refresh the menu; LOADED also saves the list back. NOT_LOADED starts an expansion, and an
     * ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the player is bound and
                // either has no list or holds one equal to the old list. Example: with the player
                // on an unrelated list, reattach is false, and any switch is left to
                // attachPlaylistToService's own checks.
                boolean reattach = !(Podcast19552.this.audioService == null || (Podcast19552.this.audioService.getPlaylist() != null && !Podcast19552.this.audioService.getPlaylist().isEqualTo(Podcast19552.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlayOrder still reads the old playlist here, so the shuffle mode survives the
                // swap while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = Podcast19552.this.getPlayOrder();
                Playlist loaded = Podcast19552_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Podcast19552.this.playlist = loaded;
                    Podcast19552.this.playlist.repeatMode = repeatMode;
                    Podcast19552.this.playlist.shuffleMode = shuffleMode;
                    Podcast19552.this.attachPlaylistToService(Podcast19552.this.playlist);
                    Podcast19552.this.refreshList();
                    Podcast19552.this.savePlaylist();
                    if (reattach) {
                        Podcast19552.this.audioService.setPlaylist(Podcast19552.this.playlist);
                        Podcast19552.this.audioService.playerType = 2;
                    }
                    Podcast19552.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast19552.this.expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = !(Podcast19552.this.audioService == null || (Podcast19552.this.audioService.getPlaylist() != null && !Podcast19552.this.audioService.getPlaylist().isEqualTo(Podcast19552.this.playlist)));
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Podcast19552.this.getPlayOrder();
                Playlist expanded = Podcast19552_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    Podcast19552.this.playlist = expanded;
                    Podcast19552.this.playlist.repeatMode = repeatMode2;
                    Podcast19552.this.playlist.shuffleMode = shuffleMode2;
                    Podcast19552.this.attachPlaylistToService(Podcast19552.this.playlist);
                    Podcast19552.this.refreshList();
                    if (reattach) {
                        Podcast19552.this.audioService.setPlaylist(Podcast19552.this.playlist);
                        Podcast19552.this.audioService.playerType = 2;
                    }
                    Podcast19552.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops on every EXPANDED broadcast, even when no playlist was
                // returned.
                Podcast19552.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app453820.Podcast19552.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING leads to any
                // action.
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Podcast19552.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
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
     * Reacts to cache broadcasts. Status changes redraw the list, and a deletion shows a toast
     * only for a URI in this playlist. A reload of either cache file restarts CacheSyncTask and
     * redraws, and an error with a message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast19552.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast19552.this.playlist != null) {
                    Podcast19552.this.playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && Podcast19552.this.playlist != null && Podcast19552.this.playlist.indexOf(deletedUri) != -1) {
                    Toast.makeText(Podcast19552.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two files this activity loads trigger a resync; any other filename is
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19552_cache.dat"))) {
                    if (Podcast19552.this.cacheSyncTask != null) {
                        Podcast19552.this.cacheSyncTask.cancel(true);
                    }
                    Podcast19552.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast19552.this.cacheSyncTask != null) {
                        Podcast19552.this.cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast19552.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast19552.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player is on this list, so updates for another
     * playlist never touch this screen. State changes redraw the rows, position changes move the
     * seek bar and time label, and an error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast19552.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast19552.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast19552.this.seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                        Podcast19552.this.seekBar.setProgress(seekPosition);
                        if (Podcast19552.this.currentTimeView == null) {
                            Podcast19552.this.currentTimeView = (TextView) Podcast19552.this.findViewById(R.id.time_current);
                        }
                        if (Podcast19552.this.currentTimeView != null) {
                            Podcast19552.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if (!"com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast19552.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache's per-track status in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Takes no arguments; the task reads the activity's fields only when it runs.
         */
        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread on a snapshot of the playlist and both services taken at its
         * start, so field changes made later do not affect this run. It returns true if any cache
         * entry was updated, which makes onPostExecute redraw the list. Without a playlist or
         * cache service it does nothing and returns false.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = Podcast19552.this.playlist;
            AudioCacheService cacheService = Podcast19552.this.audioCacheService;
            AudioService audioService = Podcast19552.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                // With the player bound, the loop also mirrors live playback state; without it,
                // only the file checks in the second loop apply.
                if (audioService != null) {
                    boolean isPlaying = playlist.isEqualTo(audioService.getPlaylist());
                    // When the player is on another list, items are compared against an empty
                    // item; isCurrent is only used together with isPlaying, so it matters only
                    // while this list is playing.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops at the next item once cancelled, because the cancel(true)
                    // issued by onStop or a restart is checked between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses its keep flag. An entry whose status says
                                // DOWNLOADED without that flag gains the flag if the file exists,
                                // and is reset to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isFileCached(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && isFileCached(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued entry is downloaded when downloads are allowed and the
                                // item is remote and not live. An entry still marked playing or
                                // streaming that is not the player's current item of this list
                                // becomes STOPPED. Starting a queued download does not set
                                // changed.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the player's current item, the state becomes STREAMING or
                            // PLAYING while playing and PAUSED while paused. When the player is
                            // neither, the item is skipped without recording a change.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the two file rules run; entries that match neither
                    // rule continue without setting changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isFileCached(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isFileCached(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && result.booleanValue() && Podcast19552.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast19552.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
