/*
 * Shows one podcast's episode list in a RecyclerView and controls playback and downloads through
 * two bound services, AudioService and AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks Podcast11631_PlaylistManager to load or expand it; the manager
 * then broadcasts the result, and the receiver swaps the playlist in, syncs it with the service
 * and redraws the list. onStart binds both services and registers four local receivers. onStop
 * saves an expandable playlist, cancels the status task, unbinds and unregisters. Context-menu
 * group ids pick actions in onContextItemSelected, and ringtone actions pass through
 * write-settings and storage permission steps that park the request in pendingType and
 * pendingTrackIndex.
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
 * Implements three listener interfaces, so one instance receives transport-button clicks, row taps
 * and per-row context-menu requests; PlaylistAdapter is built with this activity in those listener
 * slots. Lifecycle callbacks, service connections and local broadcasts arrive on the main thread.
 * CacheStatusTask.doInBackground reads the same playlist and service fields from a worker thread.
 */
public class Podcast11631 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate resolves it through AppUtils.getPodcastId. The value is used to look
     * up the app name for the "listening to" fallback text when sharing.
     */
    int podcastId = -1;

    /**
     * The list the screen shows and the one handed to the service. Manager broadcasts replace it
     * wholesale, and the service connection can swap in the service's own equivalent instance. It
     * stays null until the resource arrays are built or a manager broadcast arrives, so the UI
     * paths check for null first.
     */
    private Playlist playlist;

    /**
     * Gates the "download" and "download and play" context-menu entries. It is static, so every
     * instance of this activity class shares the value.
     */
    private static boolean offlineCacheEnabled;

    private AudioCacheApi cacheProvider;

    /**
     * Set only while refreshNeeded holds. A null value means the options menu has not been created
     * yet or the refresh item was removed. In either case startRefreshSpinner defers its work
     * through refreshProgressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh item existed. onCreateOptionsMenu
     * checks it and starts the spinner once the item is found. It is also saved and restored with
     * the instance state, so a pending spinner survives recreation.
     */
    private boolean refreshProgressActive;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it from the
     * trackInfo* fields, and onSaveInstanceState reads its scroll offset while the dialog is
     * showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside the track-info dialog. showTrackInfo resets
     * it to 0 for fresh info. It is captured on save only while the dialog shows, and it is
     * applied through a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings back the track-info dialog and survive recreation through the saved instance
     * state. fillTrackInfo sets artist, album and year to empty strings, so onPrepareDialog hides
     * those three sections for info it produced.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. A non-null value is saved as a parcelable, so after
     * recreation the progress dialog's prepare step starts the fetch again. showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. Only one is held at a time; it is cancelled on destroy or when the
     * progress dialog is cancelled, and cleared when the info is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * view only while it is set, and onCreate uses it to pick a zero freshness window for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * A stream uri equal to this value skips the network fetch in onPrepareDialog, which shows
     * empty stream info instead. It is saved under "LastBad7Html". Being volatile, a write from
     * another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Player-type value written to the service's playerType field and sent as the PLAYER_TYPE
     * extra on the play and start intents this class builds.
     */
    private static final int  PLAYER_STATE_FRAGMENT = 2;

    private CacheStatusTask cacheStatusTask;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Unbinding in onStop
     * clears only the bound flags, so the reference outlives the binding until destroy.
     */
    private AudioService audioService;
    /**
     * Non-null between cacheConnection's onServiceConnected and onStop. Download, delete and
     * cache-progress actions check it and send intents to AudioCacheService instead when it is
     * null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop. A null field therefore means "not registered", which
     * stops double registration across repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart first registers receivers on it. The broadcasts it
     * carries stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stored from onToolbarSwatchReady unless the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Looked up lazily by setTrackTitleText. It is nulled in onStop and after playTrack, so the
     * next write repeats findViewById against the current layout.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Written by progressUpdater and by position broadcasts only when non-null. onStop nulls it,
     * which stops further progress updates.
     */
    private SeekBar seekBar;

    /**
     * The last text put in the track title view. It is saved as "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * One Toast is reused for repeat and shuffle messages, so a new message replaces the one on
     * screen through setText instead of queuing another toast.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Found in onCreate. Many callbacks cast its adapter to PlaylistAdapter, which holds as long
     * as refreshPlaylistView is the only place that sets an adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Row to start playing once both a playlist and the service exist, taken from the launch
     * intent's "AutoPlayTrack" extra on first creation; -1 means none. It is consumed once: for
     * example, extra 3 makes the service connection or refreshPlaylistView call playTrack(3) and
     * then reset the field to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, the first row is played once the service and
     * playlist are both ready. onCreate clears it, and both consumers reset it after acting.
     */
    private boolean refreshPending;

    /**
     * Chooses between a playlist loaded through the manager (true) and one built from resource
     * arrays (false). It also decides whether onStop saves the playlist and whether onRestart
     * reloads it, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * the value is restored from the instance state.
     */
    private boolean refreshNeeded;

    /**
     * Connection to AudioService. On connect it reconciles the local playlist with whatever the
     * service already holds, restarts cache reconciliation and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is reached through the binder's serviceReference. The cast
            // assumes the binder came from AudioService's own ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this playlist. If the service already holds an
                // equivalent playlist, the activity adopts the service's instance, so current
                // index and playback state match what is playing, and the adapter is pointed at
                // it. A different non-empty service playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_STATE_FRAGMENT;
                    audioService.setAutoPlay(true);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                        audioService.setAutoPlay(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // With playback state now known, row cache states are reconciled against what the
                // service is doing.
                startCacheStatusTask();

                // A pending auto-play row wins over refreshPending. Both are cleared afterwards,
                // so a later reconnect does not start playback again. If playlist is still null,
                // neither runs here and refreshPlaylistView handles them once the playlist
                // arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }

            }

            // The options menu is rebuilt because goto_current_track's visibility depends on
            // audioService.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference, so code that checks
            // audioService for null still sees a value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads cache records, hands the service to the
     * adapter and starts reconciliation; on disconnect it removes the service from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and merges this podcast's own cache file into it.
            // onStart repeats the same two calls when the service is already bound, and a LOADED
            // broadcast naming either file restarts the status task.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11631_cache.dat");

            // If the service is already playing this playlist, auto-play is switched back on now
            // that cache data can feed it.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            // The adapter uses the cache service to draw per-row download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter is detached from the cache service, so row binding stops querying it
            // after the connection drops.
            cacheBound = false;
            cacheProvider = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((AudioCacheApi)null);
            }
        }
    };

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu groups and the
     * share action-bar item. Groups 1 to 3 and 4 are both checked again in onContextItemSelected
     * before acting.
     */
    private boolean ringtoneContextEnabled = false;
    private boolean notificationContextEnabled = false;
    private boolean alarmContextEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Managed dialog ids for showDialog/removeDialog: the finished info dialog and the
     * indeterminate "getting info" progress dialog.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Each run toggles the current-time view between visible and invisible, with blinkVisible
     * alternating after every toggle, so successive runs make the time blink.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created on the main thread, so runnables posted to it from the track-info callbacks run on
     * the main thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is available.
     */
    private int rotation = -1;

    /**
     * Reads the service position into the seek bar and time label, then reposts itself through the
     * seek bar after 1000 ms while the service reports playing. The loop ends on its own once
     * playback stops or seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label falls back to "0:00"
                // instead of formatting the value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.formatTime(position);
                    setCurrentTimeText(formatted);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    /**
     * Transport and mode buttons. Play, pause and stop go to the service as intents; prev and next
     * move the service only if it holds this playlist. A null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int index;

            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The playlist is handed to the service before the play intent, so the
                        // TRACK_INDEX extra refers to this list. The index is the playlist's
                        // current row, or 0 with no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_STATE_FRAGMENT);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast11631");

                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist it performs the move. Otherwise only
                    // the local cursor moves and the list redraws to highlight the new row,
                    // without starting playback.
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    String msg;

                    // Toggles relative to the effective order from getPlayOrder, which may come
                    // from the playlist or the service.
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(shuffleMode, msg);
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // mode counts as OFF, so the first tap then selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode)
                    {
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
                    break;
            }
        }

    }

    /**
     * Builds the per-row menu. The group id picks the action in onContextItemSelected and the item
     * id carries the row position. Without a bound cache service, only the header, track info and
     * share are offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                if (audioCacheService != null)
                {
                    // Branch for a downloadable, non-live item not yet downloaded, offering
                    // download, cancel and stream entries. Downloaded, non-downloadable and live
                    // items fall to the else branch with play and delete.
                    if (item != null && item.isDownloadable() && !item.isLiveStream() && !audioCacheService.isDownloaded(item.uri))
                    {
                        if (offlineCacheEnabled)
                        {
                            if (isNotQueuedOrDownloadedOrPlaying(item.uri))
                            {
                                // "Download and play" is withheld while the item is streaming, but
                                // plain download is still offered.
                                if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
                                {
                                    // download and play
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }

                                // download
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel is offered only while the cache reports DOWNLOADING; queued items
                        // get no cancel entry.
                        if (isDownloading(item.uri))
                        {
                            // cancel download
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        if (isNotStreamingOrDownloadedOrPlaying(item.uri))
                        {
                            // stream
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }

                        // active means the service holds an equivalent playlist; sameTrack further
                        // requires this row to be the playlist's current one. Pause, stop and
                        // rewind are limited to that row.
                        boolean active = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = active && playlist.isCurrent(position);

                        if (sameTrack && audioService.isPlaying())
                        {
                            // pause
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop needs the row to be playing or paused. Rewind also needs a service
                        // position above 0, so a track just started at position 0 gets no rewind
                        // entry.
                        if (sameTrack && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            // stop
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0)
                            {
                                // rewind
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            // Rows that are not the service's current track offer rewind when the
                            // cache keeps saved progress above 0; choosing it resets that
                            // progress.
                            int progress = audioCacheService.getProgress(item.uri);
                            if (progress > 0)
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        boolean active = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = active && playlist.isCurrent(position);

                        // This branch reads the playlist's own playbackState, which
                        // syncPlaylistWithService copies from the service, rather than asking the
                        // service.
                        AudioService.PlaybackState trackState = playlist.playbackState;
                        // Play is offered unless this exact row is the current track and is
                        // Playing, so a paused or preparing current row still gets a play entry.
                        if (!sameTrack || (trackState != AudioService.PlaybackState.Playing))
                        {
                            // play
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }

                        if (sameTrack)
                        {
                            if (trackState == AudioService.PlaybackState.Playing
                                    || trackState == AudioService.PlaybackState.Preparing)
                            {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }

                            if (trackState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null && audioService.getPosition() > 0)
                            {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            int progress = audioCacheService.getProgress(item.uri);
                            if (progress > 0)
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete is offered only when the cache reports the file as downloaded.
                        if (item != null && audioCacheService.isDownloaded(item.uri))
                        {
                            // delete
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }


                    }
                }

                if (shareEnabled)
                {
                    // share
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * Returns false when the cache service is unbound, which hides the download entries. Otherwise
     * true unless the item is queued, downloading, downloaded or playing.
     */
    private boolean isNotQueuedOrDownloadedOrPlaying(String uri)
    {
        boolean result;

        if (audioCacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus state = audioCacheService.getState(uri);
            result = state != CacheItem.CacheStatus.QUEUED
                    && state != CacheItem.CacheStatus.DOWNLOADING
                    && state != CacheItem.CacheStatus.DOWNLOADED
                    && state != CacheItem.CacheStatus.PLAYING;
        }

        return result;
    }

    /**
     * Like the check above, but it excludes STREAMING instead of QUEUED, so a queued item can
     * still be offered for streaming.
     */
    private boolean isNotStreamingOrDownloadedOrPlaying(String uri)
    {
        boolean result;

        if (audioCacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus state = audioCacheService.getState(uri);
            result = state != CacheItem.CacheStatus.STREAMING
                    && state != CacheItem.CacheStatus.DOWNLOADING
                    && state != CacheItem.CacheStatus.DOWNLOADED
                    && state != CacheItem.CacheStatus.PLAYING;
        }

        return result;
    }

    /**
     * False when the cache service is unbound, so cancel is not offered then.
     */
    private boolean isDownloading(String uri)
    {
        boolean result;

        if (audioCacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus state = audioCacheService.getState(uri);
            result = state == CacheItem.CacheStatus.DOWNLOADING;
        }

        return result;
    }

    /**
     * The title string is resolved from resources, so it follows the device locale.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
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

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen; other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If the user granted write access, the stored ringtone request is retried, which
                // can then ask for storage permission. If access is still missing, the request is
                // dropped.
                if (pendingType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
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
     * The item id carries the row position set in onCreateItemContextMenu, and the group id
     * selects the action. Ids of -1 and unknown groups go to the base class. Handled groups return
     * true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // A menu item without an explicit id has -1 here, which marks it as not one of the row
        // entries built above.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        boolean trackPlayEvent = false;

        switch (group)
        {
            case 1: // ringtone
                // Groups 1, 2 and 3 double as the type codes for setRingtoneWithPermission and
                // later as permission request codes, so the numbers must stay aligned with the
                // switch in onRequestPermissionsResult.
                if (ringtoneContextEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationContextEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmContextEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    String msg;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // An empty description falls back to a "listening to" message with the
                            // app name.
                            String descrAndUri = describeTrack(audioItem);
                            msg = descrAndUri.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, podcastId)) : descrAndUri;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        // showDialog leads to onPrepareDialog for the progress dialog, which reads
                        // pendingTrackInfoItem and starts the matching fetch task.
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code stops PendingIntent.getService from handing back an
                        // earlier PendingIntent whose intent differs only in extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound, the download starts directly with the
                            // autoplay PendingIntent; otherwise the same uri, autoplay flag and
                            // PendingIntent travel as extras on a DOWNLOAD intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            trackPlayEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Without autoplay, no PendingIntent is built, and the AUTOPLAY extra is
                        // false on the intent path.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }

                break;

            case 13: // cancel download
                // Cancel acts only when the cache service is bound; there is no intent fallback as
                // there is for download and delete.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Stream and play both go through playTrack, which seeks to any saved cache progress
            // for the item.
            case 14: // stream
            case 15: // play
                playTrack(position);
                trackPlayEvent = true;
                break;

            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = active && playlist.isCurrent(position);

                    // Pause applies only to this playlist's current row. Selecting it on another
                    // row does nothing yet still returns true.
                    if (sameTrack)
                    {
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = active && playlist.isCurrent(position);

                    if (sameTrack)
                    {
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // rewind
                boolean refreshList = false;

                if (audioService != null && playlist != null)
                {
                    boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean sameTrack = active && playlist.isCurrent(position);

                    // On the current track, the service seeks to 0 and the saved cache progress is
                    // cleared. On any other row, only the saved progress is cleared, which needs
                    // the cache service. The list redraws whenever something changed.
                    if (sameTrack)
                    {
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    else
                    {
                        // Without a bound cache service, a rewind on a non-current row changes
                        // nothing and the list is not redrawn.
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Analytics fire only for stream, play and download-and-play actions that got far enough
        // to set trackPlayEvent.
        if (trackPlayEvent)
        {
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast11631");
        }

        return true;
    }

    /**
     * The running info fetch is cancelled and references are dropped, so later callbacks find no
     * pending item or service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the list view, restores dialog and spinner state, reads the auto-play row from the
     * launch intent, and either builds the playlist at once or asks the manager for it. Service
     * binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11631_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is resolved once; a value already set on the field is kept.
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this);

        // true while track info is shown or still being fetched
        boolean trackInfoActive;

        // Restores track-info state. A saved pending item means a fetch was running, so
        // trackInfoActive becomes true even if the dialog was not yet showing.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        // The launch intent is read only on first creation, so a rotation does not replay an
        // auto-play request that was already consumed.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable list is loaded in the background
        // through the manager service, while a fixed list is built right away from the resource
        // arrays.
        if (!Podcast11631_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11631_track_types, R.array.Podcast11631_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Any visible or in-flight track info gives a zero window; otherwise the window is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms. The value travels as the manager's
                // MAX_AGE_MILLISECS extra.
                long freshIfWithinMillisecs = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(freshIfWithinMillisecs);
            }
            else
            {
                // A fixed playlist is built synchronously from the four parallel resource arrays
                // under a fixed path, with repeat OFF. In a new activity both playlist and
                // audioService are still null, so getPlayOrder gives SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast11631/podcast_playlist_33";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Podcast11631_track_files,
                        R.array.Podcast11631_track_titles,
                        R.array.Podcast11631_track_descriptions,
                        R.array.Podcast11631_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getPlayOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.itemClassName = "com.mivorio.dev430593.app453820.Podcast11631_Episode";
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh start recomputes expandability, but a recreated
            // activity keeps the restored flags. The spinner request is deferred through
            // refreshProgressActive because the menu does not exist yet.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11631_track_types, R.array.Podcast11631_track_files);
            }

            if (Podcast11631_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored; a null display leaves rotation at -1.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its enum name under
     * REPEAT_MODE with a synchronous commit, and shows the message unless it is null or empty. The
     * options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // The preferences file is named after SoundBoardActivity, so other screens reading that
        // file see the same stored repeat mode.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The toast is created once with empty text and reused afterwards, so quick
                // repeated taps replace its text rather than stacking toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the service's playlist and the local playlist. A null or empty
     * message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is written onto the service's playlist object as well as the local one. Unlike
        // repeat mode, nothing is persisted here.
        if (audioService != null && audioService.getPlaylist() != null)
            audioService.getPlaylist().shuffleMode = shuffleMode;

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True when the service holds an equivalent playlist, whether or not it is playing. The
     * service receiver and the prev/next buttons use it to decide whether service events and
     * commands belong to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result;

        if (audioService == null || playlist == null)
        {
            result = false;
        }
        else
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * One listener serves both buttons and tells them apart through the which argument. Dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener yesClick, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesClick)
                .setNegativeButton(android.R.string.cancel, yesClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The text is also kept in statusText, so it can be saved and shown again after recreation.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use; a layout without R.id.time_current leaves the call doing
     * nothing.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * False for a null or empty path or a null service. Otherwise the cache's stored file name is
     * resolved through getFilePath and checked on disk.
     */
    private boolean fileExistsForCache(AudioCacheService service, String path)
    {
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Wraps the play intent as a service PendingIntent with flags 0. The caller supplies a
     * distinct request code, so earlier PendingIntents are not reused.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent carrying the row, player type, optional playlist id, the manager's
     * action prefix, an optional non-empty title, and a PendingIntent for the manager's load
     * request of the saved playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent result = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_STATE_FRAGMENT);

        if (playlist != null)
            result.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);

        // The prefix comes from Podcast11631_PlaylistManager.getActionPrefix.
        result.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast11631_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            result.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);

        String filenameStr = "Podcast11631_playlist.json";

        // The nested load PendingIntent gets its own new request code, separate from the outer
        // play PendingIntent's code.
        Intent getPlaylistIntent = Podcast11631_PlaylistManager.createLoadIntent(context, filenameStr);
        int requestCode = RequestCodes.next();
        PendingIntent getPlaylistPendingIntent = PendingIntent.getService(context, requestCode, getPlaylistIntent, 0);
        result.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", getPlaylistPendingIntent);

        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The first fully visible row is stored each time the activity leaves the foreground, and
     * configChanging is reset.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Asks the manager service to write the playlist to its JSON file. The playlist itself is
     * passed through the manager's static setter rather than the intent, and it is set before
     * startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast11631_PlaylistManager.class);

        String filenameStr = "Podcast11631_playlist.json";
        saveIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filenameStr);
        // The static setter receives the current playlist, which may be null.
        Podcast11631_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON file, accepting it if no older than the given age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers reloadPlaylist.
     */
    private void loadPlaylist(long freshIfWithinMillisecs)
    {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast11631_PlaylistManager.class);

        String filenameStr = "Podcast11631_playlist.json";
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filenameStr);
        // The age is sent in milliseconds under MAX_AGE_MILLISECS; onCreate passes either 0 or one
        // day.
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", freshIfWithinMillisecs);
        startService(playlistIntent);
    }

    private Playlist.ShuffleMode getPlayOrder()
    {
        // The playlist's mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
     * saved scroll row. If the service is ready, it performs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // A new adapter receives the cache service, which may still be null. The cache connection
        // fills it in later through setCacheService.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast11631));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        // The scroll row comes from activity preferences, so it is the last row saved by
        // saveListPosition, even across process restarts.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist is not restarted, yet
                // autoPlayTrack is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending, the method returns before touching refreshPending.
                if (!refreshPending)
                    return;

                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(0);
            }

            refreshPending = false;
        }
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new playlist exist. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist is not equal to the old local one but is the same
                // playlist, the service's current track is located in the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's own index is missing or points at a different item than it
                    // is playing, the playing item is found in the new list first by identity and
                    // then by uri. For example, an item absent by both yields -1 and leaves the
                    // new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's playback state, so the context menu's play,
                // pause and stop entries reflect it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This point is not reached when the service holds a different playlist, because that
            // case returned early above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_STATE_FRAGMENT;
        }
    }

    /**
     * Sets the playlist cursor first, so the service and the adapter agree on the row. It then
     * sends a play intent with the row and any saved cache progress, and binds the service if
     * needed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The row's item comes through the adapter. Without an adapter, an item or a service,
        // nothing is sent, although the cursor has already moved.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_STATE_FRAGMENT;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int progress = audioCacheService.getProgress(audioItem.uri);

                // A progress of 0 is also sent, so the SEEK_TO extra is present whenever the cache
                // reports a non-negative value.
                if (progress >= 0)
                {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }

            startService(intent);

            // The title view is dropped so the next setTrackTitleText looks it up again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no binding exists yet, and
            // serviceBindRequested stops onStart from binding a second time.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Park a ringtone request (type 1 to 3 and the row) across permission dialogs and the
     * settings-screen round trip; -1 means none. Denials and completed requests reset both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then shows a rationale dialog whose OK button opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult.
     * Cancel or dismissal drops the stored request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the settings screen opens on this
                        // app's own write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }

        };

        showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * System settings write access needs a runtime grant only from Android M (API 23) on; earlier
     * versions report true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * The second gate after write-settings: it checks storage permission, asking for it with the
     * type as request code. With permission already held, it sets the sound at once and clears the
     * stored request.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingType = type;
        pendingTrackIndex = position;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
            {
                final String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult maps codes 1 to 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Podcast11631.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showPermissionRationale(message, clickListener, cancelListener);
            }
            else
            {
                // Without a rationale to show, the system prompt is requested directly; the stored
                // request stays until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[] {permission}, type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // constants; other values do nothing.
            switch (type)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Codes 1 to 3 carry the ringtone type. A grant sets the sound for the stored row. Both stored
     * values are cleared after any result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the two managed dialogs once per activity instance; their contents are filled or
     * started in onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can find its child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes the dialog, so the next showDialog builds a fresh one. It does nothing
                // when no task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                });

                break;

            default:
                result = super.onCreateDialog(id);
                break;

        }

        return result;
    }

    /**
     * Runs on each showDialog. The info dialog is refilled from the trackInfo* fields; the
     * progress dialog starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Filling is skipped unless showingTrackInfo is set, so showTrackInfo must set the
                // flag before calling showDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View line1View = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together when its
                    // value is non-empty, and set to GONE otherwise, so empty sections take no
                    // space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)  artistHeadingView.setVisibility(View.VISIBLE);
                        if (line1View != null) line1View.setVisibility(View.VISIBLE);

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)  artistHeadingView.setVisibility(View.GONE);
                        if (line1View != null) line1View.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View line2View = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)  albumHeadingView.setVisibility(View.VISIBLE);
                        if (line2View != null) line2View.setVisibility(View.VISIBLE);

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)  albumHeadingView.setVisibility(View.GONE);
                        if (line2View != null) line2View.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View line3View = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)  yearHeadingView.setVisibility(View.VISIBLE);
                        if (line3View != null) line3View.setVisibility(View.VISIBLE);

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)  yearHeadingView.setVisibility(View.GONE);
                        if (line3View != null) line3View.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4View = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)  shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (line4View != null) line4View.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)  shoutcastHeadingView.setVisibility(View.GONE);
                        if (line4View != null) line4View.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View line5View = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)  descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (line5View != null) line5View.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post, so it runs after
                            // the description has been laid out and the scroll range includes the
                            // new text.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(sv != null)
                            {
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)  descriptionHeadingView.setVisibility(View.GONE);
                        if (line5View != null) line5View.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks the fetch by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a file descriptor, and other items use RemoteInfoTask on the uri. A
            // missing pending item removes the dialog instead.
            case TRACK_INFO_PROGRESS_DIALOG:
                AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    // A stream uri equal to lastBadHtml is not fetched again; the dialog shows the
                    // item with StreamInfo.empty().
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Podcast11631DownloadListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback response = new Podcast11631TrackInfoCallback(this, item);

                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(response);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task and pending item are
                                // dropped and the info is shown through a posted runnable, so the
                                // dialog still closes and opens on the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast11631ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(response);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for instance after a recreation where the fetch had
                    // already finished, the progress dialog is removed. The removal is posted so
                    // it runs after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
        }

    }

    /**
     * Called from the info-task callbacks, possibly off the main thread. Task state is cleared at
     * once, and the dialog swap is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Order matters in the posted runnable: the progress dialog goes first, the fields are
            // filled, the scroll offset is reset, and showingTrackInfo is set before showDialog so
            // onPrepareDialog fills the view.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog fields from the item and the optional stream info, compared by identity
     * with StreamInfo.empty(). Artist, album and year are cleared, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;

        if (info != null && info != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // With a song title, the title becomes the item title, a blank line and the song. For
            // example, "Episode 5" and "Intro" give "Episode 5", an empty line, then "Intro".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Five lines in this order: online or offline status (non-zero status is online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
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
     * False for a null uri or one equal to lastBadHtml; a null lastBadHtml makes every non-null
     * uri count as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists only: an EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the file with a one-day window. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Podcast11631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Validates before delegating: storage must be mounted, the playlist and item must exist, the
     * item must not be a live stream, and a ringtone needs a phone radio. SetRingtoneService then
     * receives the item, the folder and the type.
     */
    private void setRingtone(int position, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = ringtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds skip this check, so devices without a
                        // phone radio can still set them.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item travels as an intent extra, and the folder lets the service
                            // resolve asset paths as onPrepareDialog does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = ringtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A null telephony manager counts as having a radio; only an explicit PHONE_TYPE_NONE reports
     * no radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * anything else. The callers here pass only the three constants.
     */
    private String ringtoneTypeName(int type)
    {
        int textId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.valueOf(type));
        }

        return getString(textId);
    }

    /**
     * The requested flags are set before the connection arrives, so onStart does not bind twice
     * while a bind is pending, and onStop unbinds whenever a bind was requested, connected or not.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBindRequested;
    private boolean cacheBound;

    /**
     * Binds AudioService and starts and binds AudioCacheService, refreshes cache files if already
     * bound, and registers the four local receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is read again on every start, so preference changes apply when
        // returning to the screen.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // AudioService is only bound here, not started, so the bind alone keeps it alive while it
        // is bound.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_STATE_FRAGMENT);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so as a started service it keeps running
        // after onStop unbinds.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11631_cache.dat");
        }

        // Cache broadcasts cover downloads, status changes, deletions, cache-file loads,
        // cancellations and errors; AudioCacheServiceReceiver handles them.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Tears down in order: save the playlist, stop the status task, unbind playback, detach the
     * adapter, save the cache, unbind the cache, unregister the receivers, drop view references
     * and stop the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written out unless the manager reports it is saving or
        // expanding.
        if (playlistExpandable && !Podcast11631_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The task is cancelled so it does not post a redraw after the activity stops.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding is keyed on the requested flag as well, so a bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops the cache service before it is unbound, so rows stop reading it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((AudioCacheApi)null);

        // This has to run before the unbind block below, which sets audioCacheService to null.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the progress loop and broadcasts stop writing to them until they
        // are looked up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * "Go to current track" shows only when the service holds this playlist and the playlist has a
     * current row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible;

            if (playlist == null || audioService == null)
            {
                visible = false;
            }
            else
            {
                boolean isActiveFragment = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();

                visible = isActiveFragment && position != -1;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the row saved by saveListPosition from this activity's private preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current row
     * when a playlist exists. The commit is synchronous.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleIndex == RecyclerView.NO_POSITION)
                completelyVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", completelyVisibleIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startCacheStatusTask()
    {
        // Each call cancels the previous task and puts a new one in the field, and onStop cancels
        // the one held there.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Set when the activity is retaining a non-configuration instance during a configuration
     * change, and reset in onPause.
     */
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info progress and content, spinner and refresh flags, expandability and the
     * status text; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // "GettingTrackInfo" is written only while a fetch is pending, so its absence restores as
        // null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A -1 color leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

    /**
     * Supplies this screen's layout to the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() 
    {
    }

    /**
     * The ad is reloaded into the same content layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Options-menu actions. Repeat and shuffle items pass a null message so no toast appears, and
     * they report unhandled when there is no playlist. Unhandled ids fall through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                saveListPosition();
                reloadPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast11631");
                break;

            // Selecting a repeat item without a playlist leaves handled false, so the base class
            // gets the event.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    setShuffleMode(shuffleMode, null);
                else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    setShuffleMode(shuffleMode, null);
                else
                    handled = false;
                break;
            }

            // Opens the episode screen on the service's current row when the service holds this
            // playlist; otherwise a "no current track" toast appears.
            case R.id.goto_current_track:
            {
                boolean opened = false;

                if (playlist != null && audioService != null)
                {
                    boolean isActiveFragment = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();

                    if (isActiveFragment && position != -1)
                    {
                        Intent intent = new Intent(this, Podcast11631_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        // The episode screen receives the playlist through the manager's static
                        // field, not the intent; only the row index travels as an extra.
                        Podcast11631_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        opened = true;
                    }
                }

                if (!opened)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Share text, in priority order: the service's now-playing text plus the current item
            // uri when the service is active; otherwise a description of the playlist's current
            // row; otherwise a "listening to" message with the app name.
            case R.id.share:
            {
                String msg = "";

                // The now-playing text is skipped when it equals the "no track" string, but the
                // current item's uri is still appended.
                if (audioService != null && audioService.isActive())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "Title (Artist, Album, Date) uri" inside the "listening to" format. The parenthesis
     * appears only if artist, album or date is present, and dates are formatted as abbreviated
     * dates. An item without a title gives the uri alone.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String msg = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasalbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example, title "Ep 7" with artist "Host" and no album or date gives "Ep 7
                // (Host)", then a space and the uri.
                if (hasArtist || hasalbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasalbum)
                            title += ", " + album;
                        if (hasYear)
                        {
                            // The date string is parsed by DateParser, and its result's getTime()
                            // feeds the formatter directly.
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasalbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // A non-empty title is followed by one space before the uri.
                msg = title.length() > 0 ? title + " " : title;
                msg += audioItem.uri;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    msg = audioItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string even when msg is empty, such as for an
        // item with neither title nor uri.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * then shows the spinner. The answer comes back as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING.
     */
    private void reloadPlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast11631_PlaylistManager.class);

        // The expander carries path, source, order, repeat mode and item class but no tracks; its
        // built playlist is stored in the manager as the starting point for expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast11631/podcast_playlist_33";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11631_Episode";

        Podcast11631_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11631_track_files);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11631_track_titles);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11631_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11631_track_types);

        String filenameStr = "Podcast11631_playlist.json";

        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filenameStr);
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file too, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        playlistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshSpinner();
    }

    /**
     * Keeps the share item as a permanent action when shareMenuVisible and removes it otherwise.
     * The refresh item stays only when refreshNeeded, where a deferred spinner request starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, so a spinner requested before the menu existed can
        // start at this point.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * With a menu item, its action view is expanded and the deferred flag cleared; without one,
     * the flag stays set until onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else
        {
            // no menu item yet; start once the menu is created
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view when there is one and clears any deferred request, so a spinner
     * cannot start later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshProgressActive = false;
    }

    /**
     * Returns "podcast_event", built from the lower-cased "Podcast".
     */
    private static String buildEventName()
    {
        String result = "Podcast".toLowerCase() + "_event";
        return result;
    }

    /**
     * Negative positions are ignored. The episode screen opens on the tapped row after an
     * interstitial, launched through IntentLauncher, with the playlist passed through the
     * manager's static field.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast11631_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11631_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Runs in the background and reconciles the cache records with the files on disk and with the
     * service's playback state, using the playlist and services held when it starts. It checks for
     * cancellation before each item and returns whether the list needs redrawing.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needsUpdate = false;
            // The fields are copied into locals at the start, so a playlist or service swapped on
            // the main thread does not change mid-loop.
            final AudioCacheService audioCacheService = Podcast11631.this.audioCacheService;
            final Playlist playlist = Podcast11631.this.playlist;
            final AudioService audioService = Podcast11631.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                // Storage and download permissions are read once per run. Without storage, every
                // file check below reports the file missing.
                boolean bIsStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean bDownloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isActiveFragment = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), and
                    // the checks gated on isActiveFragment below do not run.
                    AudioItem current = isActiveFragment ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ++ii)
                    {
                        AudioItem playlistItem = playlist.getItem(ii);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean thisIsCurrentTrack = playlistItem.isSameAs(current);

                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone loses its keep
                                // flag, so the row no longer shows as downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean bFileExists = false;

                                    if (bIsStorageAvailable)
                                    {
                                        bFileExists = fileExistsForCache(audioCacheService, cacheItem.fileName);
                                    }

                                    if (!bFileExists)
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED status without the downloaded flag is resolved
                                    // from disk: an existing file is kept, and a missing one
                                    // resets the status to NONE. The list redraws either way.
                                    boolean bFileExists = false;

                                    if (bIsStorageAvailable)
                                    {
                                        bFileExists = fileExistsForCache(audioCacheService, cacheItem.fileName);
                                    }

                                    if (bFileExists)
                                    {
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }


                                    needsUpdate = true;

                                }

                                // The status is read from the cacheItem fetched above, so it
                                // reflects the record before the setState calls in this iteration.
                                CacheItem.CacheStatus state = cacheItem.status;
                                if (bDownloadAllowed && state == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track is reset to STOPPED.
                                    if (!isActiveFragment || !thisIsCurrentTrack)
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Other service states
                            // leave it unchanged.
                            if (isActiveFragment && thisIsCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                        needsUpdate = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                        needsUpdate = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // With no playback service, only the file-existence checks run; no play states
                    // are changed and no queued downloads resume.
                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ++ii)
                    {
                        AudioItem playlistItem = playlist.getItem(ii);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean bFileExists = false;

                                    if (bIsStorageAvailable)
                                    {
                                        bFileExists = fileExistsForCache(audioCacheService, cacheItem.fileName);
                                    }

                                    if (!bFileExists)
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean bFileExists = false;

                                    if (bIsStorageAvailable)
                                    {
                                        bFileExists = fileExistsForCache(audioCacheService, cacheItem.fileName);
                                    }

                                    if (bFileExists)
                                    {
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }


                                    needsUpdate = true;

                                }

                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = Podcast11631.this.audioCacheService;
            }
            
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The redraw is skipped for a cancelled task or when nothing changed.
            Boolean needsUpdate = (Boolean)result;
            
            if (!isCancelled() && needsUpdate && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
     * are synced with the service and redrawn. NOT_LOADED triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or holds the old local one, so it is handed the new list below.
                boolean sourcePlaylistSameAsCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The play order is read before the swap, so the old playlist's order carries
                // over; repeat is reset to OFF.
                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist newPlaylist = Podcast11631_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // The sync copies the service's current row and state into the new list before
                    // the view is redrawn and the list saved.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (sourcePlaylistSameAsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded leads to a full rebuild from the resource
                // arrays.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded playlist, except that no save is issued and the
                // spinner is stopped afterwards.
                boolean sourcePlaylistSameAsCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist newPlaylist = Podcast11631_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (sourcePlaylistSameAsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_STATE_FRAGMENT;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11631.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string goes through PlaylistStatus.valueOf; only ERROR_EXPANDING has
                // an effect here.
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action))
            {
            }

        }

    }

    /**
     * Ignores every service broadcast unless the service holds this playlist. It redraws on state
     * changes, moves the seek bar on position changes and shows service errors in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates go to the seek bar and time label only while the seek bar
                // reference is set.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and is kept in statusText, so it reappears
                // after recreation.
                String serviceMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (serviceMessage != null)
                    setTrackTitleText(serviceMessage);
            }

        }

    }

    /**
     * Keeps the list in step with the cache: it redraws on status changes, confirms deletions of
     * this playlist's files, restarts reconciliation on cache-file loads and toasts errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }

            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    if (playlist.indexOf(fromUri) != -1)
                    {
                        Toast.makeText(Podcast11631.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this screen loads trigger a new reconciliation and a
                // redraw.
                String filenameStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filenameStr != null)
                {
                    if (filenameStr.equals("audio_cache.dat")
                            || filenameStr.equals("Podcast11631_cache.dat"))
                    {
                        startCacheStatusTask();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                // Non-empty error messages from the cache service are shown as a long toast.
                String serviceMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (serviceMessage != null && serviceMessage.length() > 0)
                {
                    Toast.makeText(Podcast11631.this, serviceMessage, Toast.LENGTH_LONG).show();
                }
            }

        }

    }

}
