/*
 * Lists podcast episodes in a RecyclerView and drives their playback, downloads, sharing, system
 * sounds and track-info dialogs. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers. onStop unbinds and unregisters them, so service references and
 * flags may be null or false between those calls. The playlist is either built at once from
 * resource arrays or loaded or expanded by Podcast14200_PlaylistManager, which answers by
 * broadcast and hands the list over through its shared-playlist slot. Menu choices become direct
 * service calls or service intents, and CacheSyncTask reconciles cache states with the list in the
 * background.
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
 *  Activity that lists the podcast episodes and controls their playback, downloads and sharing.
 */
public class Podcast14200 extends MivorioActivity implements
                                            View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
                                            PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent can be reached, passing the key "material" as it stands.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Passed to AppUtils.getAppName to build the fallback share text used when no track text could
     * be produced, both in the context-menu share and in the toolbar share action.
     */
    int sourceIndex = -1;

    /** The playlist shown in this activity */
    private Playlist playlist;

    /** The pending permission request (1 ringtone, 2 notification sound, 3 alarm sound) */
    private int pendingPermissionGroup = -1;

    /** The pending permission track index */
    private int pendingPermissionItem = -1;

    /** Default type of player specified in preferences */
    private PlayMode playerType = PlayMode.STREAM;

    /** Used to show notification texts */
    private Toast toast = null;

    /**
     * Holds the episode rows; many methods cast its adapter to PlaylistAdapter, so an adapter of
     * another type would throw ClassCastException there. The adapter is created lazily by
     * refreshPlaylistAdapter, so getAdapter() may still return null and callers check for it.
     */
    protected RecyclerView recyclerView;

    /**
     * savePlaybackState reads the first completely visible row from it and restoreScrollPosition
     * scrolls it back to that row, so the list position survives leaving and returning to the
     * activity.
     */
    protected LinearLayoutManager layoutManager;

    private int primaryTextColor = -536870913;

    private int secondaryTextColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so almost every player action checks it for null and does
     * nothing, or falls back to a local change, until the connection arrives.
     */
    private AudioService audioService;

    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean audioServiceBound = false;

    /**
     * Set before bindService so a second onStart while the connection is still pending does not
     * bind twice; onStop unbinds when either this or audioServiceBound is set, then clears both.
     */
    private boolean audioServiceStarting = false;


    /**
     * Reference to the bound cache service, taken from the binder on connect and nulled in onStop
     * after the cache has been saved.
     */
    private AudioCacheService audioCache;
    /**
     * True between the cache connection and its disconnect or onStop; onStart uses it to decide
     * between binding again and just reloading the cache files.
     */
    private boolean audioCacheBound;
    /**
     * Set in onStart before the cache service is started and bound, so the start and bind happen
     * once per onStart/onStop pair even before the connection callback arrives.
     */
    private boolean audioCacheStarted;
    private AudioCacheApi cacheProvider;

    /**
     * These three flags gate the context-menu groups 1 to 3 in onContextItemSelected; with a flag
     * false, selecting that group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * Gates both adding the share entry (group 4) to the item context menu and acting on it when
     * chosen.
     */
    private boolean shareEnabled = false;
    /**
     * When true the toolbar share item is forced to show as an action with the share icon; when
     * false onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Static, so it is shared by every instance; when false the context menu offers neither
     * "download and play" nor "download" for remote tracks.
     */
    private static boolean downloadEnabled;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, which happens only when
     * needRefreshAction is set; startRefreshSpinner defers its work while this is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which keeps registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Records that a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean refreshProgressPending;

    /**
     * Flipped on each blink tick so that two consecutive runs hide and then show the current time
     * text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the track-info callbacks post through it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * True when the playlist can be expanded from resources; it decides whether the refresh menu
     * item is kept, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /** Positioning for Progress Bar */
    private SeekBar seekBar;
    /**
     * Looked up lazily by showStatusText and set back to null in onStop and after playTrackAt, so
     * the next status message looks the view up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Requests that track 0 be played once the service and playlist are both ready; cleared after
     * it is acted on by onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling, and
     * saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Keeps the last toolbar swatch color reported by onToolbarSwatchReady; a report of -1 leaves
     * the previous value in place.
     */
    private int toolbarSwatchColor;

    /**
     * Scroll offset of the track-info description, saved on recreation and reapplied by
     * onPrepareDialog after the layout pass.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or the tag callback, saved in the instance
     * state, and shown by onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text shown in the track title view; kept so it can be saved and shown again after
     * recreation.
     */
    private String statusText;
    /**
     * The running cache sync, if any; startCacheSync cancels it before starting a new one and
     * onStop cancels it and clears the field.
     */
    private Podcast14200.CacheSyncTask cacheSyncTask;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays; when true the playlist
     * is loaded or expanded by the manager service rather than built directly, and onStop saves
     * it.
     */
    private boolean playlistExpandable;

    /**
     * The item whose details dialog 3 is fetching. It is saved as a parcelable, and when restored
     * it forces the track info to count as showing in onCreate so the playlist is loaded with a
     * zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup for track details; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /** The last html that we tried to get track info from, but didn't get valid info */
    volatile String lastBadHtml;

    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChangeRetained;

    /**
     * Rotation of the default display, recorded at the end of onCreate; it stays -1 when no
     * display is available.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none. onServiceConnected and refreshPlaylistAdapter each consume it once and reset
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service; on connect it reconciles the playlist with the one the
     * service holds and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is always cast to ServiceBinder, so a binder of another type throws
            // ClassCastException here. The service reference may come back null, which the check
            // below tolerates.
            Podcast14200.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Podcast14200.this.audioServiceBound = true;

            // Nothing is reconciled until both the playlist has loaded and the binder produced a
            // service; otherwise only the options menu is refreshed below.
            if (Podcast14200.this.playlist != null && Podcast14200.this.audioService != null)
            {
                final Playlist servicePlaylist = Podcast14200.this.audioService.getPlaylist();
                // A service holding a non-empty list either shares our playlist, in which case its
                // instance is adopted so both sides see the same position and state, or plays
                // another list and is left untouched. An empty or missing service list instead
                // receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // the service already plays this playlist, use its copy
                    if (Podcast14200.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Podcast14200.this.playlist = servicePlaylist;
                        Podcast14200.this.audioService.playerType = 2;
                        Podcast14200.this.audioService.setAutoPlay(true);

                        final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14200.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    Podcast14200.this.audioService.setPlaylist(Podcast14200.this.playlist);
                    Podcast14200.this.audioService.playerType = 2;
                    Podcast14200.this.audioService.setAutoPlay(true);
                }

                // The cache sync runs after the service is known so it can mirror the player state
                // onto the current track's cache entry.
                startCacheSync();

                // An explicit track wins over the generic request: with autoPlayTrack = 3 track 3
                // plays and both requests are cleared; with -1 and autoPlayPending set, track 0
                // plays.
                if (Podcast14200.this.autoPlayTrack >= 0)
                {
                    playTrackAt(Podcast14200.this.autoPlayTrack);
                    Podcast14200.this.autoPlayTrack = -1;
                    Podcast14200.this.autoPlayPending = false;
                }
                else if (Podcast14200.this.autoPlayPending)
                {
                    playTrackAt(0);
                    Podcast14200.this.autoPlayPending = false;
                }
            }

            // The options menu is rebuilt so goto_current_track visibility reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
            // it, so the null checks elsewhere still pass.
            Podcast14200.this.audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it loads the cache files, hands the service to
     * the adapter and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Podcast14200.this.audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Podcast14200.this.audioCacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it; the same two calls are repeated in onStart when the connection
            // already exists.
            Podcast14200.this.audioCache.setCurrentFile("audio_cache.dat");
            Podcast14200.this.audioCache.loadAndMerge("Podcast14200_cache.dat");

            // Auto-play is re-enabled only when the audio service is playing this same playlist.
            if (Podcast14200.this.audioService != null && Podcast14200.this.playlist != null
                    && Podcast14200.this.playlist.isSamePlaylist(Podcast14200.this.audioService.getPlaylist()))
            {
                Podcast14200.this.audioService.setAutoPlay(true);
            }

            // The adapter gets the cache so each row can show its download or progress state.
            final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14200.this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(Podcast14200.this.audioCache);

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter loses its cache reference so rows stop reading from a disconnected
            // service.
            Podcast14200.this.audioCacheBound = false;
            Podcast14200.this.cacheProvider = null;

            final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14200.this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(null);
        }
    };

    /** Toggles the visibility of the current time text */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is null until setCurrentTimeText has looked it up, so ticks before then
            // change nothing.
            if (Podcast14200.this.currentTimeView != null)
            {
                // The visibility is set from the flag before flipping it, so a tick starting with
                // blinkVisible false hides the text and the next tick shows it.
                Podcast14200.this.currentTimeView.setVisibility(
                        Podcast14200.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast14200.this.blinkVisible = !Podcast14200.this.blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast14200_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 is ignored, keeping whatever swatch color was stored before.
        if(color != -1)
            this.toolbarSwatchColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the pending intent that starts playing a track in the audio service.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode)
    {
        // PendingIntents built from equal intents with the same request code are reused by the
        // system, so callers pass a fresh code from RequestCodes.next() to keep each play request
        // separate.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        // Bundles everything AudioService needs to play without this activity: track index, player
        // type 2, the playlist id when there is a playlist, the manager prefix, an optional title,
        // and a nested PendingIntent that loads the saved playlist file.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

        // With a null playlist the id extra is simply omitted; the other extras are still sent.
        if(playlist != null)
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast14200_PlaylistManager.getPrefix());

        // The title extra is only added when non-empty, so the service sees no title at all rather
        // than an empty one.
        if(title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);

        // lets the service reload the playlist if needed
        Intent loadIntent = Podcast14200_PlaylistManager.createLoadIntent(context, "Podcast14200_playlist.json");
        // The nested PendingIntent takes its own request code from RequestCodes.next() so it does
        // not collide with the outer play PendingIntent.
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Called when audio item has been selected by user, want to open the details activity for it
     * @param trackIndex the index of the track to open
     */
    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        // Negative indexes, such as a click on no valid row, are ignored.
        if(trackIndex < 0)
            return;

        // The episode page reads "TRACK_INDEX" to choose its track and the shared playlist slot
        // for the list itself, so the slot must be filled before it starts.
        Intent i = new Intent(this, Podcast14200_Episode.class);

        // bring an existing instance to the top instead of stacking a new one
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // tell detail page which track to start on
        i.putExtra("TRACK_INDEX", trackIndex);

        // make sure the next activity has a saved copy of the playlist
        Podcast14200_PlaylistManager.setSharedPlaylist(this.playlist);

        // The launch is handed to AdLoader.showInterstitial with an IntentLauncher wrapping the
        // intent, so the episode page opens through that call rather than through startActivity
        // here.
        AdLoader.showInterstitial(this, new IntentLauncher(this, i));
    }

    /**
     * Fills a context menu before it is revealed to the user.
     * @param menu the context menu to populate.
     * @param trackIndex the index of the track that the context menu is for.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Without a playlist, or with an index outside it, no entries are added at all, not even
        // the track-info or share entries.
        if(this.playlist == null)
            return;

        if(!this.playlist.isValidIndex(trackIndex))
            return;

        final AudioItem curItem = this.playlist.getItem(trackIndex);
        if(curItem != null)
            menu.setHeaderTitle(curItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Each menu group id doubles as the action code read by onContextItemSelected, and the
        // item id carries the track index; for example menu.add(12, 5, ...) reaches
        // onContextItemSelected as group 12, download, for track 5.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        // Without a bound cache service, only the track-info and share entries can appear.
        if(this.audioCache != null)
        {
            boolean canPlay;

            // download options only apply to remote files that aren't downloaded yet
            if(curItem != null && curItem.isRemote() && !curItem.isLiveStream()
                    && !this.audioCache.isDownloaded(curItem.uri))
            {
                if(downloadEnabled)
                {
                    // check whether can download / show as option
                    final boolean canDownload;

                    // Downloading is offered only when the track is not queued, downloading,
                    // downloaded or playing; any other state, including none or stopped, allows
                    // it.
                    final CacheItem.CacheStatus status = this.audioCache.getState(curItem.uri);
                    if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING)
                    {
                        canDownload = false;
                    }
                    else
                    {
                        canDownload = true;
                    }

                    if(canDownload)
                    {
                        // download and play option allowed if not already streaming
                        if(this.audioCache.getState(curItem.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                final boolean isDownloading;

                // Cancel appears only while the cache reports DOWNLOADING for this uri.
                isDownloading = this.audioCache.getState(curItem.uri) == CacheItem.CacheStatus.DOWNLOADING;

                // cancel download option allowed if downloading in progress
                if (isDownloading)
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

                // check whether can stream / show as option
                final boolean canPlayStream;

                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing, so a queued track can still be streamed.
                CacheItem.CacheStatus status = this.audioCache.getState(curItem.uri);
                if(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING
                        || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING)
                {
                    canPlayStream = false;
                }
                else
                {
                    canPlayStream = true;
                }

                if(canPlayStream)
                {
                    // play stream option allowed if not already streaming or downloading
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // if this is the selected item in the selected playlist, player state may matter
                canPlay = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex);

                // Pause needs the current track to be playing; stop needs playing or paused, and
                // then rewind needs a position above zero.
                if(canPlay && this.audioService.isPlaying())
                {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                if(canPlay && (this.audioService.isPlaying() || this.audioService.isPaused()))
                {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                    if ((this.audioService != null) && (this.audioService.getPosition() > 0))
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if(this.audioCache.getProgress(curItem.uri) > 0)
                {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // if this is the selected item in the selected playlist, player state may matter
                canPlay = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex);

                // does not show play option when already playing this item
                final AudioService.PlaybackState playerState = this.playlist.playbackState;
                // Play is offered unless this exact track is current and Playing, so a paused or
                // preparing current track still shows it.
                if(!canPlay || (playerState != AudioService.PlaybackState.Playing))
                {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                // pause / stop / rewind don't apply for files that aren't actually playing
                if(canPlay)
                {
                    // only show pause when playing
                    if ((playerState == AudioService.PlaybackState.Playing) ||
                            (playerState == AudioService.PlaybackState.Preparing))
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // only show stop when playing or paused
                    if (playerState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    // only show rewind when start position isn't zero
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0))
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For a track that is not current, rewind depends only on a positive saved
                    // position in the cache.
                    if(this.audioCache.getProgress(curItem.uri) > 0)
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // only local downloaded files can be deleted
                if(curItem != null && this.audioCache.isDownloaded(curItem.uri))
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if(this.shareEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu and is passed to the superclass.
        final int trackIndex = item.getItemId();
        if(trackIndex != -1)
        {
            final int groupId = item.getGroupId();

            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
            // write-settings permission the settings screen is requested first; otherwise storage
            // permission is checked, and the sound is set at once if it is already granted.
            switch (groupId)
            {
                case 1 :
                    {
                        // set as ringtone
                        if (this.ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                ensureStoragePermissionThenSet(1, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                    }
                    break;
                case 2 :
                    {
                        // set as notification sound
                        if (this.notificationSoundAllowed)
                        {
                            if (canWriteSettings())
                            {
                                ensureStoragePermissionThenSet(2, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                    }
                    break;
                case 3 :
                    {
                        // set as alarm sound
                        if (this.alarmSoundAllowed)
                        {
                            if (canWriteSettings())
                            {
                                ensureStoragePermissionThenSet(3, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                    }
                    break;
                case 4 :
                    {
                        // share
                        if (this.shareEnabled)
                        {
                            // The intent stays null when the playlist or track is missing, in
                            // which case a toast explains why and nothing is started.
                            Intent i = null;
                            if(this.playlist != null)
                            {
                                final AudioItem track = this.playlist.getItem(trackIndex);
                                if(track != null)
                                {
                                    String text = buildListeningToText(track);

                                    // The fallback text names the app through AppUtils.getAppName,
                                    // using sourceIndex.
                                    if(text.length() == 0)
                                        text = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, this.sourceIndex));

                                    i = new Intent(Intent.ACTION_SEND);

                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                            }

                            if(i != null)
                                startActivity(i);
                        }
                    }
                    break;

                case 6 :
                    {
                        if(this.playlist != null)
                        {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null)
                            {
                                // Storing the item before showDialog(3) matters: onPrepareDialog
                                // for dialog 3 reads pendingTrackItem to decide which lookup to
                                // start.
                                this.pendingTrackItem = track;
                                this.showDialog(3);
                            }
                        }
                    }
                    break;

                // Download then play: a play PendingIntent with a fresh request code is handed to
                // the cache, which triggers playback once the file is ready. Local and live tracks
                // return early because they cannot be downloaded.
                case 11 : /** Download & Play */
                    {
                        if(this.playlist == null)
                            return true;

                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track == null)
                            return true;

                        if (!track.isRemote() || track.type.isLiveStream())
                            return true;

                        int requestCode = RequestCodes.next();

                        final PendingIntent blockingIntent = createPlayPendingIntent(this,
                                                                                     this.playlist,
                                                                                     trackIndex,
                                                                                     track.title,
                                                                                     requestCode);
                        // A null PendingIntent means the play request could not be built, so the
                        // user is told the audio service cannot start and nothing is downloaded.
                        if(blockingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if(this.audioCache != null)
                        {
                            this.audioCache.startDownload(track.uri, false, true, blockingIntent);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                                             null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", blockingIntent);

                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast14200");
                    }
                    break;
                // Plain download: the same remote and non-live checks as above, but with auto-play
                // false and no play intent attached.
                case 12 : /** Download */
                    {
                        if(this.playlist == null)
                            return true;

                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track == null)
                            return true;

                        if (!track.isRemote() || track.type.isLiveStream())
                            return true;

                        if(this.audioCache != null)
                        {
                            this.audioCache.download(track.uri, false);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                                             null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;
                case 13 : /** Stop Download  */
                    {
                        if(this.playlist == null)
                            return true;

                        // Cancelling is only possible through a bound cache; without one the
                        // choice does nothing.
                        if (this.audioCache != null)
                        {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null)
                            {
                                this.audioCache.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;

                case 14 : /** Stream */
                    {
                        // Stream and Play both go through playTrackAt, which resumes from any
                        // position saved in the cache.
                        playTrackAt(trackIndex);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast14200");
                    }
                    break;
                case 15 : /** Play */
                    {
                        playTrackAt(trackIndex);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast14200");
                    }
                    break;

                case 16 : /** Pause */
                    {
                        // Pause is only sent when the chosen track is the current one in the
                        // playlist the service holds; other tracks are ignored.
                        if ((this.audioService != null)
                                && (this.playlist != null))
                        {
                            boolean curFile;

                            // if this is the selected item in the selected playlist, player state may matter
                            curFile = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrent(trackIndex);

                            if(curFile)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setAutoPlay(true);

                                // The pause is sent as a service intent with the service's own
                                // action string and class, so the service handles it as a command
                                // in its normal start path.
                                Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17 : /** Stop */
                    {
                        if ((this.audioService != null)
                                && (this.playlist != null))
                        {
                            boolean curFile;

                            // if this is the selected item in the selected playlist, player state may matter
                            curFile = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                                    && this.playlist.isCurrent(trackIndex);
                            if(curFile)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setAutoPlay(true);

                                // Stop follows the same rules as pause: only the current track of
                                // the service's playlist, sent as a command intent.
                                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                                            this.audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18 : /** Rewind */
                    {
                        // needSave records whether a position was reset so the list is redrawn
                        // only when something changed.
                        boolean needSave = false;

                        if ((this.audioService == null) || (this.playlist == null))
                            return true;

                        // if this is the selected item in the selected playlist, player state may matter
                        final boolean curFile = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(trackIndex);
                        // For the current track the player seeks to 0 and the cached position is
                        // cleared; for any other track only the cached position is cleared, which
                        // requires a bound cache. Example: track 4 paused at 90 s seeks to 0 and
                        // its stored progress becomes 0.
                        if(curFile)
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);

                            this.audioService.seekTo(0);

                            if(this.audioCache != null)
                            {
                                this.audioCache.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            needSave = true;
                        }
                        else if(this.audioCache != null)
                        {
                            this.audioCache.setProgress(this.playlist.getUri(trackIndex), 0);
                            needSave = true;
                        }

                        if(needSave)
                        {
                            // The whole list is redrawn so the row shows its reset progress.
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                       }
                    }
                    break;

                case 19 : /** Delete */
                    {
                        if(this.playlist == null)
                            return true;

                        final AudioItem track = this.playlist.getItem(trackIndex);
                        if(track == null)
                            return true;

                        // Deleting goes through the bound cache when available, otherwise through
                        // a DELETE intent carrying the uri to the cache service.
                        if(this.audioCache != null)
                        {
                            this.audioCache.deleteFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Any handled group, including ones whose checks failed, consumes the selection.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final int toolbarTitle = R.string.Podcast14200_activity_title;
        setToolbarTitle(toolbarTitle);

        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        /** Use a linear layout manager */
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean trackInfoWasShowing;

        // State saved by onSaveInstanceState is restored before the playlist is loaded, because
        // the track-info flags decide the max age used below.
        if(savedInstanceState != null)
        {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoWasShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup in flight at save time counts as showing track info.
            if(this.pendingTrackItem != null)
                trackInfoWasShowing = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status message is put back into the track title view straight away.
            if(this.statusText != null)
                showStatusText(this.statusText);

            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoWasShowing = false;
        }

        final Intent intent = getIntent();
        // The "AutoPlayTrack" extra is read only on first creation, so recreating the activity
        // after rotation does not play the track again.
        if(intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // restore playlist + view, depending on whether we're expanding a playlist
        if(!Podcast14200_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast14200_track_types,
                        R.array.Podcast14200_track_files);

            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // try to load an existing saved copy of the playlist
                final long maxAge = (this.showingTrackInfo || trackInfoWasShowing) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the adapter can be filled right away.
                final Playlist.PlaylistExpander playlistFactory = new Playlist.PlaylistExpander(this);

                playlistFactory.path = "Podcast14200/podcast_playlist_43";

                final Playlist.PlaylistExpander trackFactory = playlistFactory.addTracks(this,
                            R.array.Podcast14200_track_files,
                            R.array.Podcast14200_track_titles,
                            R.array.Podcast14200_track_descriptions,
                            R.array.Podcast14200_track_types);

                trackFactory.source = Playlist.PlaylistSource.MANUAL;
                trackFactory.shuffleMode = getPlaybackOrder();
                trackFactory.repeatMode = Playlist.RepeatMode.OFF;
                trackFactory.itemClassName = "com.mivorio.dev430593.app453820.Podcast14200_Episode";

                this.playlist = trackFactory.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation the expandable flags come from the saved bundle, so they are only
            // computed on first creation.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Podcast14200_track_types,
                                        R.array.Podcast14200_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The refresh spinner is shown only while the manager is expanding, not while it is
            // merely loading.
            if(Podcast14200_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The current display rotation is stored in displayRotation for later comparison.
        final WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        final Display display = windowManager.getDefaultDisplay();
        if(display != null)
            this.displayRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad is loaded into the same layout as in onCreate.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) lets the running lookup be interrupted; the field is cleared so later
        // callbacks and dialogs do not act on it.
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    private static String getAnalyticsEventName()
    {
        // "Podcast".toLowerCase() gives "podcast", so the name returned is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     *  Called when the activity is becoming visible to the user.  Followed by
     *  onResume() if the activity comes to the foreground, or onStop() if it becomes
     *  hidden.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is re-read on every start so changes made in the preferences
        // screen take effect when returning.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind audio service if not already bound
        if((!this.audioServiceBound) && (!this.audioServiceStarting))
        {
            this.audioServiceStarting = true;

            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this,
                    AudioService.class);

            // Player type 2 is the same value every play request in this activity sends.
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        if((!this.audioCacheBound) && (!this.audioCacheStarted))
        {
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it, as a started service does until it is stopped.
            this.audioCacheStarted = true;

            final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                                             getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if(this.audioCacheBound && this.audioCache != null) // in case have been previously disconnected from cache service
        {
           this.audioCache.setCurrentFile("audio_cache.dat");
           this.audioCache.loadAndMerge("Podcast14200_cache.dat");
        }

        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, so each start registers them exactly once.
        if(this.audioCacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Audio-service broadcasts cover state, now-playing text, position, track changes and
        // errors; AudioServiceReceiver ignores them unless the service holds this playlist.
        if(this.audioServiceReceiver == null)
        {
           final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
           filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
           filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
           filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Playlist-manager broadcasts report load, failed load, save, expansion and errors for
        // this activity's playlist.
        if(this.playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Called when the activity is no longer visible to the user, because another
     * activity has been resumed and is covering this one. 
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(this.playlistExpandable && !Podcast14200_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // stop syncing the cache
        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens even if only the bind request was made, matching the flag set in
        // onStart.
        if(this.audioServiceBound || this.audioServiceStarting)
        {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }

        // The adapter drops its cache reference before the cache service is unbound.
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null)
            adapter.setCacheService(null);

        // The cache is saved while the reference is still set, because the block below nulls it.
        AudioCacheService.saveCacheIfChanged(this, this.audioCache);

        if(this.audioCacheBound || this.audioCacheStarted)
        {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCache = null;
        }

        // disconnect from receivers
        if(this.audioCacheReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if(this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start, and any refresh
        // spinner stops because the manager broadcasts will no longer arrive.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status asks the manager to expand again,
        // SAVED reloads the saved file with a one-day max age, and any other status leaves the
        // list as it is.
        if(this.playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Podcast14200_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylistFromResources();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // we saved it, load from disk
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(View v)
    {
        // if null, no intent, player not started
        if (v == null)
            return;

        final int id = v.getId();
        // Play hands our playlist to the service first, then starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) // play
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;

                // start player service
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast14200");
            }
        }
        else if (id == R.id.pause) // pause
        {
            if(this.audioService != null)
            {
                // pause player service
                Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop) // stop
        {
            if(this.audioService != null)
            {
                // stop player service
                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev) // previous
        {
            // When the service holds this playlist, previous and next are sent to it; otherwise
            // only the local selection moves and the list is redrawn.
            if(isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(i);
            }
            else if(this.playlist != null)
            {
                this.playlist.previous();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) // next
        {
            if(isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(i);
            }
            else if(this.playlist != null)
            {
                // select next
                this.playlist.next(Playlist.AdvanceMode.MANUAL);

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) // shuffle
        {
            int messageResourceId;
            Playlist.ShuffleMode newMode;

            // Reads the playlist's shuffle mode, or getPlaybackOrder when there is no playlist.
            // SEQUENTIAL turns shuffle on; any other value, including null, turns it off.
            if ((this.playlist != null ? this.playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                messageResourceId = R.string.audio_shuffle_is_on;
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                messageResourceId = R.string.audio_shuffle_is_off;
            }

            setShuffleMode(newMode, getString(messageResourceId));
        }
        else if (id == R.id.indicator_repeat) // repeat mode
        {
            Playlist.RepeatMode newMode;
            int messageResourceId;

            // A missing playlist or repeat mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
            // the matching message.
            switch (repeatMode)
            {
                case OFF :
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    messageResourceId = R.string.repeating_current_song;
                    setRepeatMode(newMode, getString(messageResourceId));
                    break;
                case ONE_TRACK :
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageResourceId = R.string.repeating_all_songs;
                    setRepeatMode(newMode, getString(messageResourceId));
                    break;
                case ALL_TRACKS :
                    newMode = Playlist.RepeatMode.OFF;
                    messageResourceId = R.string.repeat_is_off;
                    setRepeatMode(newMode, getString(messageResourceId));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position and player state are saved on every pause so restoreScrollPosition can
        // return to them.
        savePlaybackState();

        // Cleared here and set again only if the framework retains state for a configuration
        // change.
        this.configChangeRetained = false;
    }

    /**
     * Constructs the share text for an audio item.
     * @param item the audio item to describe.
     */
    private String buildListeningToText(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor uri, and is then formatted
        // into the listening_to string as an empty argument.
        String currentTrackText = "";

        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String date = item.date;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;

                // The parenthesised part lists album, artist and date in that order, each joined
                // by ", " when present. With title "Ep 1", album "A", artist "B" and a date, the
                // text becomes "Ep 1 (A, B, <date>) <uri>"; with only a date it is "Ep 1 (<date>)
                // <uri>".
                if(hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

                    if(hasAlbum)
                    {
                        title += album;

                        if(hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if(hasDate)
                        {
                            // The date string is parsed by DateParser and formatted with the
                            // device's date style, abbreviated month and no time.
                            final Date offsetTime = DateParser.parse(date);
                            final int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

                            title += ", " + DateUtils.formatDateTime(this, offsetTime.getTime(), dateFlags);
                        }
                    }
                    else
                    {
                        if(hasArtist)
                        {
                            title += artist;

                            if(hasDate)
                            {
                                final Date offsetTime = DateParser.parse(date);
                                final int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                                title += ", " + DateUtils.formatDateTime(this, offsetTime.getTime(), dateFlags);
                            }
                        }
                        else
                        {
                            if(hasDate)
                            {
                                final Date offsetTime = DateParser.parse(date);
                                final int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                                title += DateUtils.formatDateTime(this, offsetTime.getTime(), dateFlags);
                            }
                        }
                    }

                    title += ")";
                }

                if(title.length() > 0)
                    title += " ";

                currentTrackText = title + item.uri;
            }
            else
            {
                final String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    currentTrackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentTrackText);
    }

    /**
     * Ensures that we have storage permission before setting a system sound
     * @param setType 1 to set ringtone file, 2 to set notification sound, 3 for alarm sounds
     * @param trackIndex the audio resource to set
     */
    private void ensureStoragePermissionThenSet(int setType, final int trackIndex)
    {
        // The request code equals the sound type, so onRequestPermissionsResult cases 1 to 3 map
        // back to ringtone, notification and alarm.
        final int pendingRequest = setType;
        final int requestCode = setType;

        // save these for later
        this.pendingPermissionGroup = pendingRequest;
        // The group and track are stored so the permission result callback, which receives
        // neither, can finish the job.
        this.pendingPermissionItem = trackIndex;

        final String writeExternalPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, writeExternalPermission) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission yet, request permission to write external storage
            boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalPermission);

            // When Android says a rationale should be shown, the request waits for the user's OK
            // in the rationale dialog; otherwise it is made at once.
            if (showDialog)
            {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code here is the stored pending group, which equals
                                // setType at this point.
                                ActivityCompat.requestPermissions(Podcast14200.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast14200.this.pendingPermissionGroup);
                                break;
                            default:
                                // Any other button clears the pending request, so a later
                                // permission result cannot act on stale data.
                                Podcast14200.this.pendingPermissionGroup = -1;
                                Podcast14200.this.pendingPermissionItem = -1;
                        }
                    }
                };


                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Podcast14200.this.pendingPermissionGroup = -1;
                        Podcast14200.this.pendingPermissionItem = -1;
                    }
                };

                showPermissionRationale(message, listener, cancelListener);
            }
            else
            {
                // prompt for permission
                ActivityCompat.requestPermissions(Podcast14200.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // permission already granted, continue with set sound operation
            switch (pendingRequest)
            {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }

            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Tell the playlist manager to load an existing playlist file from disk
     * @param maxAge maximum age for cached playlist file before considered stale
     */
    private void loadPlaylistFromFile(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver then swaps in the loaded list or falls back to expanding from
        // resources.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.LOAD", null, this,
                Podcast14200_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14200_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }


    /**
     * Shows the track info dialog for an item
     * @param item the audio item to describe
     * @param info stream metadata, if available
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // no longer getting track info
        this.trackInfoTask = null;

        // Clearing the pending item means a recreation after this point will not restart the
        // lookup.
        this.pendingTrackItem = null;

        if (this.handler != null)
        {
            // Dialog and field changes are posted through the handler, so they run on its thread
            // whichever thread delivered the result.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) recreates it and runs onPrepareDialog again.
                    removeDialog(3);

                    // StreamInfo.empty() is the "no info" marker and is compared by identity.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        Podcast14200.this.trackInfoTitle = item.title;
                        Podcast14200.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String newLine = System.getProperty("line.separator");

                        Podcast14200.this.trackInfoTitle = item.title;

                        // A song title from the stream is appended after two line separators,
                        // below the item's own title.
                        if (info.getSongTitle().length() > 0)
                        {
                            Podcast14200.this.trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }

                        String shoutcastInfo;

                        // The stream block lists online or offline status (any non-zero status
                        // means online), current and unique listeners, peak and maximum listeners
                        // and the bitrate, one per line.
                        shoutcastInfo = getString((info.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                                        info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                                        info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners,
                                                        info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate,
                                                        info.bitrate);

                        Podcast14200.this.trackInfoShoutcast = shoutcastInfo;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    Podcast14200.this.trackInfoArtist = "";
                    Podcast14200.this.trackInfoAlbum = "";
                    Podcast14200.this.trackInfoYear = "";

                    Podcast14200.this.trackInfoDescription = item.description;

                    Podcast14200.this.trackInfoScrollY = 0;

                    Podcast14200.this.showingTrackInfo = true;

                    Podcast14200.this.showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Show the user a dialog explaining why a permission is needed.
     * @param message the message to display.
     * @param okListener the listener for the dialog buttons.
     * @param cancelListener the listener for the cancel dialog.
     */
    private void showPermissionRationale( String message,
                                          DialogInterface.OnClickListener okListener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons, so Cancel reaches the listener's default branch
        // and clears the pending request.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The file path comes from cache.getFilePath for the stored file name and is checked on the
     * file system.
     */
    private static boolean isDownloadedFilePresent(AudioCacheService cache, String fileName)
    {
        // This is false when no cache is given or the name is null or empty, so the sync treats
        // such downloads as absent.
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Returns true whenever the service is bound and holds this same playlist, whether it is
     * currently playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (!(this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ))
        {
            return false;
        }

        return true;
    }


    private boolean isNewBadHtml(String html)
    {
        // A null uri is never new; otherwise any uri other than the last stream that gave no info
        // is new, so only the most recent failure is remembered.
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }

    private void showStatusText(String text)
    {
        // The text is stored before the view is updated, so it is saved even if the view cannot be
        // found.
        this.statusText = text;

        if(this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);

        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and reused; it stays null if the layout has no such
        // id.
        if(this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);

        if(this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Shows a dialog letting user know app needs special permission to setup some new sounds
     * in the system settings.
     * @param pendingRequest the pending request code to do the operation.
     * @param itemInStorage the index of the track to set.
     */
    private void requestWriteSettingsPermission(int pendingRequest, final int itemInStorage)
    {
        // save these for later
        this.pendingPermissionGroup = pendingRequest;
        // The pending request is saved so onActivityResult can continue it after the settings
        // screen returns.
        this.pendingPermissionItem = itemInStorage;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system screen for the write-settings permission is opened for this
                        // package; its result returns with request code 50, which onActivityResult
                        // handles.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                    }
                        break;
                    default:
                        Podcast14200.this.pendingPermissionGroup = -1;
                        Podcast14200.this.pendingPermissionItem = -1;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Podcast14200.this.pendingPermissionGroup = -1;
                Podcast14200.this.pendingPermissionItem = -1;
            }
        };

        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track it is on selected.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list.
        if(this.audioService == null || newPlaylist == null)
            return;

        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepare();

            // When the service holds a different instance of the same logical playlist, the new
            // list is made to select the track the service is on. If the service list belongs to
            // another playlist, the new list is not handed over at all.
            if(!servicePlaylist.isEqualTo(this.playlist))
            {
                if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's stored index is trusted only if its item still matches the item
                // the service is actually playing; otherwise the new list is searched for that
                // item, then for its uri. Example: index 4 no longer matches, the item is found at
                // 6, so 6 is selected.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        this.audioService.getCurrentItem()))
                {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if(trackIndex == -1)
                            trackIndex = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new list's selection as
                // it was.
                if(newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }

            // The service's playback state is copied onto the new list so menus built from the
            // playlist reflect the real player.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }

        // Reached when the service had no list or holds the same playlist; the new list then
        // replaces the service's copy.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 2;
    }

    /**
     * Starts playing the track at the given index.
     */
    private void playTrackAt(int trackIndex)
    {
        // The selection moves even when the service is not bound, so the list shows the chosen
        // track as current.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item;
        // The item comes from the adapter; without an adapter, or without a bound service, nothing
        // is sent to the service.
        if(adapter != null)
            item = adapter.getItem(trackIndex);
        else
            item = null;

        if(item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

            // resume where the track was left off
            if(this.audioCache != null)
            {
                // A saved position of 0 or more is sent as the seek target, so a track stopped at
                // 45 s resumes there; a negative value sends none.
                final int seekTo = this.audioCache.getProgress(item.uri);
                if(seekTo >= 0)
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            }

            startService(intent);

            // The title view is looked up again on the next status message.
            this.trackTitleView = null;

            // If the service was not bound yet, the same play intent is used to bind, so the
            // connection callback will arrive later.
            if(!this.audioServiceBound)
            {
                this.audioServiceStarting = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 comes from requestWriteSettingsPermission; once the permission is granted,
            // the pending sound continues to the storage permission step.
            case 50:
                if(canWriteSettings())
                {
                    if ((this.pendingPermissionGroup != -1) &&
                            (this.pendingPermissionItem != -1))
                    {
                        // send pending sound to correct slot
                        ensureStoragePermissionThenSet(this.pendingPermissionGroup, this.pendingPermissionItem);
                    }
                }
                else
                {
                    // permission isn't needed anymore
                    this.pendingPermissionGroup = -1;
                    this.pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setShuffleMode(Playlist.ShuffleMode requestedMode, String playbackText)
    {
        // The service reads the shuffle mode from the playlist it plays.
        if (this.playlist != null)
        {
            // Only the playlist is changed here; the service does not receive the shuffle mode
            // directly.
            this.playlist.shuffleMode = requestedMode;
        }

        if ((playbackText != null) && (playbackText.length() > 0))
        {
            // One Toast is created and reused, so repeated taps replace its text instead of
            // queuing separate toasts.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
            }

            this.toast.setText(playbackText);
            this.toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode requestedMode, String playbackText)
    {
        // set repeat mode
        if (this.audioService != null)
        {
            // The repeat mode is set on the service, the local playlist and preferences, so it
            // applies whether or not the service is bound.
            this.audioService.setRepeatMode(requestedMode);
        }

        // update local state
        if (this.playlist != null)
        {
            this.playlist.repeatMode = requestedMode;
        }

        // save in prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity",
                                                        Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum's name, for example "ONE_TRACK", under the key REPEAT_MODE;
                // commit writes synchronously.
                editor.putString("REPEAT_MODE", requestedMode.name());
                editor.commit();
            }
        }

        // show status text
        if ((playbackText != null) && (playbackText.length() > 0))
        {
            if(playbackText != null && playbackText.length() > 0)
            {
                if (this.toast == null)
                {
                    this.toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
                }

                if (this.toast != null)
                {
                    this.toast.setText(playbackText);
                    this.toast.show();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
       // Marks that this instance is being retained across a configuration change; onPause resets
       // the flag.
       this.configChangeRetained = true;
       return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is in flight, so onCreate can tell the two
        // cases apart.
        if(this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog; when it is not showing, the key is
        // omitted and onCreate restores 0 by default.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * For use when the track has been selected and user has chosen a ringtone or other sound type id.
     * @param trackIndex the index of the track that needs to be set as a system sound.
     * @param soundType the type of sound: RingtoneManager.TYPE_RINGTONE, TYPE_ALARM etc.
     */
    private void setAsRingtoneOrSound(int trackIndex, int soundType)
    {
        // External storage must be mounted before any system sound can be set; otherwise the user
        // is told which sound type failed.
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if(this.playlist != null)
        {
            final AudioItem selectedItem;

            if(this.playlist.isValidIndex(trackIndex))
            {
                selectedItem = this.playlist.getItem(trackIndex);
            }
            else
            {
                selectedItem = null;
            }

            if(selectedItem != null)
            {
                // Live streams cannot become system sounds and are refused with a typed message.
                if(!selectedItem.type.isLiveStream())
                {
                    // a ringtone can't be set on a device without telephony
                    if(isTelephonyDevice() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back by broadcast to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns localized Ringtone type label as string.
     * @param ringtoneType  the type of sound as integer constant (RingtoneManager.TYPE_*)
     * @return the localized label as a string
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int labelId = 0;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
            {
                labelId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION :
            {
                labelId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM :
            {
                labelId = R.string.alarm_sound;
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /** Instructs the playlist manager to expand this playlist. */
    private void expandPlaylistFromResources()
    {
        // The manager expands the resource arrays into the template playlist put in the shared
        // slot, saves it to the JSON file, and answers with PLAYLIST_EXPANDED or an ERROR carrying
        // ERROR_EXPANDING, both of which stop the spinner.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Podcast14200_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistFactory = new Playlist.PlaylistExpander(this);

        playlistFactory.path = "Podcast14200/podcast_playlist_43";
        playlistFactory.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode comes from getPlaybackOrder, so expanding keeps the mode currently in
        // use.
        playlistFactory.shuffleMode = getPlaybackOrder();
        playlistFactory.repeatMode = Playlist.RepeatMode.OFF;
        playlistFactory.itemClassName = "com.mivorio.dev430593.app453820.Podcast14200_Episode";

        // The template must be in the shared slot before the service starts, since that is where
        // the manager reads it.
        Podcast14200_PlaylistManager.setSharedPlaylist(playlistFactory.build());

        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast14200_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast14200_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast14200_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast14200_track_types);

        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14200_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Refresh of playlist adapter is done at a variety of places.
     */
    private void refreshPlaylistAdapter()
    {
        // Before onCreate has found the RecyclerView nothing can be refreshed.
        if(this.recyclerView == null)
            return;

        // The adapter is created once, with this activity as both click and context-menu listener;
        // later calls only swap in the playlist and, when bound, the cache.
        if(this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                                this, // for EpisodeClickListener
                                this, // for ContextMenuListener
                                this.playlist,
                                this.audioCache,
                                       R.layout.podcast_list_row_podcast14200));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(this.playlist);

                if(this.audioCache != null)
                    adapter.setCacheService(this.audioCache);
            }
        }

        // must be done *after* adapter is set
        restoreScrollPosition();

        // Pending auto-play requests stay queued until both the playlist and the service exist;
        // onServiceConnected performs them otherwise.
        if(this.playlist == null || this.audioService == null)
            return;

        if(this.autoPlayTrack >= 0)
        {
            final boolean curItemIsBeingPlayed;

            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                curItemIsBeingPlayed = true;
            else
                curItemIsBeingPlayed = false;

            // A requested track plays only when the service is stopped, or paused on another
            // playlist; if it is paused on this playlist, the request is dropped without playing.
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !curItemIsBeingPlayed))
            {
                playTrackAt(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
        }
        else
        {
            // Returning here leaves autoPlayPending untouched, which is already false.
            if(!this.autoPlayPending)
                return;

            final boolean curItemIsBeingPlayed;

            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                curItemIsBeingPlayed = true;
            else
                curItemIsBeingPlayed = false;

            if(this.audioService.isStopped() || (this.audioService.isPaused() && !curItemIsBeingPlayed))
                playTrackAt(0);
        }

        this.autoPlayPending = false;
    }

    /**
     * Gets the current sequence order for this app's episodes.
     * @return The playlist's shuffle mode, else the service's, else sequential (a - z)
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode orderValue;

        orderValue = null;

        if(orderValue == null)
        {
            if(this.playlist != null)
            {
                orderValue = this.playlist.shuffleMode;
            }
            else if(this.audioService != null)
            {
                orderValue = this.audioService.getShuffleMode();
            }
            else
            {
                orderValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return orderValue;
    }

    /** Gets the repeat mode default setting. */
    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        // Loaded and expanded playlists are given this value in PlaylistManagerReceiver, so a
        // reload resets repeat to OFF whatever mode was chosen before.
        return Playlist.RepeatMode.OFF;
    }

    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // "listIndex" is written by savePlaybackState; when it is missing, 0 scrolls to the
            // top.
            final int listIndex = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so true is
        // returned there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Synchronizes the cache states with the playlist in the background */
    private void startCacheSync()
    {
        // Each call cancels the previous task and starts a new one. onStop cancels the one held at
        // that moment.
        if(this.cacheSyncTask != null)
            this.cacheSyncTask.cancel(true);
        // A fresh task object is needed each time, because an AsyncTask can be executed only once.
        this.cacheSyncTask = new CacheSyncTask();
        if(this.cacheSyncTask != null)
            this.cacheSyncTask.execute();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills its sections from the trackInfo fields; each heading, line and text is
        // shown when its value is non-empty and set to GONE otherwise.
        if(id == 2) // track info
        {
            if(!this.showingTrackInfo)
                return;

            if(this.trackInfoView == null)
                return;

            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null)
            {
                String titleString;
                // An empty or missing title shows the "no title" text instead.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    titleString = this.trackInfoTitle;
                else
                    titleString = getString(R.string.track_has_no_title);

                titleText.setText(titleString);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no height to move into.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, Podcast14200.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if(id == 3) // details for the pending track item
        {
            // Dialog 3 starts the lookup: live streams query stream info, assets read tags from
            // the APK's assets, and other items read remote tags; a null item just removes the
            // dialog.
            final AudioItem item = this.pendingTrackItem;

            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A stream already recorded as giving no info is not queried again and shows
                    // the item's own fields straight away.
                    if(isNewBadHtml(item.uri))
                    {
                        // keep track
                        this.pendingTrackItem = item;

                        final Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                // remember a stream that gave no track info so it isn't queried again
                                if(info == null || info == StreamInfo.empty())
                                    Podcast14200.this.lastBadHtml = item.uri;

                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // onStreamInfo follows with StreamInfo.empty(), which remembers the stream
                            }
                        };

                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can stop it.
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // already tried, nothing available
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // keep track
                this.pendingTrackItem = item;

                // The same callback serves the asset and remote lookups.
                final TrackInfoCallback infoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // null: the tags could not be read, so only the item's own fields show
                        final String title = info != null ? info.title : null, album = info != null ? info.album : "",
                                artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        Podcast14200.this.trackInfoTask = null;
                        Podcast14200.this.pendingTrackItem = null;

                        if (Podcast14200.this.handler != null)
                        {
                            Podcast14200.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    // A tag title wins when non-empty; otherwise the item's own
                                    // title is shown.
                                    Podcast14200.this.trackInfoTitle =
                                            (title != null && title.length() > 0) ? title : item.title;
                                    Podcast14200.this.trackInfoAlbum = album;
                                    Podcast14200.this.trackInfoArtist = artist;
                                    Podcast14200.this.trackInfoYear = year;
                                    Podcast14200.this.trackInfoShoutcast = "";
                                    Podcast14200.this.trackInfoDescription = item.description;
                                    Podcast14200.this.trackInfoScrollY = 0;

                                    Podcast14200.this.showingTrackInfo = true;
                                    Podcast14200.this.showDialog(2);
                                }
                            });
                        }
                    }
                };

                if(item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;

                    try
                    {
                        // The asset path is prefixed with the playlist folder when there is one:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String path = item.uri;
                        final String prefix = this.playlist != null ? this.playlist.folder : null;
                        if(prefix != null && !"".equals(prefix))
                            path = prefix + "/" + path;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioEx)
                    {
                        // If the asset cannot be opened, the lookup is abandoned and the dialog
                        // falls back to the item's own fields through showTrackInfo.
                        ioEx.printStackTrace();

                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;

                        if(this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                final RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed.
            if(this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // info about the track

                // The view is inflated anew with each creation of dialog 2 and kept in
                // trackInfoView for onPrepareDialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =

                    new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              Podcast14200.this.showingTrackInfo = false;
                          }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Podcast14200.this.showingTrackInfo = false;
                        }
                    }
                    )
                    .create();
                break;

            case 3: // getting details
                // The progress dialog is indeterminate because the lookups report no progress.
                ProgressDialog trackDetail = new ProgressDialog(this);

                dialog = trackDetail;

                trackDetail.setMessage(getString(R.string.getting_track_info));

                trackDetail.setIndeterminate(true);

                trackDetail.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // request recreates it and onPrepareDialog starts a fresh lookup.
                        if(Podcast14200.this.trackInfoTask != null)
                        {
                            Podcast14200.this.trackInfoTask.cancel(true);
                            Podcast14200.this.trackInfoTask = null;
                            Podcast14200.this.pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                 });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled the share item is forced onto the toolbar with its icon; otherwise it is
        // removed from the menu.
        if(this.shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping its reference lets a
        // spinner requested before this point start now.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // start the spinner that was requested before the menu existed
            if(this.refreshProgressPending)
                startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is visible only when the service holds this playlist and the
        // playlist has a current index.
        final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null)
        {
            boolean visible = false;

            if(this.playlist != null && this.audioService != null)
            {
                final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if(isCurrentPlaylist && currentIndex != -1)
                    visible = true;
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if(this.playlist != null && this.audioService != null)
                {
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if(isCurrentPlaylist && currentIndex != -1)
                    {
                        // Unlike a row click, this opens the episode page directly with no
                        // interstitial, after filling the shared playlist slot it reads.
                        Intent intent = new Intent(this, Podcast14200_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast14200_PlaylistManager.setSharedPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.refresh:
            {
                // The list position is saved before the playlist is replaced by the expansion.
                savePlaybackState();
                expandPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14200");
                return true;
            }
            // Repeat and shuffle choices are handled only with a playlist; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
            {
                String text = "";

                // An active service supplies the now-playing text, unless it equals the "no track"
                // placeholder, followed by the current item's uri; otherwise the playlist's
                // current item is described.
                if(this.audioService != null && this.audioService.isActive())
                {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(text.length() > 0)
                            text = text + " ";

                        text = text + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningToText(this.playlist.getCurrentItem());
                }

                // An empty result falls back to the app name in the listening_to string.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.sourceIndex))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(this.playlist != null)
                {
                    setShuffleMode(newMode, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if(this.playlist != null)
                {
                    setShuffleMode(newMode, null);
                    return true;
                }
                break;
            }
            case R.id.stop:
            {
                if(this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void savePlaybackState()
    {
        if(this.layoutManager == null)
            return;

        // NO_POSITION (-1) when no row is fully visible becomes 0, so the top is restored.
        int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

        if(firstIndex == RecyclerView.NO_POSITION)
            firstIndex = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstIndex);

                if(this.playlist != null)
                {
                    // The player state is stored as its enum name along with the current track
                    // index; both are skipped without a playlist.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /** Check if this device may have phone hardware installed */
    private boolean isTelephonyDevice()
    {
        // Without a TelephonyManager the device is assumed to be a phone, so setting a ringtone is
        // allowed.
        TelephonyManager teleMgr  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(teleMgr == null)
            return true;

        int phoneType = teleMgr.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Mounted means readable and writable; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1 to 3 come from ensureStoragePermissionThenSet; a denial or an empty result
            // array sets nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // clear pending request
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    private void startRefreshSpinner()
    {
        // set a flag so that can start the spinner later
        if(this.refreshMenuItem == null)
        {
            this.refreshProgressPending = true;
            return;
        }

        // The spinner is the refresh item's expanded action view; the pending flag is cleared once
        // it is shown.
        MenuItemCompat.expandActionView(this.refreshMenuItem);

        this.refreshProgressPending = false;
    }

    private void stopRefreshSpinner()
    {
        // The pending flag is cleared even without a menu item, so a spinner requested earlier
        // will not start later.
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // clear any pending refresh spinner
        this.refreshProgressPending = false;
    }

    private void savePlaylist()
    {
        // The manager writes the shared playlist to the JSON file and answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.SAVE", null, this,
                Podcast14200_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14200_playlist.json");

        // tell the playlist service which playlist to save
        Podcast14200_PlaylistManager.setSharedPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Handler for receiving results from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the cache service's local broadcasts and refreshes the list, shows toasts or
         * starts a sync depending on the action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // status changed, just refresh the whole list
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = Podcast14200.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (Podcast14200.this.playlist != null))
                {
                    Podcast14200.this.playlist.indexOf(fromUri);
                }

                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                // A toast about the deletion is shown only when the deleted uri belongs to this
                // playlist.
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    final boolean foundInPlaylist;

                    foundInPlaylist = (Podcast14200.this.playlist != null) &&
                                       (Podcast14200.this.playlist.indexOf(fromUri) != -1);

                    if (foundInPlaylist)
                    {
                        Toast.makeText(Podcast14200.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals((action)))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

                // Only loads of the shared cache file or this activity's cache file start a sync;
                // other cache files are ignored.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast14200_cache.dat")))
                {
                    // do sync in background, otherwise can block a while
                    startCacheSync();

                    final RecyclerView.Adapter adapter = Podcast14200.this.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                // Errors are shown only when the broadcast carries a non-empty message.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast14200.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and, when the service
     * holds this playlist, with the player state; it reports whether anything changed so the list
     * is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        public CacheSyncTask(){}

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needsRefresh = false;
            // The fields are read once at the start, so changes to the activity during the run do
            // not affect it.
            final AudioCacheService cache = Podcast14200.this.audioCache;
            final Playlist playlist = Podcast14200.this.playlist;
            final AudioService audioService = Podcast14200.this.audioService;

            if ((playlist != null) && (cache != null))
            {
                final boolean storageEnabled = StorageUtils.isExternalStorageAvailable();
                final boolean allowQueuing;

                // Queued downloads are restarted only when StorageUtils says downloading is
                // allowed.
                allowQueuing = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    final boolean checkForStop;
                    final AudioItem currentItem;

                    // the player state only matters if the player plays this playlist
                    checkForStop = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With the service on another playlist, no track is matched as current and no
                    // player state is mirrored.
                    if (checkForStop)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        // AudioItem.empty() is used when the service plays another list, so no row
                        // matches as current.
                        currentItem = AudioItem.empty();
                    }

                    final int playlistCount = playlist.size();
                    // The loop checks isCancelled on each track, so a cancelled sync stops early.
                    for (int trackIndex = 0; (trackIndex < playlistCount) && !isCancelled(); trackIndex++)
                    {
                        final AudioItem curItem = playlist.getItem(trackIndex);

                        if (curItem != null)
                        {
                            final String checkingUri = curItem.uri;

                            final boolean trackChecking = curItem.isSameAs(currentItem);

                            if (cache.isInCache(checkingUri))
                            {
                                final CacheItem cacheItem = cache.getCacheItem(checkingUri);

                                // A track marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses its keep-file mark.
                                if (cacheItem.downloaded)
                                {
                                    // forget downloads whose file is gone
                                    if (!(storageEnabled && isDownloadedFilePresent(cache, cacheItem.fileName)))
                                    {
                                        cache.setKeepFile(checkingUri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // if download was missing, set status to none, otherwise mark as downloaded
                                    if (storageEnabled && isDownloadedFilePresent(cache, cacheItem.fileName))
                                    {
                                        cache.setKeepFile(checkingUri, true);
                                    }
                                    else
                                    {
                                        cache.setState(checkingUri, CacheItem.CacheStatus.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                final CacheItem.CacheStatus curStatus = cacheItem.status;

                                if (allowQueuing && curStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    // restart queued downloads
                                    if (curItem.isRemote() && !curItem.type.isLiveStream())
                                        cache.download(curItem.uri, false);
                                }
                                else if ((curStatus == CacheItem.CacheStatus.PLAYING ||
                                        curStatus == CacheItem.CacheStatus.STREAMING) && (!checkForStop || !trackChecking))
                                {
                                    // if was playing, but not current selection anymore, stop
                                    cache.setState(checkingUri, CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // mirror the player state on the current track
                            if (checkForStop && trackChecking)
                            {
                                // The current track's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and no change
                                // otherwise.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cache.setState(checkingUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setState(checkingUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    needsRefresh = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cache.setState(checkingUri, CacheItem.CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the files are reconciled; player states are left
                    // alone.
                    final int playlistCount = playlist.size();
                    for (int playlistIndex = 0; (playlistIndex < playlistCount) && !isCancelled(); playlistIndex++)
                    {
                        final AudioItem curItem = playlist.getItem(playlistIndex);

                        if (curItem != null)
                        {
                            final String curPath = curItem.uri;

                            if (cache.isInCache(curPath))
                            {
                                final CacheItem cacheItem = cache.getCacheItem(curPath);

                                if (cacheItem.downloaded)
                                {
                                    if (storageEnabled && isDownloadedFilePresent(cache, cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cache.setKeepFile(curPath, false);
                                    needsRefresh = true;
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // if download was missing, set status to none, otherwise mark as downloaded
                                    if (storageEnabled && isDownloadedFilePresent(cache, cacheItem.fileName))
                                    {
                                        cache.setKeepFile(curPath, true);
                                        needsRefresh = true;
                                        continue;
                                    }

                                    cache.setState(curPath, CacheItem.CacheStatus.NONE);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = Podcast14200.this.audioCache;
            }

            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            final Boolean afterResult = (Boolean) result;
            // A cancelled sync leaves the list as it is, and an unchanged run causes no redraw.
            if (isCancelled())
                return;

            // refresh list to reflect the updated cache states
            if (afterResult.booleanValue() && Podcast14200.this.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = Podcast14200.this.recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receiver for receiving updates from the Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // player does not redraw this one.
            if(!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = Podcast14200.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and the time text only when the seek bar
                // exists.
                if (Podcast14200.this.seekBar != null)
                {
                    int newPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    Podcast14200.this.seekBar.setProgress(newPos);

                    setCurrentTimeText(formatTime(newPos));
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // not handled
            }
            else if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // Errors go through showStatusText, so the message is also kept for recreation.
                String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    showStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Used to respond to commands from the playlist manager, like when the list is loaded, expanded or saved
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Swaps in playlists delivered by the manager, falls back to expansion when loading fails,
         * and stops the spinner when expansion ends or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final boolean isPlaying;

                if (Podcast14200.this.audioService != null)
                {
                    // Whether the service should take the new list is decided before the swap:
                    // true when it has no list or holds the same playlist.
                    isPlaying = Podcast14200.this.audioService.getPlaylist() == null ||
                            Podcast14200.this.audioService.getPlaylist().isSamePlaylist(Podcast14200.this.playlist);
                }
                else
                {
                    isPlaying = false;
                }

                // Both modes are read before the playlist is replaced, so shuffle carries over
                // from the old list while repeat resets to OFF.
                Playlist.RepeatMode oldRepeat = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffle = getPlaybackOrder();

                final Playlist loadedPlaylist = Podcast14200_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    Podcast14200.this.playlist = loadedPlaylist;
                    Podcast14200.this.playlist.repeatMode = oldRepeat;
                    Podcast14200.this.playlist.shuffleMode = oldShuffle;

                    syncPlaylistWithService(Podcast14200.this.playlist);

                    refreshPlaylistAdapter();
                    // A loaded list is saved straight back, which refreshes the saved copy.
                    savePlaylist();

                    if (isPlaying)
                    {
                        Podcast14200.this.audioService.setPlaylist(Podcast14200.this.playlist);
                        Podcast14200.this.audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

              return;
            }

            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy, the list is rebuilt from resources.
                expandPlaylistFromResources();

                return;
            }

            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean isPlaying;
                if (Podcast14200.this.audioService != null) {
                    isPlaying = Podcast14200.this.audioService.getPlaylist() == null ||
                            Podcast14200.this.audioService.getPlaylist().isSamePlaylist(Podcast14200.this.playlist);
                } else
                {
                    isPlaying = false;
                }

                Playlist.RepeatMode oldRepeat = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffle = getPlaybackOrder();

                final Playlist expandedPlaylist = Podcast14200_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    // The expanded list is not saved again here, because the expansion was
                    // requested with SAVE_AFTER_EXPANDING.
                    Podcast14200.this.playlist = expandedPlaylist;
                    Podcast14200.this.playlist.repeatMode = oldRepeat;
                    Podcast14200.this.playlist.shuffleMode = oldShuffle;

                    syncPlaylistWithService(Podcast14200.this.playlist);

                    refreshPlaylistAdapter();

                    if (isPlaying)
                    {
                        Podcast14200.this.audioService.setPlaylist(Podcast14200.this.playlist);
                        Podcast14200.this.audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // stop the refresh progress button no matter what
                stopRefreshSpinner();

                return;
            }

            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String mgrStatusName = intent.getStringExtra(
                        "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (mgrStatusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(mgrStatusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // stop the refresh progress button
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the seek bar and time text from the service position, then reposts itself every 1000
     * ms while playing, so the updates stop once playback stops.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast14200.this.audioService == null)
                return;

            if (Podcast14200.this.seekBar == null)
                return;

            int currentPos = Podcast14200.this.audioService.getPosition();

            // A position of -1 means none; the bar gets -1 and the time reads "0:00".
            if (currentPos != -1)
            {
                Podcast14200.this.seekBar.setProgress(currentPos);
                setCurrentTimeText(formatTime(currentPos));
            }
            else
            {
                Podcast14200.this.seekBar.setProgress(currentPos);
                setCurrentTimeText("0:00");
            }

            if (Podcast14200.this.audioService.isPlaying())
                Podcast14200.this.seekBar.postDelayed(Podcast14200.this.progressUpdater, 1000);
        }
    };

/**
 * Static nested class, so it holds only the owner passed in; it removes the progress dialog and
 * shows a toast saying the track info could not be read.
 */
static final class TrackInfoErrorRunnable
        implements Runnable {
    TrackInfoErrorRunnable(final Podcast14200 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast14200 owner;
}
}
