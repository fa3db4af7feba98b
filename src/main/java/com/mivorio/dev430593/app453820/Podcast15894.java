/*
 * Runs a podcast episode list. It gets a playlist either from resource arrays or through the
 * playlist manager service, which loads the saved JSON file or else expands and saves a new one.
 * It shows the playlist through PlaylistAdapter, sends playback commands to a bound AudioService
 * and sends cache commands to a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters, so service fields can be null whenever the screen is stopped. The service
 * connections and playlist receivers reconcile this screen's playlist with the service's and
 * restart CacheSyncTask, while ringtone actions and track details run through permission steps and
 * managed dialogs 3 and 2.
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
 * Handles the player buttons through onClick, row taps through onEpisodeClick and per-row long
 * presses through onCreateItemContextMenu. The adapter receives this activity as its context and
 * as its listeners, so changing one of these interfaces changes what every row does.
 */
public class Podcast15894 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    private boolean retainingConfig;
    /**
     * Captured in onCreateOptionsMenu only while refreshActionNeeded is true, and null otherwise.
     * expandRefreshAction and collapseRefreshAction check it before touching the action view, so
     * they can run before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending-expand flag rather than a live state. expandRefreshAction sets it true only when
     * the menu item is not yet available, and onCreateOptionsMenu expands the item once it exists.
     * It is saved under StartProgressWhenActionReady, so a rotation during an expansion keeps the
     * progress shown.
     */
    private boolean refreshProgressShown;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is true only for
     * expandable playlists, set in onCreate or restored from the bundle.
     */
    private boolean refreshActionNeeded;
    /**
     * Result of Playlist.isExpandable over the track types and track files arrays. True sends the
     * activity through the playlist manager: load first, expand on failure, save on stop. False
     * builds the playlist in memory from resources, with no manager involved.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are present.
     * refreshList and onServiceConnected consume it and reset it to false, and onCreate clears it
     * on every creation.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshList or onServiceConnected first runs with both a playlist and a service handles it
     * and resets it to -1, so it is acted on at most once per fresh launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder's reference in onServiceConnected and cleared in onDestroy, not on
     * unbind. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Together with audioBindRequested, this tracks the bind. onStart binds only when both flags
     * are false, playTrack binds whenever this one is false, and onStop unbinds when either is set
     * and then clears both.
     */
    private boolean audioConnected = false;
    private boolean audioBindRequested = false;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart creates and registers a receiver when its field is null, and onStop unregisters it
     * and nulls the field, so start/stop cycles never register one twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set by cacheConnection once bound, and set back to null in onStop after the cache is saved.
     * While it is null, onContextItemSelected falls back to start intents for download,
     * download-and-play and delete.
     */
    private AudioCacheService audioCacheService;
    /**
     * Only one sync task runs at a time. Every place that starts a sync cancels the previous task
     * first, and onStop cancels the task and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Volatile, so writes made from StreamInfoDownloadListener.onError are visible to any thread
     * that reads the field. isNewBadHtml compares a stream uri with it, and onPrepareDialog skips
     * the stream lookup on a match. The value survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private AudioCacheApi adapterTask;
    /**
     * Obtained in onCreate. All four receivers register on this LocalBroadcastManager, so they
     * only see broadcasts sent through it within the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBinding becomes true when bindService is called, and cacheBound becomes true when the
     * connection arrives. onStart binds only while both are false, and onStop unbinds when either
     * is true and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean downloadEnabled;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and both do so only once the dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so runnables posted to it run on the main looper. showTrackInfoDialog and onPrepareDialog
     * post their dialog and toast work here.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog reapplies it after layout; each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved and
     * restored across recreation, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    int podcastId = -1;
    /**
     * The texts shown in dialog 2. Every producer sets all six together and uses empty strings for
     * the parts it lacks. onPrepareDialog hides the heading, divider and text of any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Ringtone action code (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission step. -1 in both means nothing is pending. Each decline, cancel, grant or failed
     * settings check resets both.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;
    /**
     * Last text put into the track_title view, kept so onCreate can reapply it after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    /**
     * The LayoutManager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It starts null and is then built from resources or taken from
     * the playlist manager. onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist, so index and state changes the service makes show up here.
     */
    private Playlist playlist;

    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One toast reused by setShuffleMode and setRepeatMode, so a quick series of toggles replaces
     * the text on screen instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Item whose details are being fetched for dialog 3; non-null means a lookup is in flight. It
     * is parcelled under GettingTrackInfo. A non-null value on restore makes onCreate load the
     * playlist with a max cache age of zero.
     */
    AudioItem pendingItem;
    /**
     * Running detail loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. Result callbacks and that cancel set it back to null.
     */
    TrackInfoTask activeLoader;

    /**
     * Gates for context-menu groups 1 to 3 in onContextItemSelected. A false flag makes that group
     * do nothing, yet the item is still reported as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Adds the share entry to each track's context menu and lets group 4 act.
     */
    private boolean shareEnabled = false;

    /**
     * Chooses whether onCreateOptionsMenu pins the share item as an action or removes it.
     */
    private boolean showShareAction = false;
    /**
     * Next visibility for the current-time view. The blink runnable applies it and then flips it,
     * so successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    private int rotation = -1;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    // toggles the visibility of the current time text
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current-time view has been looked up, which only the progress
            // updater and the position broadcast do.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntents are matched by
     * request code and intent identity, not by extras, so callers pass a fresh RequestCodes.next()
     * value. Reusing a code would hand back an earlier PendingIntent that still carries its old
     * track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String trackName, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackName), 0);
    }

    /**
     * Builds the PLAY command for AudioService. It always adds the track index and player type 2,
     * adds the playlist id only when a playlist is given, adds the manager prefix, and adds the
     * title only when it is non-empty. It also nests a PendingIntent that starts a load of the
     * saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        final Intent play = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        play.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        play.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            play.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        play.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15894_PlaylistManager.getPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            play.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackName);
        }
        final Intent playlistLoadIntent = Podcast15894_PlaylistManager.newLoadIntent(context,
                "Podcast15894_playlist.json");
        // A separate request code for the nested load PendingIntent, for the same matching reason
        // as in buildPlayPendingIntent.
        final int requestCode = RequestCodes.next();
        final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playlistLoadIntent, 0);
        play.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return play;
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist calls equal to
     * ours. It decides whether service broadcasts and the prev and next buttons concern this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Shows refresh progress by expanding the action view. Before the menu exists it only records
     * the request, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressShown = false;
        } else {
            this.refreshProgressShown = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a later
     * menu creation does not expand it again.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShown = false;
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before
     * startService, because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.action.SAVE",
                null, this, Podcast15894_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15894_playlist.json");
        Podcast15894_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen
     * receives only the index, so the playlist is first published through the manager's static
     * slot. CLEAR_TOP reuses an existing episode screen in the task rather than stacking another,
     * and the launch goes through AdLoader.showInterstitial with an IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast15894_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15894_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Creates the adapter on the first call. Later calls swap in the current playlist and, when
     * the cache service is bound, that service. It then restores the saved scroll position and, if
     * both a playlist and a service exist, handles any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {

            // The adapter takes the cache service as it is now, possibly null, and cacheConnection
            // supplies it later.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast15894));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(this.audioCacheService);
                }
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or is paused on another playlist.
            // Anything already playing, or our own playlist paused, is left alone. Example:
            // autoPlayTrack 3 with the service paused on a different playlist plays track 3, and
            // autoPlayTrack becomes -1 in either case.
            if (this.autoPlayTrack < 0) {
                if (!this.playFirstPending) {
                    return;
                }
                final boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or else paused on a playlist
                // that is not ours.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(0);
                }
            } else {
                final boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            // Cleared only when both a playlist and a service were present, so a request made
            // before either exists waits for the next call.
            this.playFirstPending = false;
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, with 0 when it was never saved.
     * Scrolling uses the layout manager, which onCreate creates before any refresh can run.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save the current listIndex, which is the top visible list position. This
        // will get restored in restoreListPosition().
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
            // screen, for example with an empty list or a single row taller than the view, and
            // that case is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state name and current index are stored beside the scroll
                    // position when a playlist exists. commit writes synchronously, so the values
                    // are on disk when the call returns.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast15894_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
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

    /**
     * A background of -1 is ignored, which keeps the previously stored toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            this.toolbarColor = background;
        }
    }

    /**
     * Sets up the list, restores saved state, then picks how to get the playlist. It asks the
     * manager to load when the playlist is expandable and the manager is idle. It builds the
     * playlist from resources when it is not expandable, and it waits for the manager's broadcast
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast15894_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, which spares a relayout of its parent on item updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an unset id. The id is read once and later used for the share fallback text.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getPodcastId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys match those written in onSaveInstanceState. Missing strings come back as null
        // and missing booleans as false.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a detail lookup was running when the activity was torn
            // down.
            gettingTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        final Intent launchingIntent = this.getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay the
        // autoplay request.
        if (launchingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;

        // When the manager is idle, this activity decides how the playlist is obtained; otherwise
        // the manager's later broadcast delivers it.
        if (!Podcast15894_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15894_track_types,
                    R.array.Podcast15894_track_files);
            if (this.playlistExpandable) {
                // start a load to get the playlist contents. When a saved playlist load
                // fails, the activity will start expanding a new playlist and save it.
                this.refreshActionNeeded = true;
                // The max cache age is 0 when a track info dialog or lookup is being restored, and
                // one day (86,400,000 ms) otherwise.
                this.startPlaylistLoad(this.showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable case: the playlist is built in memory from the four resource
                // arrays and shown at once, so no manager broadcast is involved.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast15894/podcast_playlist_12";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Podcast15894_track_files, R.array.Podcast15894_track_titles,
                        R.array.Podcast15894_track_descriptions, R.array.Podcast15894_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast15894_Episode";
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }


        } else {
            // the playlist manager service is active (in the background)
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags come from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast15894_track_types,
                        R.array.Podcast15894_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            // Reflects an expansion that is already under way. expandRefreshAction defers to the
            // menu if the menu does not exist yet.
            if (Podcast15894_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }

        }

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Connects this screen to AudioService. The service object is taken from the binder's
     * reference, which requires the service to run in the same process. The activity's playlist is
     * reconciled with the service's before any autoplay.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioConnected = true;
            {
                if (playlist != null && audioService != null) {
                    // An empty service gets our playlist. A service holding the same playlist wins
                    // instead, and we adopt its instance so the adapter sees the index and state
                    // changes the service makes. A different non-empty playlist is left playing.
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    } else {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }

                        }
                    }

                    // CacheSyncTask mirrors play states only when a service is present, so it is
                    // restarted now that the service is known, after the previous run is
                    // cancelled.
                    if (syncTask != null) {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    // Unlike refreshList, this path starts the requested track regardless of what
                    // the service is already doing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else {
                        if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }

                    }

                }
            }
            // Rebuilds the options menu so the visibility of goto_current_track reflects the
            // service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioConnected = false;
        }
    };

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // The service reads the shuffle mode from the playlist it plays.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        // A null or empty message skips the toast. The options-menu paths pass null, and the
        // shuffle button passes text.
        if (toastMsg != null && toastMsg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(toastMsg);
            this.toast.show();
        }
    }

    /**
     * Applies the mode to the service at once, then to our playlist. It then stores the mode's
     * name under REPEAT_MODE in the SoundBoardActivity preferences file, so the choice outlasts
     * the playlist instance.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMsg);
                this.toast.show();
            }
        }
    }


    /**
     * Asks the manager to load the saved playlist file no older than maxCacheAge. The playlist
     * receiver handles PLAYLIST_LOADED by adopting the result and PLAYLIST_NOT_LOADED by
     * expanding.
     */
    private void startPlaylistLoad(final long maxCacheAge) {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.action.LOAD",
                null, this, Podcast15894_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15894_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        this.startService(intent);
    }

    /**
     * Returns false for null and for the stored value. For example, with lastBadHtml equal to a
     * stream's uri, the stream lookup is skipped and the plain dialog is shown.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Turns stream details into the dialog fields and shows dialog 2. The loader and pending item
     * are cleared at once, while the dialog work is posted to the handler so it runs on the main
     * thread whichever thread calls this.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.activeLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // The empty marker is compared by identity, so only null or the instance
                    // returned by StreamInfo.empty() gives the title-only form.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        final String lineBreak = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song title. With an empty song title it is the item title
                        // alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        // Any non-zero status reads as online. The stream block has five lines
                        // joined by the platform line separator: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String status = getString(
                                (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which. The cancel listener covers a
     * back-press dismissal, which reaches neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with an item, that the item is not a live stream, and, for the ringtone type, that the
     * device has telephony. Each failure shows its own toast. If all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (Podcast15894.isExternalStorageMounted()) {
            if (this.playlist != null) {
                boolean isPlaylistTrack = this.playlist.isValidIndex(trackIndex);
                final AudioItem item = isPlaylistTrack ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // set as ringtone in background because this could take a while
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The type name is needed in the message, so an unsupported type would throw here.
            // Every caller passes one of the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int stringIndex;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                stringIndex = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringIndex = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringIndex = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return this.getString(stringIndex);
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android 6.0 (API 23) write-settings access comes with installation, so this returns
     * true. From API 23 on, the user must allow it for each app.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is held before acting. The
     * permission request code is the ringtone action itself (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type. The track comes from
     * pendingIndex.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        this.pendingGroup = ringtoneType;
        this.pendingIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first, and
            // only its OK button issues the request. Cancel or decline clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast15894.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingGroup = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: act now, mapping 1 to ringtone, 2 to notification and 3 to
            // alarm, then clear the pending state. Any other code does nothing.
            switch (ringtoneType) {
                case 1: {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingGroup = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Builds the context menu for one track. Each entry's group id is the action code read back in
     * onContextItemSelected, and its item id is the track index, so both methods must agree on the
     * numbers. Remote items not yet downloaded get download and stream choices and use the
     * service's live state. All other items get play, pause and stop based on playlist.playbackState, and
     * may offer delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // make sure the playlist hasn't changed length since this adapter last bound
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Track info (group 6) is offered for every valid index.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        // Without a bound cache service, only info and share can appear, since every other choice
        // depends on cache state.
        if (this.audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri)) {

                if (downloadEnabled) {
                    if (this.canDownload(trackIndex)) {
                        // Download-and-play is hidden while the item is streaming, but plain
                        // download stays available whenever canDownload allows it.
                        if (this.audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                if (this.canCancelDownload(trackIndex)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                if (this.canStream(trackIndex)) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Active means the service holds our playlist and this row is its current index.
                final boolean isActiveTrack = this.audioService != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex);
                if (isActiveTrack && this.audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the active track to be playing or paused, and rewind then also needs
                // a position past 0. In every other case, rewind appears when the cache holds a
                // saved progress above 0.
                if (isActiveTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                final boolean isActiveTrack = this.audioService != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex);
                // The state here comes from playlist.playbackState, not from the service's own
                // state methods.
                final AudioService.PlaybackState state = this.playlist.playbackState;
                // Example: for the active track while paused, play and stop appear but pause does
                // not, and rewind appears if the service position is past 0.
                if (!isActiveTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items the cache reports as downloaded.
                if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (this.shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs off the main thread and brings cache records in line with what is on disk and what the
     * audio service is doing. It uses the activity's fields as they are when it starts. It returns
     * true when any record changed, so onPostExecute can refresh the list. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            final AudioCacheService audioCacheService = Podcast15894.this.audioCacheService;
            final Playlist playlist = Podcast15894.this.playlist;
            final AudioService audioService = Podcast15894.this.audioService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are sampled once per run, not once
                // per item.
                final boolean hasExternal = StorageUtils.isExternalStorageAvailable();
                final boolean isOnline = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // counts as active.
                    final AudioItem activeItem = isPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The loop checks isCancelled on each pass, so a cancel stops it between
                    // items.
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isActiveTrack = item.isSameAs(activeItem);
                            if (audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses its keep flag.
                                if (cacheItem.downloaded) {
                                    boolean keep = false;
                                    if (hasExternal && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        keep = cacheFile.exists();
                                    }
                                    if (!keep) {
                                        audioCacheService.setKeepFile(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean keep = false;
                                    if (hasExternal && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        keep = cacheFile.exists();
                                    }
                                    if (keep) {
                                        audioCacheService.setKeepFile(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items resume downloading when downloads are allowed,
                                // skipping items that are not remote and live streams.
                                if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                            (!isPlaylist || !isActiveTrack)) {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The active row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. This runs whether or not the uri was
                            // already cached, and a stopped service leaves the row unchanged.
                            if (isPlaylist && isActiveTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and queued downloads and
                    // play-state marks wait for a later run.
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keep = false;
                                    if (hasExternal && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        keep = cacheFile.exists();
                                    }
                                    if (!keep) {
                                        audioCacheService.setKeepFile(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean keep = false;
                                    if (hasExternal && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        keep = cacheFile.exists();
                                    }
                                    if (keep) {
                                        audioCacheService.setKeepFile(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }

                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = audioCacheService;
            }
            // true when any cache state was changed
            return result;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled run, or one with no change, leaves the list alone. Otherwise the whole
            // adapter is redrawn, because the changed rows are not tracked.
            if (!isCancelled() && updated && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only and removed states are refused.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * track. Without a service or an adapter item, only that index changes. The cache's saved
     * progress, when it is 0 or more, goes along as SEEK_TO so playback resumes where it stopped.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                final int currentPosition = audioCacheService.getProgress(item.uri);
                if (currentPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", currentPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            this.titleView = null;
            // When not connected, the same intent is used to bind, so onServiceConnected
            // reconciles the playlist and restarts the sync once it arrives.
            if (!this.audioConnected) {
                this.audioBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing, and never without a cache service. The index must be valid, which the context menu
     * checks before calling.
     */
    private boolean canStream(int trackIndex) {
        if (audioCacheService != null) {
            final String uri = this.playlist.getItem(trackIndex).uri;
            final CacheItem.CacheStatus status = audioCacheService.getState(uri);
            return status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return false;
    }


    /**
     * Same shape as canStream, except that a queued item is excluded and a streaming one is
     * allowed.
     */
    private boolean canDownload(int trackIndex) {
        if (audioCacheService != null) {
            final String uri = this.playlist.getItem(trackIndex).uri;
            final CacheItem.CacheStatus status = audioCacheService.getState(uri);
            return status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return false;
    }

    /**
     * True only while the cache reports DOWNLOADING.
     */
    private boolean canCancelDownload(int trackIndex) {
        if (audioCacheService != null) {
            final String uri = this.playlist.getItem(trackIndex).uri;
            return audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;
        }
        return false;
    }

    // takes over the current track and state from the playlist the audio service is playing
    private void setCurrentPlaylistInternal(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no playlist, the new
        // list is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list equals ours, the index is left untouched. When it is a
                // different playlist altogether, the method returns and the service keeps what it
                // is playing.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still names the service's current
                    // item. Otherwise that item is searched in the new list, first as an item,
                    // then by uri. Example: service index -1 with current item X, which sits at 2
                    // in the new list, sets index 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service, so the new list reports the same
                // state the service is in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached after every check above except the early return, so the service ends up
            // holding the new list with player type 2.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position for restoreListPosition.
        this.saveListPosition();

        this.retainingConfig = false;

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Prefers our playlist's mode, then the service's mode, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status expands again, a SAVED status
        // reloads with a one-day limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.resume();

            final PlaylistStatus status = Podcast15894_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // this will load unless no cache or older than 24 hours
                // in which case, start expanding when loading fails
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when it is
     * non-null, so its absence on restore means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // no offset is stored, and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getDefaultPlayMode(this);


        // Binds with the START action and player type 2. Setting the flag before bindService keeps
        // a second onStart from binding again while this bind is pending.
        if (!this.audioConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; Android keeps a started service alive until it is stopped.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast15894_cache.dat");
        }

        // Receivers are created only when absent, matching the unregister-and-null in onStop.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();


        // Saves only expandable playlists, and not while the manager is saving or expanding;
        // expansions started by expandPlaylist already ask for a save afterwards.
        if (this.playlistExpandable && !Podcast15894_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds when connected or when a bind is still pending, and clears both flags.
        if (this.audioConnected || this.audioBindRequested) {
            unbindService(this.audioConnection);

            this.audioConnected = false;
            this.audioBindRequested = false;
        }

        // The cast selects the AudioCacheApi overload of setCacheService. The adapter is detached from
        // the cache before the cache is saved and released.
        final PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Saving happens after the adapter is detached and before the unbind, while the service
        // reference is still held.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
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

        // Views cached in fields are dropped so the next start looks them up again, and the
        // refresh progress is collapsed.
        this.titleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running detail lookup and forgets the pending item before the activity goes
        // away.
        if (this.activeLoader != null) {
            this.activeLoader.cancel(true);
            this.activeLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result
     * to the playlist file. The published template carries only path, source, modes and item
     * class, built without addTracks. Progress stays shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast15894_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast15894/podcast_playlist_12";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast15894_Episode";
        Podcast15894_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15894_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15894_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15894_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15894_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15894_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.expandRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Share is pinned as an always-visible action when showShareAction is set, and removed
     * otherwise. The refresh item is captured only when needed, replaying a deferred expand.
     * Otherwise it is removed and its field nulled, so expand and collapse only record the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show share action
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh action
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShown) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ids this switch does not handle go to the base class, as do repeat and shuffle choices made
     * without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        final int itemId = item.getItemId();

        Intent intent = null;
        int index;
        switch (itemId) {

            case R.id.refresh:
                // expand the playlist in background
                this.saveListPosition();
                this.expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast15894");
                handled = true;
                break;

            case R.id.goto_current_track: {
                // Opens the playing track's page only when the service holds our playlist with a
                // current index; otherwise a toast is shown.
                boolean isPlayingPlaylist = this.playlist != null && this.audioService != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                index = isPlayingPlaylist ? this.playlist.getCurrentIndex() : -1;

                if (isPlayingPlaylist && index != -1) {
                    // show detail page for currently playing track
                    intent = new Intent(this, Podcast15894_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast15894_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // Sends the service's stop action whatever playlist it is playing.
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent audioIntent =
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // With an active service, the share text is the now-playing title, unless it is
                // empty or the no-track text, followed by the current item's uri. Otherwise it is
                // describeTrack of our current item. If the text is still empty, the app name is
                // used. Example: title T and uri U give listening_to(T), a space, then U.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem activeItem = this.audioService.getCurrentItem();
                    if (activeItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += activeItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem activeItem = this.playlist.getCurrentItem();
                    text = this.describeTrack(activeItem);
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;

            }

            // Repeat and shuffle menu choices count as handled only when a playlist exists;
            // without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The permission is
        // checked again instead of relying on resultCode, and a grant continues to the storage
        // permission step for the pending track.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingGroup != -1 && this.pendingIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingGroup, this.pendingIndex);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone actions passed as request codes. Only a grant of the first
        // permission acts, using pendingIndex, and any other code goes to the base class. The
        // pending state is cleared afterwards in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingGroup = -1;
        this.pendingIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides goto_current_track unless the service holds our playlist and it has a current
        // index. onServiceConnected and the playlist receiver invalidate the menu so this runs
        // again.
        final MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            final boolean isPlayingPlaylist = this.playlist != null && this.audioService != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            final int index = isPlayingPlaylist ? this.playlist.getCurrentIndex() : -1;
            currentTrackItem.setVisible(isPlayingPlaylist && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play hands our playlist to the service and plays its current index; with no playlist,
        // the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {

                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;

                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final Playlist currentPlaylist = this.playlist;
                int currentTrack = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15894");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent audioIntent =
                        new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // if playlist is currently playing the go to the previous track
            // otherwise just show the previous track details
            if (this.isPlayingPlaylist()) {
                Intent audioIntent =
                        new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(audioIntent);
            } else {
                // When our playlist is not in the service, only the playlist's own position moves,
                // and the list redraws to show it.
                if (this.playlist != null) {
                    this.playlist.previous();

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // if playlist is currently playing the go to the next track
            // otherwise just show the next track details
            if (this.isPlayingPlaylist()) {
                Intent audioIntent =
                        new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(audioIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-state toggle. With no playlist the current mode comes from getShuffleMode, but
            // the new mode only lands on a playlist if one exists.
            if ((this.playlist != null ? this.playlist.shuffleMode : this.getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // mode reads as OFF, so a tap sets ONE_TRACK on the service and in preferences.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means the entry does not belong to a track row, so it goes to the base class.
        // Otherwise the id is the track index, and the group id is the action set in
        // onCreateItemContextMenu.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            // Ringtone actions first need write-settings access, then storage permission, and each
            // step carries the action and track in pendingGroup and pendingIndex.
            case 1: { // Ringtone
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(2, trackIndex);
                    }
                }

                break;
            }
            case 3: { // Alarm sound
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(3, trackIndex);
                    }
                }

                break;
            }

            case 4: { // share
                intent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem activeItem = this.playlist.getItem(trackIndex);
                        if (activeItem != null) {
                            String text = this.describeTrack(activeItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.podcastId));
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
                        this.startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    // show info about the track
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }

                break;
            }

            // Download-and-play builds a play PendingIntent for this track and gives it to the
            // cache. It goes directly to a bound cache, or inside a DOWNLOAD intent when the cache
            // is not bound. Non-remote and live-stream items are skipped.
            case 11: { // download and play
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Each download-and-play gets its own request code, so PendingIntents for
                    // different tracks stay distinct.
                    final int requestCode = RequestCodes.next();
                    final PendingIntent pendingIntent = Podcast15894.buildPlayPendingIntent(this, this.playlist,
                            trackIndex, audioItem.title, requestCode);
                    if (pendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            // request download and play using the PendingIntent contained in the Intent
                            final Intent fakeDownloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            fakeDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            fakeDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            fakeDownloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(fakeDownloadIntent);

                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast15894");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case 12: { // download
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    final Intent downloadIntent;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false);
                    } else {
                        downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }

                break;
            }

            case 13: { // cancel download
                // Cancel needs a bound cache, since there is no intent fallback for it.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem activeItem = this.playlist.getItem(trackIndex);
                    if (activeItem != null) {
                        this.audioCacheService.cancelDownload(activeItem.uri);
                    }
                }
                break;
            }

            // Stream and play both go through playTrack, where the cache's saved progress decides
            // the start position.
            case 14: // stream
            case 15: { // play
                playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15894");
                break;
            }

            case 16: { // pause
                // Pause acts only on the active row of our playlist; for any other row nothing is
                // sent.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);

                    intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    final Intent audioIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            // Rewind requires the service and a playlist, even for a row that is not active. For
            // the active row it seeks to 0 and clears the saved progress; for any other row it
            // only clears the saved progress. Either way the list redraws, provided the cache is
            // bound.
            case 18: { // rewind to beginning

                boolean doUpdate = false;

                if (audioService != null && playlist != null) {

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }

                        doUpdate = true;
                    } else if (this.audioCacheService != null) {
                        // reset the saved position if not playing this track
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete removes the downloaded file through the bound cache, or through a DELETE
            // intent when the cache is not bound.
            case 19: { // delete downloaded file
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    Intent deleteIntent;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteFile(audioItem.uri);
                    } else {
                        deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            }
            // Unknown groups go to the base class. Every handled group returns true, even when a
            // guard stopped it from acting.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }


    /**
     * Managed dialogs: 2 shows track details and 3 is the progress shown while details load.
     * onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a later save does
            // not bring the dialog back.
            case 2: {
                // create view for dialog if needed
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // AlertDialog with a close button
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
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
                        }).create();
            }
            // The cancel listener acts only while a loader exists: it cancels the loader, clears
            // the pending item and removes the dialog, so the next request builds a fresh one.
            case 3: {
                // show a wait cursor while task is running
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast15894.this.activeLoader != null) {
                            Podcast15894.this.activeLoader.cancel(true);
                            Podcast15894.this.activeLoader = null;
                            pendingItem = null;
                            Podcast15894.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {

            }
        }
        return super.onCreateDialog(id);
    }



    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. The title falls back to the
        // no-title string. The artist, album, year, stream and description sections each show
        // their heading, divider and text only when their string is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // show the dialog and scroll to the correct position
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout there is no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final Downloader.DownloadListener callback = new StreamInfoDownloadListener(this, item);
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.activeLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.activeLoader = assetTask;
                        try {
                            final String assetName = item.uri;
                            // The asset path joins the playlist folder and the uri with a slash
                            // when the folder is non-empty. For example, folder audio and uri
                            // ep1.mp3 open audio/ep1.mp3.
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            final String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.activeLoader = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast15894.this.removeDialog(3);
                                        Toast.makeText(Podcast15894.this,
                                                Podcast15894.this.getString(R.string.metadata_error_reading_file, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.activeLoader = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast15894.this.removeDialog(3);
                        Toast.makeText(Podcast15894.this,
                                Podcast15894.this.getString(R.string.metadata_no_info_available),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Records the request, explains why, and on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult continues from there. Decline or cancel clear
     * the pending state.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int trackIndex) {
        this.pendingGroup = ringtoneType;
        this.pendingIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingGroup = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Builds share text: the title, then album, year and formatted date in parentheses when any
     * are present, then a space and the uri, all placed into the listening_to string. Year and
     * publicationDate both read item.date, so a date shows once raw and once formatted; for
     * example title T, album A, date D gives T (A, D, formatted D) uri. With no title the uri
     * alone is used.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            // track title
            final String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                // album and year, if any
                String infoText = trackName;
                final String album = item.album;
                final String year = item.date;
                final String publicationDate = item.date;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasPublicationDate = publicationDate != null && publicationDate.length() > 0;
                final boolean hasInfo = hasAlbum || hasYear || hasPublicationDate;
                if (hasInfo) {
                    infoText += " (";
                    if (hasAlbum) {
                        infoText += album;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                        if (hasPublicationDate) {
                            final Date date = DateParser.parse(publicationDate);
                            infoText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        infoText += year;
                        if (hasPublicationDate) {
                            final Date date = DateParser.parse(publicationDate);
                            infoText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasPublicationDate) {
                        final Date date = DateParser.parse(publicationDate);
                        infoText += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    infoText += ")";
                }
                if (infoText.length() > 0) {
                    infoText += " ";
                }
                infoText += item.uri;
                result = infoText;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Shows the service position on the seek bar and time label, with 0:00 when the service
     * reports -1. It reposts itself on the seek bar every 1000 ms only while the service is
     * playing, so a pause or stop ends the chain.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect, the cache adopts audio_cache.dat as its current file and merges this podcast's
     * file into it, in the same order onStart uses. It is then given to the adapter, and the sync
     * restarts. On disconnect the adapter is detached and cacheBound cleared, while cacheBinding
     * stays set.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15894_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            adapterTask = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Applies the manager's results. Loaded and expanded playlists replace ours, with repeat reset
     * to OFF and shuffle taken from the old playlist through getShuffleMode, which is read before
     * the replacement.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and holds
                // either no playlist or the same one as our old list. It decides whether the new
                // list is handed to the service.
                final boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Podcast15894_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistInternal(playlist);
                    refreshList();
                    // A loaded playlist is saved back through the manager. The expanded branch
                    // below does not save, since expansion is started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Podcast15894_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistInternal(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress collapses even if the manager had no playlist to hand over.
                collapseRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast15894.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf needs the extra to be an exact PlaylistStatus name and throws
                    // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes anything.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default: {

                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in line with cache events. Status changes redraw the list, and a deletion toasts
     * only for a uri in our playlist. A reload of either of the two cache files restarts the sync
     * and redraws, and non-empty error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // update list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                        playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast15894.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (cacheName != null && (cacheName.equals("audio_cache.dat") ||
                        cacheName.equals("Podcast15894_cache.dat"))) {
                    if (syncTask != null) {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast15894.this, error, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds our playlist. State changes redraw the
     * list, position changes move the seek bar and time label when the seek bar exists, and errors
     * go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // ignore
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

/**
 * Holds the host and the item so run can later fill dialog 2 from the item alone.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    final Podcast15894 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast15894 host, AudioItem audioItem) {
        podcast = host;
        item = audioItem;
    }

    /**
     * Shows the item's own title and description with no lookup. The pending item is cleared right
     * after the loader, before the new fields are set.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.activeLoader = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

/**
 * Listener for the StreamInfoTask that onPrepareDialog creates. Stream details go through
 * showTrackInfoDialog, which does its UI work through the host's handler.
 */
static final class StreamInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast15894 podcast;
    final AudioItem item;

    StreamInfoDownloadListener(Podcast15894 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError(String result, int status) {
        // Only these statuses keep the stream's address in lastBadHtml; other results are
        // ignored.
        if (status == Downloader.ERROR_HTTP_STATUS || status == Downloader.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = result;
        }
    }
}

/**
 * Removes the progress dialog and shows the failure toast, holding only the host.
 */
static final class TrackInfoFailedRunnable implements Runnable {
    final Podcast15894 podcast;

    TrackInfoFailedRunnable(Podcast15894 host) {
        podcast = host;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/**
 * Fills dialog 2 from loaded tags. Title and description come from the item, and artist, album and
 * year come from trackInfo, or are empty strings when trackInfo is null, which hides those
 * sections. pendingItem is cleared before showDialog, so a save after this point does not restart
 * a lookup.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast15894 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast15894 host, AudioItem audioItem) {
        podcast = host;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.activeLoader = null;
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }
}
}
