/*
 * Shows a podcast episode list in a RecyclerView and coordinates it with two bound services: a
 * playback service and an audio cache service. onStart binds both services and registers four
 * local broadcast receivers; onStop saves state, unbinds and unregisters them in the reverse
 * direction. The `playlist` field is either built in place from resource arrays or delivered by
 * the playlist manager service in answer to load and expand intents, whose broadcasts replace it,
 * merge it into the playback service and refresh the adapter. A CacheSyncTask matches cache
 * records against files on disk and the service's playback whenever either service connects or a
 * cache file is loaded. Context-menu, toolbar and button actions become play, pause, stop,
 * download, track-info, share and ringtone requests; the ringtone requests pass through a
 * write-settings step and then a storage-permission step.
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

public class Podcast11630 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this activity. onCreateItemContextMenu reads
     * it: while it is false, uncached tracks get no "download" or "download and play" entries,
     * although stream, pause, stop and rewind entries can still appear.
     */
    private static boolean downloadEnabled;
    /**
     * Static helper used by isParentReachable, which passes it this activity and the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Main state
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop for the cache
     * service. onStart checks it together with cacheBindRequested so the cache service is never
     * bound twice.
     */
    private boolean cacheBound;
    /**
     * Set just before bindService so that a second onStart, arriving before the connection
     * callback, does not bind again. onStop unbinds when either this flag or cacheBound is set,
     * which covers a bind that never connected.
     */
    private boolean cacheBindRequested;
    /**
     * Set to true when the framework asks for a non-configuration instance, and set back to false
     * in the next onPause.
     */
    private boolean configRetained;
    /**
     * The list the adapter shows. It can be replaced by a playlist built in onCreate, by one
     * delivered through PlaylistManagerReceiver, or by the service's own instance when the service
     * already holds the same playlist, so that shuffle order stays in step.
     */
    private Playlist playlist;
    /**
     * At most one sync task is kept in this field. Every restart cancels the previous task before
     * creating a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoadData;
    /**
     * True when the track resource arrays need expanding by the playlist manager service. It is
     * kept in instance state and decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts once both the playlist and
     * the playback service are available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Holds the refresh action item only while onCreateOptionsMenu has kept it in the menu. It is
     * null when the item was removed, and showRefreshProgress and hideRefreshProgress check for
     * that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the progress when it finds this flag set, and it is kept in
     * instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable, and it is kept in instance state.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the track-info dialog is requested until its OK button or cancel
     * listener runs. onSaveInstanceState stores it so the dialog's content and scroll position can
     * be restored.
     */
    boolean showingTrackInfo;
    /**
     * Gates both the context-menu "share" entry and the handling of MENU_ITEM_SHARE. While it is
     * false, neither appears nor acts.
     */
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays, shown as an action with
     * a share icon, or is removed.
     */
    private boolean shareMenuShown;

    // Used to set status text when there is no playable track
    private String statusText;

    // Pending request while asking for storage or settings permissions
    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest. Both hold -1 when no ringtone request is waiting, and
     * every path that abandons or completes a request resets the two together, so a stale track
     * index is not applied to a later grant.
     */
    private int pendingTrackIndex = -1;

    // Progress bar & info
    private SeekBar seekBar;
    /**
     * Found lazily with findViewById by the progress updater and the position broadcast handler,
     * because the view may not yet be available when those first run.
     */
    private TextView currentTimeView;

    // Toolbar Player
    private TextView trackTitleView;
    /**
     * Set from onToolbarSwatchReady unless the reported colour is -1.
     */
    private int toolbarColor;

    /**
     * One toast reused for shuffle and repeat messages, so quick repeated toggles change the text
     * of a single toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread. Runnables posted here from background callbacks therefore touch
     * views and dialogs safely on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Local broadcasts
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop.
     * The same pattern applies to the three receivers below, and it prevents double registration
     * across repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before onStart runs, so it is non-null whenever the receivers are
     * registered or unregistered.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display, captured once at the end of onCreate; it stays -1 if no
     * display is returned.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch and
     * not on recreation. -1 means no request. It is consumed once, by either the playback
     * connection callback or refreshAdapter, whichever has both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases the category name and appends a suffix, giving "podcast_event".
     */
    private static String getEventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts at -1 and is filled in onCreate from AppUtils. Share actions use it to name the app
     * when a track yields no text to share.
     */
    int podcastId = -1;

    // Services

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, selects the shared cache file and merges this
        // podcast's own cache file into it, hands the service to the adapter and restarts the sync
        // task so rows show current download states.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service instance through serviceReference, so
            // the activity can call its methods directly instead of sending intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared file is selected before the podcast-specific file is merged. onStart
            // repeats this same pair of calls when the service is already bound, so the cache
            // contents are refreshed on every start.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11630_cache.dat");

            // If the playback service is already playing this same playlist, auto play is switched
            // back on for it. Both references can still be null here because the two services
            // connect in no fixed order.
            if (playbackService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(playbackService.getPlaylist()))
                {
                    // Currently playing audio
                    playbackService.setAutoPlay(true);
                }
            }

            // The adapter can still be missing if the playlist has not been built yet. In that
            // case refreshAdapter passes the cache service on when it creates or updates the
            // adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            // An AsyncTask instance can run only once, so a running task is cancelled and a fresh
            // one is created. Its loops check isCancelled, so an old pass stops early instead of
            // racing the new one.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        // Marks the cache as unbound and removes the service from the adapter, so rows stop
        // querying a service that has gone away.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoadData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * True while the playback service is connected. playTrack binds when it is false, and onStop
     * unbinds when it or serviceBindRequested is set.
     */
    private boolean serviceConnected;
    /**
     * Set whenever a bind of the playback service has been requested, from onStart or playTrack,
     * so that onStart does not issue a second bind before the first one connects.
     */
    private boolean serviceBindRequested;

    /**
     * Playback service connection. On connect it decides whose playlist wins, restarts cache
     * syncing and carries out any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // If the service already holds a non-empty playlist that is the same as ours, the activity
        // adopts the service's instance, which keeps its current shuffle order. Otherwise the
        // activity's playlist is sent to the service. When `playlist` is still null, only the menu
        // is refreshed, and the PLAYLIST_LOADED handler pushes the playlist later.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            playbackService = (AudioService) binder.serviceReference.get();
            serviceConnected = true;

            if (playlist != null && playbackService != null)
            {
                // If service already has a playlist, there may be a
                // difference in random order (due to screen rotate, etc.)
                Playlist currentServicePlaylist = playbackService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentServicePlaylist))
                    {
                        // The activity drops its own copy in favour of the service's object, so
                        // both sides share one instance and later index changes are seen by both.
                        playlist = currentServicePlaylist;
                        // Every path that touches the service sets this same player type value
                        // before using it.
                        playbackService.playerType = 2;
                        playbackService.setAutoPlay(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Send playlist to service (only when service
                    // doesn't already have one)
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                    playbackService.setAutoPlay(true);
                }

                // Restarted here as well as in the cache connection, because the sync pass needs
                // both services and either one may connect last.
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launch intent takes priority over the generic "play
                // first track" request. Both flags are cleared, so a later refreshAdapter does not
                // start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Forces onPrepareOptionsMenu to run again so that "go to current track" shows only
            // now that the service state is known.
            supportInvalidateOptionsMenu();
        }

        // Only the connected flag is cleared. The playbackService reference is kept until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };

    /**
     * Non-null only while the cache service is bound. onStop clears it after saving the cache, and
     * every caller falls back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by the playback connection and cleared in onDestroy. onServiceDisconnected does not
     * clear it.
     */
    private AudioService playbackService;

    // Blink current time text if buffering
    private BlinkController blinkController = new BlinkController(
            new Runnable()
            {
                // Alternates the current-time text between visible and invisible on each call. The
                // BlinkController passed this runnable decides when it runs.
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        int visibility;
                        // blinkVisible flips after every call. Starting from false, the first call
                        // hides the text and sets the flag to true, and the second shows it again.
                        if (blinkVisible)
                        {
                            visibility = View.VISIBLE;
                        }
                        else
                        {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(visibility);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Blink phase for the runnable above. It starts false, so the first blink hides the text.
     */
    private boolean blinkVisible = false;

    // Update seek bar while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service's position into the seek bar and time text, then reschedules itself
        // one second later for as long as the service reports it is playing. Once playback stops,
        // the chain ends until something posts the runnable again.
        @Override
        public void run()
        {
            if (playbackService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = playbackService.getPosition();
                    // A position of -1 means no position is available. The bar is given -1, which
                    // ProgressBar clamps to its minimum, and the time text shows "0:00".
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Periodically update position display
                    if (playbackService.isPlaying())
                    {
                        // Posted on the seek bar rather than uiHandler. It needs no removal in
                        // onStop because the chain ends by itself when playback stops, and the
                        // runnable checks seekBar for null.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same one, so callers pass a fresh requestCode, such as
     * RequestCodes.next(), to keep one track's intent from reusing another's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index and player type. The
     * playlist id is added only when a playlist is given, and the title only when it is non-empty.
     * The intent also carries a PendingIntent that asks the playlist manager to load the saved
     * playlist file, so the service has a way to obtain the playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11630_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        // The nested load intent gets its own request code from RequestCodes.next(), so each play
        // intent carries a separate pending load intent.
        Intent loadPlaylistIntent = Podcast11630_PlaylistManager.buildLoadIntent(context, "Podcast11630_playlist.json");
        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent,
                0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);
        return intent;
    }

    /**
     * Builds a share line of the form "title (artist, album, date) uri" and wraps it in the
     * listening_to string. For example, title "Ep 1", artist "Host", no album and a date gives "Ep
     * 1 (Host, <abbreviated date>) <uri>". Without a title only the URI is used, and a null item
     * gives an empty message inside the wrapper.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = date != null && date.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or date
                // is non-empty. A bare title is followed directly by the URI.
                if (useArtist || useAlbum || useYear)
                {
                    String desc = title + " (";
                    if (useArtist)
                    {
                        desc += artist;
                        if (useAlbum)
                        {
                            desc += ", " + album;
                        }
                        if (useYear)
                        {
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // formats it as an abbreviated date for the current locale. The result
                            // of parse is used without a null check.
                            Date d = DateParser.parse(date);
                            desc += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    {
                        // Without an artist, the album leads and the date follows it after a
                        // comma.
                        if (useAlbum)
                        {
                            desc += album;
                            if (useYear)
                            {
                                Date d = DateParser.parse(date);
                                desc += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else
                        {
                            // With only a date, it is written straight after the opening
                            // parenthesis, with no leading comma.
                            if (useYear)
                            {
                                Date d = DateParser.parse(date);
                                desc += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    desc += ")";
                    title = desc;
                }

                // A space separates the title part from the URI.
                if (title.length() > 0)
                {
                    title += " ";
                }

                message = title + item.uri;
            }
            else
            {
                // Untitled items fall back to the URI alone. If the URI is also empty, the message
                // stays empty and only the listening_to wording remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Records the pending request and then takes one of three paths. It shows a rationale dialog
     * that leads to the system prompt, or it asks the system directly, or, when permission is
     * already held, it sets the sound immediately and clears the pending pair. The system prompt's
     * answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog is shown when the platform says the user should see an
                // explanation first, typically after an earlier refusal.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionRequest, which holds the same
                                        // request code stored at the start of this method, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Podcast11630.this,
                                                new String[]
                                                        { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, or any button other than OK, abandons the request by
                                    // clearing both pending fields.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing with back or a tap outside also clears the pending pair,
                            // so a later grant does not act on this track.
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission is already granted. The request code selects the RingtoneManager type,
            // and any other code does nothing, although the pending pair is cleared either way.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Podcast11630_playlist.json", passing
     * cacheLifetimeMillis as the maximum-age extra. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when track info was open and a day
     * otherwise, and onRestart passes a day.
     */
    private void loadPlaylist(long cacheLifetimeMillis)
    {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.action.LOAD",
                null, this, Podcast11630_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast11630_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheLifetimeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The item whose information is being fetched. It is kept in instance state, so onCreate can
     * tell that a lookup was in progress when the activity was recreated.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata lookup, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Marked volatile because it may be read and written from more than one thread. hasNewHtml
     * compares URIs against it, and it is kept in instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Shows track info for a live stream. The pending lookup state is cleared at once, and the
     * dialog swap is posted to uiHandler, so a background callback can call this method.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoLoadTask = null;
        pendingInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutcast = "";
                    // A null result and the StreamInfo.empty() instance, compared by reference,
                    // both fall back to the item's title with no status section.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song. For example "Radio" and "Song A" give "Radio", a
                        // blank line, and "Song A".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + eol + eol + info.getSongTitle() : item.title;
                        // A status of 0 is shown as offline and any other value as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections and shows only the stream status block and the description.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, stores its enum name under
     * "REPEAT_MODE" in a private preferences file, and shows the message as a toast when one is
     * given. Menu callers pass null and stay silent, while the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (playbackService != null)
        {
            playbackService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // The mode is stored by enum name. Renaming a Playlist.RepeatMode constant would
                // leave an old stored value that no longer matches.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // makeText is not expected to return null; the check only keeps setText from being
            // called on a missing toast.
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the service's playlist and to this playlist. A null or empty
     * message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message)
    {
        // Unlike repeat mode, shuffle mode is set directly on the service's playlist object and is
        // not written to preferences.
        if (playbackService != null && playbackService.getPlaylist() != null)
        {
            playbackService.getPlaylist().shuffleMode = order;
        }
        if (playlist != null)
        {
            playlist.shuffleMode = order;
        }
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // toast is non-null here because it was created just above when missing.
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * These three values serve both as runtime-permission request codes and as the
     * pendingPermissionRequest marker. requestStoragePermission and onRequestPermissionsResult map
     * each one to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It must differ from the permission codes
     * because onActivityResult switches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * ARGB colour values.
     */
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * Gate the ringtone, alarm and notification context actions. While one is false, choosing its
     * entry does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * Created in onCreateDialog and reused by onPrepareDialog to fill in fields and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are written by the info callbacks, read by onPrepareDialog, and
     * kept in instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, reset to 0 for each new track and restored after layout
     * by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The same click listener handles both OK and Cancel and tells them apart by the button code.
     * The separate cancel listener covers dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener l)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(l);
        builder.create().show();
    }

    /**
     * True for any non-null id that differs from lastBadHtml. For example, while lastBadHtml is
     * null every non-null id returns true, and a null id returns false.
     */
    private boolean hasNewHtml(String id)
    {
        return id != null && !id.equals(lastBadHtml);
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the toolbar title view,
     * looking that view up again whenever playTrack or onStop has cleared it.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the playback service. If the service holds a different
     * version of the same playlist, the loaded copy first takes over the playing track's position.
     * If the service holds an unrelated playlist, the method returns and the service keeps its
     * own.
     */
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        if (playbackService != null && loadedPlaylist != null)
        {
            Playlist activePlaylist = playbackService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.prepare();
                // Both receivers assign the loaded playlist to the `playlist` field before
                // calling, so this compares the service's playlist with the newly loaded one.
                if (!activePlaylist.isEqualTo(playlist))
                {
                    // An unrelated playlist in the service is left untouched. The early return
                    // skips setPlaylist as well.
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // Current playlist has been updated, so merge the changes
                    int currentIndex = activePlaylist.getCurrentIndex();

                    // Try to get back to same track if that position is invalid or different track
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex),
                            playbackService.getCurrentItem()))
                    {
                        AudioItem current = playbackService.getCurrentItem();
                        if (current != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(current);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded list, leaves the loaded playlist's
                    // own current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so that menus, which read playbackState, match
                // what the service is doing. This also runs when the two playlists are equal.
                loadedPlaylist.playbackState = playbackService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, so an idle service receives
            // the loaded playlist.
            playbackService.setPlaylist(loadedPlaylist);
            playbackService.playerType = 2;
        }
    }

    /**
     * Selects the track, then, when the adapter has an item for it and the service exists, pushes
     * the playlist to the service and sends a PLAY intent with the index and any saved resume
     * position. Without an item or a service, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        else
        {
            item = null;
        }

        if (item != null && playbackService != null)
        {
            playbackService.setPlaylist(playlist);
            playbackService.playerType = 2;
            playbackService.setAutoPlay(true);

            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                // A non-negative stored progress is passed on as the seek position so the episode
                // resumes where it stopped. A negative value means no saved position, and playback
                // starts from the beginning.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // Binding with the same PLAY intent reconnects the activity when the service was
            // unbound. BIND_AUTO_CREATE keeps the service alive while the activity is bound.
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the managed dialogs. Track info is an alert built from a layout whose contents
     * onPrepareDialog fills. The progress dialog's cancel listener cancels the lookup, so nothing
     * is shown after the user gives up.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo, so the dialog is not rebuilt
                        // on recreation and onPrepareDialog stops filling it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling while no lookup is running does nothing beyond the dialog's own
                // dismissal.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Runs on each showDialog. For track info it copies the saved strings into the layout and
     * hides every empty section. For the progress dialog it is the step that starts the metadata
     * lookup, so calling showDialog(DIALOG_GETTING_INFO) after setting pendingInfoItem is how a
     * lookup begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View contentView = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the layout exists. Otherwise the
                // dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null)
                {
                    contentView = trackInfoView;
                    TextView trackInfoTitleView = (TextView) contentView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null)
                    {
                        // An empty or missing title is replaced by the "no title" string rather
                        // than left blank.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(title);
                    }
                    {
                        // Each section, artist here and album, year, stream status and description
                        // below, has a heading, a divider line and a text view. All three are
                        // shown when the value is non-empty and set to GONE otherwise, so no
                        // heading appears without content.
                        View artistHeadingView = contentView.findViewById(R.id.artist_heading);
                        View artistLineView = contentView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) contentView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        // Album section, following the same show-or-hide rule.
                        View albumHeadingView = contentView.findViewById(R.id.album_heading);
                        View albumLineView = contentView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) contentView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        // Year section. Only file tracks fill it, from TrackInfo.year.
                        View dateHeadingView = contentView.findViewById(R.id.year_heading);
                        View dateLineView = contentView.findViewById(R.id.year_line);
                        TextView dateTextView = (TextView) contentView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (dateHeadingView != null)
                            {
                                dateHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (dateLineView != null)
                            {
                                dateLineView.setVisibility(View.VISIBLE);
                            }
                            if (dateTextView != null)
                            {
                                dateTextView.setText(trackInfoYear);
                                dateTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (dateHeadingView != null)
                            {
                                dateHeadingView.setVisibility(View.GONE);
                            }
                            if (dateLineView != null)
                            {
                                dateLineView.setVisibility(View.GONE);
                            }
                            if (dateTextView != null)
                            {
                                dateTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        // Stream status section. Only live streams fill it, through showTrackInfo.
                        View shoutcastHeadingView = contentView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = contentView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) contentView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        // The description is the only section that restores a scroll position,
                        // because it is the part long enough to need scrolling.
                        View descriptionHeadingView = contentView.findViewById(R.id.description_heading);
                        View descriptionLineView = contentView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) contentView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Scrolling before layout would have no content height to
                                // move through.
                                final ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // A copy is taken because the callbacks below clear the field.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null)
                {
                    // Live streams are queried through StreamInfoTask with a download listener. If
                    // hasNewHtml reports nothing new for the URI, the dialog is shown at once with
                    // empty stream info.
                    if (infoItem.isLiveStream())
                    {
                        if (hasNewHtml(infoItem.uri))
                        {
                            pendingInfoItem = infoItem;
                            Downloader.DownloadListener callback = new Podcast11630DownloadListener(this, infoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoLoadTask = streamTask;
                            streamTask.execute(infoItem.uri);
                            // Leaves the switch once the stream task has started. Its listener is
                            // expected to deliver the result later.
                            break;
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = infoItem;
                        // Callback for file tracks. It clears the lookup state, dismisses the
                        // progress dialog, copies title, album, artist and year from the result,
                        // and shows the track-info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            public void onTrackInfo(TrackInfo info)
                            {
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);

                                // A null result, or one with an empty title, falls back to the
                                // playlist item's title. The other fields become empty strings,
                                // which hides their sections.
                                trackInfoTitle = info != null && info.title.length() > 0 ? info.title : infoItem.title;
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = ""; // Only live streams carry Shoutcast info
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset tracks are read from the app's assets. With playlist folder
                        // "audio" and URI "ep1.mp3", the path opened is "audio/ep1.mp3", and with
                        // no folder it is just "ep1.mp3".
                        if (infoItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoadTask = assetTask;
                            try
                            {
                                String assetFilename = infoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFilename = folder + "/" + assetFilename;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch block below.
                                assetTask.execute(getAssets().openFd(assetFilename));
                            }
                            catch (IOException e)
                            {
                                // On failure the lookup state is cleared and
                                // Podcast11630ShowTrackInfoRunnable is posted for the item instead
                                // of the metadata callback.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Podcast11630ShowTrackInfoRunnable(this, infoItem));
                                }
                            }
                        }
                        else
                        {
                            // Any track that is neither a stream nor an asset is looked up by its
                            // URI through RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(infoItem.uri);
                        }
                    }
                }
                else
                {
                    // Reached when the progress dialog is prepared with no pending item, for
                    // example after a lookup was already finished or cancelled. Both dialogs are
                    // removed on the next loop pass.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each context entry is added with the action as its group id and the track index as its item
     * id, so the switch reads the action from the group and the track from the item id. An item id
     * of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Setting a sound is a two-step chain. Write-settings access is checked or
                // requested first, and onActivityResult resumes the chain; then the storage
                // permission is requested, and setRingtone finally runs.
                case MENU_ITEM_SET_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // lookup that fills the track-info dialog.
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Shares a plain-text line built by describeTrack. Failures to find the playlist
                // or item show a toast instead, and no share sheet opens.
                case MENU_ITEM_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-and-play for a downloadable non-stream item. A PLAY PendingIntent is
                // built for this track and handed to the cache service, so playback starts once
                // the download finishes.
                case MENU_ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.isLiveStream())
                            {
                                // A fresh request code keeps this pending play intent from being
                                // merged with one made earlier for another track.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(Podcast11630.this, playlist,
                                        trackIndex, audioItem.title, requestCode);
                                if (pendingIntent != null)
                                {
                                    // With a bound cache service, the download is requested
                                    // directly. Otherwise a DOWNLOAD intent starts the cache
                                    // service with the autoplay flag and the pending play intent
                                    // as extras.
                                    if (audioCacheService != null)
                                    {
                                        // Download and play in one task
                                        // if we can
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Otherwise let the cache service start and play when done
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                                Podcast11630.this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    // The next two calls' return values are not used. The
                                    // analytics event carries fixed category, action and label
                                    // strings.
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast11630");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download, with no autoplay, either through the bound service or through a
                // DOWNLOAD intent with autoplay set to false.
                case MENU_ITEM_DOWNLOAD:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                            Podcast11630.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Without one, choosing this entry does
                // nothing.
                case MENU_ITEM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file directly when the service is bound, or through a DELETE
                // intent otherwise. The cache service's DELETED broadcast later shows a toast.
                case MENU_ITEM_DELETE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                        Podcast11630.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Stop, pause and rewind act on the service only when this row is the current
                // track of the playlist the service is playing. Otherwise the entry does nothing
                // to playback.
                case MENU_ITEM_STOP:
                    if (playbackService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist())
                                && playlist.isCurrent(trackIndex);
                        if (isCurrentTrack)
                        {
                            playbackService.playerType = 2;
                            playbackService.setAutoPlay(true);

                            Intent intent = new Intent(playbackService.getStopAction(), null, this,
                                    playbackService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind seeks the playing track to 0 and clears its saved progress. For any other
                // track only the saved progress is cleared, which needs a bound cache service.
                // Rows are redrawn only when something changed.
                case MENU_ITEM_REWIND:
                    boolean rewound = false;
                    if (playbackService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist())
                                && playlist.isCurrent(trackIndex);

                        if (isCurrentTrack)
                        {
                            playbackService.playerType = 2;
                            playbackService.setAutoPlay(true);

                            playbackService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                rewound = true;
                            }
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_PAUSE:
                    if (playbackService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist())
                                && playlist.isCurrent(trackIndex);

                        if (isCurrentTrack)
                        {
                            playbackService.playerType = 2;
                            playbackService.setAutoPlay(true);

                            Intent intent = new Intent(playbackService.getPauseAction(), null, this,
                                    playbackService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stream and play both go through playTrack. Whether a track streams or plays from
                // cache is left to the playback service.
                case MENU_ITEM_STREAM:
                case MENU_ITEM_PLAY_TRACK:
                    playTrack(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast11630");
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true. Unknown groups have already returned through the
            // default case.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is published through the playlist
     * manager's static slot, because the intent carries only the index, and the launch goes
     * through the ad helper's interstitial. Negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int episodeIndex)
    {
        if (episodeIndex < 0)
        {
            return;
        }

        Class<?> targetClass;
        Intent intent;

        targetClass = Podcast11630_Episode.class;
        intent = new Intent(this, targetClass);
        // CLEAR_TOP reuses an episode activity already on the back stack instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);

        Podcast11630_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Context-menu group ids, used as the first argument of menu.add and matched in
     * onContextItemSelected. The track index travels separately as the item id.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY_TRACK = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Builds the per-track context menu. Track info is always offered for a valid index. With the
     * cache service bound, the playback and download entries depend on the track's cache state and
     * the service state, and share is added last when enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        // An index outside the playlist produces an empty menu, not even a header.
        if (!playlist.isValidIndex(trackIndex))
        {
            // Invalid selected item
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(MENU_ITEM_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        // Without a bound cache service, no playback or download entries are added; only track info
        // and share can appear.
        if (audioCacheService != null)
        {
            boolean currentItem;
            // noCache means the item can be downloaded, is not a local file and has no downloaded
            // copy. Such items get download and stream choices, and other items get play and
            // delete choices.
            boolean noCache = item != null && item.isDownloadable() && !item.isLocalFile()
                    && !audioCacheService.isDownloaded(item.uri);
            if (noCache)
            {
                if (downloadEnabled)
                {
                    CacheItem.CacheStatus status = audioCacheService.getState(item.uri);
                    // A download is offered only when the track is not already queued,
                    // downloading, downloaded or playing.
                    boolean downloadAllowed = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (downloadAllowed)
                    {
                        // Download-and-play is left out while the track is streaming. A plain
                        // download of the same track is still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_ITEM_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = audioCacheService != null
                        && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                // Cancel appears only during an active download.
                if (downloading)
                {
                    menu.add(MENU_ITEM_CANCEL_DOWNLOAD, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = audioCacheService.getState(item.uri);
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean streamAllowed = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (streamAllowed)
                {
                    menu.add(MENU_ITEM_STREAM, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }

                // A row is current only when the service is playing this playlist and the row is
                // that playlist's current index.
                currentItem = playbackService != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrent(trackIndex);

                if (currentItem && playbackService.isPlaying())
                {
                    menu.add(MENU_ITEM_PAUSE, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }

                // Stop shows for a playing or paused current track, with rewind added once the
                // position is past 0. Other tracks get rewind only when saved progress is above 0.
                if (currentItem && (playbackService.isPlaying() || playbackService.isPaused()))
                {
                    menu.add(MENU_ITEM_STOP, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);

                    if (playbackService != null && playbackService.getPosition() > 0)
                    {
                        menu.add(MENU_ITEM_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(MENU_ITEM_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }
            else
            {
                // Cached and local tracks read playlist.playbackState, which mergeServicePlaylist
                // copies from the service, instead of asking the service. The entries can
                // therefore lag until the next merge.
                currentItem = playbackService != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrent(trackIndex);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this is the current track and the state is Playing. A
                // paused current track gets both play and stop.
                if (!currentItem || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(MENU_ITEM_PLAY_TRACK, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (currentItem)
                {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(MENU_ITEM_PAUSE, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(MENU_ITEM_STOP, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }

                    if (playbackService != null && playbackService.getPosition() > 0)
                    {
                        menu.add(MENU_ITEM_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(MENU_ITEM_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered for any track with a downloaded copy.
                if (item != null && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(MENU_ITEM_DELETE_DOWNLOAD, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (this.shareEnabled)
        {
            menu.add(MENU_ITEM_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * their flags. If refresh progress was requested before the menu existed, it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is assigned only when the refresh item is kept, and otherwise set to
        // null. This is the state showRefreshProgress and hideRefreshProgress depend on.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called before each analytics event, but the event labels are fixed strings and do not use
     * the returned title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Actions that open another screen put their intent in `intent`, which is started once at the
     * end. A case that sets handled to false passes the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent = null;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Saves the list position and playback state first, then asks the playlist manager to
            // expand the playlist again. The result arrives through PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast11630");
                break;
            // Opens the episode screen for the current track, but only when the service is playing
            // this playlist and a current index exists. Otherwise a "no current track" toast is
            // shown.
            case R.id.goto_current_track:
                if (playlist != null && playbackService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(playbackService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentTrackIndex != -1)
                    {
                        Class<?> targetClass;
                        targetClass = Podcast11630_Episode.class;
                        intent = new Intent(this, targetClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast11630_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null)
                {
                    Toast.makeText(Podcast11630.this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            // Shuffle and repeat menu choices change the mode without a toast. With no playlist
            // they are reported as unhandled.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(order, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(order, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.stop:
                if (this.playbackService != null)
                {
                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this,
                            playbackService.getClass());
                    startService(stopIntent);
                }
                break;
            // Prefers the service's now-playing text, skipping the "no track" placeholder, with
            // the playing item's URI appended. Without an active service it describes the
            // playlist's current item, and if that yields nothing the text names the app.
            case R.id.share:
                String shareText = "";
                if (this.playbackService != null && playbackService.isActive())
                {
                    String nowPlaying = playbackService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = playbackService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = describeTrack(currentItem);
                        }
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Podcast11630.this, podcastId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        // A non-null intent marks the item as handled even if its case set handled to false.
        if (intent != null)
        {
            startActivity(intent);
            handled = true;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Transport buttons. Play, pause and stop need the playback service, while previous and next
     * either command the service or, when this playlist is not the one playing, move the local
     * cursor and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Sends this playlist and its current index to the service, or index 0 when there
                // is no playlist, and starts PLAY.
                if (playbackService != null)
                {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this,
                            playbackService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast",
                            "Play", "Podcast11630");
                }
            }
            else if (id == R.id.pause)
            {
                if (playbackService != null)
                {
                    Intent intent = new Intent(playbackService.getPauseAction(), null, this,
                            playbackService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (playbackService != null)
                {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this,
                            playbackService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlaybackActive is true only when the service holds this playlist. In that case
                // the service moves and plays; otherwise only the highlighted row moves.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(playbackService.getPreviousAction(), null, this,
                            playbackService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast11630.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(playbackService.getNextAction(), null, this,
                            playbackService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast11630.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes. SEQUENTIAL becomes SHUFFLE with an "on" toast,
                // and anything else becomes SEQUENTIAL with an "off" toast.
                Playlist.ShuffleMode order = getPlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                // With no playlist the mode is read as OFF, so a tap asks for ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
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
     * Saves the track-info dialog's state, including any lookup in progress and its scroll
     * position, along with the refresh flags and the status text. onCreate reads the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored trackInfoScrollY is what gets saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When returning to a stopped activity with an expandable playlist, ads resume and the
     * manager's stored status decides the next step. EXPANDED triggers another expansion, SAVED a
     * load that accepts a copy up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Podcast11630_PlaylistManager.readStatus(Podcast11630.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted and a
     * request is still pending, the chain continues to the storage-permission step. If not, the
     * pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Scrolls to the list position stored by savePlaybackState in this activity's private
     * preferences, or to the top when none is stored.
     */
    private void restoreScrollPosition()
    {
        // Scroll to the saved list position
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and, when there is a
     * playlist, its playback state name and current index. onPause and the refresh action both
     * call it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);

                    if (playlist != null)
                    {
                        // playlist.playbackState must be non-null here because its name() is taken
                        // without a check.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set in onCreate and read by the connection callbacks, receivers and onStop, which call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the list and restores saved state, then decides where the playlist comes from. If
     * the playlist manager is idle, an expandable playlist is loaded from its saved file and a
     * fixed one is built at once. If the manager is busy, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11630_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full layout when item contents change, which suits
        // the frequent notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1)
        {
            podcastId = AppUtils.getPodcastId(this);
        }

        // Restore state
        boolean isTrackInfoOpen = false;
        if (savedInstanceState != null)
        {
            isTrackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoOpen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                // A lookup that was still running counts as open, so the playlist reload below
                // asks for a fresh copy with maximum age 0.
                isTrackInfoOpen = true;
            }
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
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation, the auto-play request is
        // not repeated.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is neither loading nor expanding, this activity starts the work
        // itself. Otherwise it waits for the manager's broadcast.
        if (!Podcast11630_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Podcast11630_track_types, R.array.Podcast11630_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // MAX_AGE_MILLISECS is 0 while track info was open or loading, and a day
                // otherwise.
                long timeLimit = showingTrackInfo || isTrackInfoOpen ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(timeLimit);
            }
            else
            {
                // A fixed playlist is built here from the track file, title, description and type
                // arrays, with repeat off and the current shuffle order. It is shown immediately,
                // with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast11630/podcast_playlist_26";
                expander = expander.addTracks(this, R.array.Podcast11630_track_files, R.array.Podcast11630_track_titles, R.array.Podcast11630_track_descriptions, R.array.Podcast11630_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11630_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy, so only the flags are set. On recreation they were already
            // restored from the bundle and are left as they are.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Podcast11630_track_types, R.array.Podcast11630_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Expansion is still running, so refresh progress is shown, or queued until the menu
            // exists.
            if (Podcast11630_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Returns the local playlist's shuffle mode if there is a playlist, otherwise the service's
     * mode, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode order = null;
        if (order == null)
        {
            if (this.playlist != null)
            {
                order = this.playlist.shuffleMode;
            }
            else if (this.playbackService != null)
            {
                order = this.playbackService.getShuffleMode();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist and cache
     * service, then restores the scroll position. If both playlist and service exist, it carries
     * out any auto-play request, starting playback only when the service is stopped, or paused on
     * a different playlist, so an episode the user paused here is not restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast11630.this,
                    Podcast11630.this, Podcast11630.this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast11630));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && playbackService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());

                // For example, a service paused on another podcast switches to this one, while a
                // service paused on this playlist stays paused.
                if (playbackService.isStopped() || (playbackService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (autoPlayPending)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                    if (playbackService.isStopped() || (playbackService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrack(0);
                    }
                }
            }
            // Cleared only when both playlist and service exist. Until then the request waits for
            // the playback connection callback.
            autoPlayPending = false;
        }
    }

    /**
     * Listens to cache-service broadcasts and keeps the list and cache sync in step with
     * downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any status change redraws all rows, which re-read their state from the cache
            // service.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(uri);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion toast is shown only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOf(uri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast11630.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this activity loads are acted on. The sync task is
                // restarted and the rows redrawn so they match the newly loaded records.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast11630_cache.dat")))
                {
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast11630.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens to playback-service broadcasts. Every broadcast is ignored unless the service is
     * playing this playlist, so another podcast's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive())
            {
                return;
            }

            // A playback state change redraws the rows so play and pause indicators follow the
            // service.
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
                // Position updates move the seek bar and time text. They are dropped while seekBar
                // is null.
                if (seekBar != null)
                {
                    int newPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) Podcast11630.this.findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(newPos));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown in the toolbar title area through setStatusText, and
                // so are kept across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
            super();
        }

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

    /**
     * Receives the playlist manager's results: a loaded, not-loaded, expanded or error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because the check compares the service's
                // playlist with the old one. A service without a playlist counts as current.
                boolean isCurrentPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist()
                        .isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load. The shuffle order is read before
                // `playlist` is replaced, so the user's current choice carries over to the new
                // list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast11630_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    // Passes the loaded playlist back to the manager to be saved, after the
                    // service and the adapter have received it.
                    savePlaylist();

                    // The service is handed the playlist again when it was playing the old version
                    // or had none, which repeats the handover for those cases.
                    if (isCurrentPlaylist)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Playlist load failed, so expand and re-save
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Handled like a load, except that nothing is saved here, because expansion
                // already requested a save, and refresh progress is hidden.
                boolean isCurrentPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast11630_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();

                    if (isCurrentPlaylist)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when no playlist arrived, so the spinner cannot stay up
                // forever.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know. Only ERROR_EXPANDING changes the screen, by hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * remembered so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Progress starts in onCreateOptionsMenu once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and always drops any queued progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE intent, so
     * the manager can find the playlist when it handles the request.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.action.SAVE",
                null, this, Podcast11630_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast11630_playlist.json");
        Podcast11630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Reads the default play mode, binds the playback service and starts and binds the cache
     * service unless they are already bound or being bound, then registers the four local
     * receivers. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Binding with a START intent and BIND_AUTO_CREATE creates the playback service if
            // needed without sending it a play command.
            Intent start = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after this activity
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(audioCacheIntent);
            bindService(audioCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11630_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            // The filter also lists CANCELLED, which AudioCacheServiceReceiver does not handle
            // separately. All receivers use LocalBroadcastManager, so only broadcasts from inside
            // this app reach them.
            final IntentFilter audioCacheFilter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves the playlist when it is expandable and the manager is idle, cancels cache syncing,
     * unbinds both services, saves the cache, unregisters every receiver and drops view
     * references. onStart rebuilds all of these.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast11630_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind that was requested but never connected. Both flags are cleared
        // so the next onStart binds again.
        if (serviceConnected || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        // The adapter loses its cache reference before the service is unbound, so rows stop
        // querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // The cache is saved while the service reference is still held, because it is set to null
        // only after unbinding.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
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

        // These views are looked up again after the next start, which avoids keeping references to
        // views from a stopped screen.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached, passing "material" as
        // its style argument.
        return activityHelper.isReachable(Podcast11630.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Loads the banner ad into the content ad layout when the superclass signals that a delayed ad
     * load is due.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any metadata lookup so its callback cannot show a dialog on a destroyed activity,
     * and drops the playback service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        playbackService = null;
        super.onDestroy();
    }

    /**
     * Shows "go to current track" only while the service is playing this playlist and it has a
     * current index. The same test gates the action in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;
            Playlist playlist = this.playlist;
            if (playlist != null && playbackService != null)
            {
                boolean isPlaying = this.playlist.isSamePlaylist(playbackService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isPlaying && currentTrackIndex != -1)
                {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so restoreScrollPosition
     * finds recent values when the screen comes back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes a playlist template that holds only path, source, shuffle, repeat and item class,
     * then sends the manager the resource array ids to fill it from, the target file name and a
     * request to save after expanding. Refresh progress starts at once, and PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status ends it.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast11630.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast11630_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast11630.this);
        expander.path = "Podcast11630/podcast_playlist_26";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = Podcast11630.this
                .getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11630_Episode";
        Podcast11630_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11630_track_files);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11630_track_titles);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11630_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11630_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast11630_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    /**
     * True only when both playlist and service exist and the service holds the same playlist as
     * this activity.
     */
    private boolean isPlaybackActive()
    {
        return playbackService != null && playlist != null
                && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback. doInBackground reads the activity fields once, from a worker thread. It returns a Boolean
     * that tells onPostExecute whether the list rows need rebinding.
     */
    final class CacheSyncTask extends AsyncTask
    {

        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Boolean hasChanges = false;
            // The fields are read once into locals. The pass then works on these references even
            // if the activity replaces its fields while the task runs.
            final AudioCacheService audioCacheService = Podcast11630.this.audioCacheService;
            final Playlist playlist = Podcast11630.this.playlist;
            final AudioService playbackService = Podcast11630.this.playbackService;

            if (playlist != null && audioCacheService != null)
            {
                // These two storage flags are read once per pass. When external storage is
                // unavailable, no downloaded file counts as present.
                boolean useCache = StorageUtils.isExternalStorageAvailable();
                boolean allowDownloads = StorageUtils.isDownloadAllowed();

                if (playbackService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                    // When this playlist is not the one being played, the comparison item is
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentPlayingAudioItem = isCurrentPlaylist ? playbackService.getCurrentItem() : AudioItem.empty();

                    boolean hasLocalFile = false;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentPlayingAudioItem);
                            hasLocalFile = false;
                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, loses its keep-file flag.
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    hasLocalFile = useCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasLocalFile)
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    hasLocalFile = useCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (hasLocalFile)
                                    {
                                        // File is downloaded
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        // File does not exist in downloads, so it
                                        // can be re-queued for download
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are restarted when downloads are allowed, but
                                // only for downloadable non-stream items.
                                if (allowDownloads && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.isLiveStream())
                                    {
                                        // Restart a queued download
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !currentTrack)
                                    {
                                        // Track is not playing anymore, so
                                        // force UI to be updated
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's cache state is set from the live service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                            if (isCurrentPlaylist && currentTrack)
                            {
                                if (playbackService.isPlaying())
                                {
                                    if (playbackService.isStreaming())
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    hasChanges = true;
                                }
                                else if (playbackService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the file checks run, and playing and queued
                    // states are left as they are.
                    boolean hasLocalFile = false;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            hasLocalFile = false;
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    hasLocalFile = useCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasLocalFile)
                                    {
                                        audioCacheService.setKeepFile(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    hasLocalFile = useCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (hasLocalFile)
                                    {
                                        // File is downloaded
                                        audioCacheService.setKeepFile(uri, true);
                                    }
                                    else
                                    {
                                        // File does not exist in downloads, so it
                                        // can be re-queued for download
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return hasChanges;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled, so a
         * superseded task does not redraw.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updateViews = (Boolean) result;
            if (!isCancelled() && updateViews && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps each request code to a RingtoneManager type and sets the sound for the pending track
     * when the first result is a grant. Other codes go to the superclass. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so it is reported as
     * available.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks in turn that storage is mounted, that a playlist exists, that the index is valid and
     * that the item is not a live stream. A ringtone is also refused on devices without a phone
     * radio. The item, playlist folder and sound type then go to SetRingtoneService, and each
     * failure shows its own toast.
     */
    private void setRingtone(final int trackIndex, final int type)
    {
        if (isStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony. Notification and alarm sounds can
                    // still be set on a device with no phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeNameResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Records the pending request and asks the user to allow writing system settings. OK opens the
     * system screen for this app, and onActivityResult continues the chain. Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI limits the settings screen to this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Storage is usable only when its state equals MEDIA_MOUNTED. A read-only mount does not
     * count.
     */
    static private boolean isStorageMounted()
    {
        // External storage must be mounted
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Reports telephony unless the service reports PHONE_TYPE_NONE. A missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
        {
            // Assume telephony when the service is unavailable
        }
        else
        {
            int phoneType = tm.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    // No telephony radio
                    hasTelephony = false;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                default:
                    break;
            }
        }
        return hasTelephony;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int style)
    {
        // A colour of -1 is ignored and leaves the previous value in place.
        if (color != -1)
        {
            this.toolbarColor = color;
        }
    }
}
