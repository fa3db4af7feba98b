/*
 * Shows one episode from a playlist and controls its playback and download through two bound
 * services. onStart picks the playlist and the track, binds AudioService and AudioCacheService,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. User actions from the play and pause buttons, the long-press menu and
 * the options menu go through playEpisode, pausePlayback and direct cache-service calls.
 * Broadcasts from the services and the file downloader flow back into the status text, seek bar,
 * play and pause buttons and menu visibility. Nearly every method reads the shared pair playlist
 * and trackIndex, and most handlers act only when a broadcast names that item.
 */
package com.mivorio.dev430593.app453820;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast19489_Episode extends MivorioActivity
{
    /**
     * Holds -1 until onCreate looks up the index registered under the Podcast19489 activity name.
     * showTrack passes it to AppUtils.getAppName to build the analytics category for each track it
     * shows.
     */
    int podcastId = -1;

    /**
     * Non-null only while the AudioService binding is connected. Every use checks it, because
     * onServiceDisconnected and onStop both clear it, and receivers or posted runnables may run
     * after that.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once a live service reference arrives. serviceBinding is set as soon as
     * bindService is requested and stays set until onStop. onStart requests a bind only when both
     * are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Same role as the audio fields, for the cache service that answers state, progress and
     * download requests per URI.
     */
    private AudioCacheService audioCacheService;
    /**
     * Unlike serviceBound, this flag is set before the service reference is checked, so onStop
     * still unbinds when the binder yields no service.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Shared by all instances. While it is false, onCreateContextMenu offers neither download item
     * and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled;

    /**
     * These view fields are filled lazily by findViewById in the helpers that use them, so each
     * helper checks for null before touching them.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Flipped by the blink runnable on every tick, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean statusBlinkOn;

    /**
     * Non-null exactly while registered. onStart creates and registers a receiver only when its
     * field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The shown episode is always playlist.getItem(trackIndex). trackIndex stays -1 until
     * showTrack accepts an index whose item exists, and it is saved under "Track" across
     * recreation.
     */
    private Playlist playlist;
    private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: while false, the share item is removed from the inflated
     * menu.
     */
    private boolean showShare = false;

    /**
     * Replaced in onStart by the stored preference. The play button and the Play context item use
     * it, while the Stream context item always passes STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Created on the thread that constructs the activity, so delayed runnables posted through it
     * run on that thread too.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady, used as the
     * background of the controls and the header.
     */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and the time and status text. applyToolbarColor replaces
     * it with the given colour, or with the toolbar theme's text colour when it is given -1 and
     * the theme attribute resolves.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Single instances, so updatePlayPauseButtons can swap them on the buttons container without
     * allocating on each state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onBackPressed()
    {
        // The activity is finished explicitly before the base class handles back, so leaving this
        // screen does not depend on what the base implementation does.
        this.finish();
        super.onBackPressed();
    }


    /**
     * Reconciles this screen's playlist with the one the service holds. An empty or idle service
     * playlist is replaced by ours, and the same playlist is adopted from the service so its
     * current index is the service's. A different playlist that is preparing, playing or paused is
     * left alone. Without a playlist of our own, the service's playlist is adopted when it belongs
     * to player type 2 and this activity class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder audioBinder = (ServiceBinder)service;
            // The binder holds the service through a reference whose get may yield null; in that
            // case nothing is marked bound and the connection is ignored.
            audioService = (AudioService)audioBinder.serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;
            // Runs before playlist reconciliation, so the seek bar reflects the service before any
            // playlist is pushed to it.
            updateSeekBar();
            if (playlist != null)
            {
                Playlist podcastPlaylist = audioService.getPlaylist();
                if ( podcastPlaylist == null || podcastPlaylist.size() == 0)
                {
                    // Push playlist to service
                    audioService.setPlaylist(playlist);
                    // Tags the service with player type 2, the same value this activity sends in
                    // its start and play intents and checks in its receivers.
                    audioService.playerType = 2;
                }
                else if ( !playlist.isSamePlaylist(podcastPlaylist))
                {
                    AudioService.PlaybackState state = podcastPlaylist.playbackState;
                    // The decision reads the playback state stored on the service's playlist
                    // object, not the service's own state field.
                    if (state == AudioService.PlaybackState.Preparing ||
                            state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Paused)
                    {
                        // Some other playlist seems to be in use; leave it alone.
                    }
                    else
                    {
                        // Push playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                }
                else
                    playlist = podcastPlaylist;

                // Re-runs onPrepareOptionsMenu so the goto-current item reflects the newly
                // available service.
                supportInvalidateOptionsMenu();

                // Sync state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // Reached only when the playlist's current index is the shown track. If the
                    // service is paused on that same item, the time display stops blinking.
                    AudioService.PlaybackState state = audioService.state;
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (item.isSameAs(playingItem))
                            {
                                stopBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // Allow playlist to be reconnected
                Playlist podcastPlaylist = audioService.getPlaylist();
                // Reconnection requires a non-empty service playlist owned by player type 2.
                if ( podcastPlaylist != null && podcastPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String activityName = Podcast19489_Episode.this.getClass().getName();
                    // Either an exact class-name match or a name containing the playlist's stored
                    // fragment is accepted.
                    if (activityName.equals(podcastPlaylist.className) ||
                            activityName.contains(podcastPlaylist.classNameFragment))
                    {
                        playlist = podcastPlaylist;
                        // Moves the screen to the service's current track; showTrack then syncs
                        // the buttons, status and seek bar for it.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding is left as it was, so onStart does not issue a second bind before
            // onStop resets the flags.
            serviceBound = false;
            audioService = null;
        }
    };


    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Mirrors the audio connection: the binder's reference supplies the service instance.
            ServiceBinder audioBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)audioBinder.serviceReference.get();
            audioCacheBound = true;

            if (audioCacheService == null)
                return;

            // Selects the shared cache file and merges this podcast's cache file into it. The
            // LOADED broadcast handler reacts to exactly these two names, and onStart repeats the
            // same pair when already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast19489_cache.dat");

            if (playlist != null)
            {
                // From here the cached status and saved position of the shown item are applied,
                // now that the cache can answer for it.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Show the cached status of this item
                    updateStatusFromCache(item.uri);
                    // Set only when the service holds this playlist on this very track; then the
                    // live position from the audio service is kept instead of the saved one.
                    boolean syncedService = false;

                    if (audioService != null)
                    {
                        // Is this the playlist the service is using?
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            // Yes - and is it on this track?
                            if (audioService.currentTrackIndex == trackIndex)
                            {
                                syncedService = true;
                            }
                        }
                    }

                    if (!syncedService)
                    {
                        // Set seekbar to last played position
                        restoreProgress(item.uri);
                    }
                }

                // Download, cancel and delete visibility depend on cache state, which can be read
                // only from this point.
                updateCacheMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Reacts to local broadcasts from the audio service. STATE_CHANGED drives buttons, blinking
     * and status for the shown track, POSITION_CHANGED moves the seek bar and stores the position,
     * TRACK_CHANGED follows the service to another track, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // The broadcast counts for this screen only if it comes from player type 2 and its
                // item is the playlist's current item at the shown index. Any other case falls
                // through to the reset below.
                if (playerType == 2 && playlist != null && item != null)
                {
                    // Check this is the current playlist
                    if (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                    {
                        // The STATE extra must be the name of a PlaybackState constant;
                        // Enum.valueOf throws IllegalArgumentException for any other string and
                        // NullPointerException for null.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                        CacheItem.CacheStatus cacheStatus;
                        if ( playbackState == AudioService.PlaybackState.Playing)
                        {
                            updateSeekBar();
                            startBlink();
                            // resolveState prefers the cached status, so a downloaded file that
                            // starts playing shows DOWNLOADED; PLAYING is used only when the cache
                            // reports NONE.
                            cacheStatus = resolveState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
                        }
                        else if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            stopBlink();
                            // A pause always shows PAUSED, whatever the cache holds.
                            cacheStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        else if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            // A stop puts the bar back to 0 and 0:00 and resumes blinking. The
                            // status resolves as in the playing case, and setStatusState shows
                            // STOPPED as blank text.
                            resetProgress();
                            startBlink();
                            cacheStatus = resolveState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
                        }
                        else if (playbackState == AudioService.PlaybackState.Preparing)
                        {
                            // Preparing returns early without setStatusState, so the existing text
                            // stays unless the item is downloadable and not yet cached, in which
                            // case it reads buffering.
                            startBlink();
                            if (playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                // See if still buffering
                                if (currentItem != null)
                                {
                                    if (currentItem.isDownloadable())
                                    {
                                        // Is it in the local cache?
                                        if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))
                                        {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        else
                            return;

                        // Reached only for Playing, Paused and Stopped; every other state has
                        // already returned without touching the status.
                        setStatusState(cacheStatus);

                        // Only a Playing state can change the goto-current item's visibility here.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                            updateGotoMenuItem();
                        return;
                    }
                }

                // Example: the service reports a state for track 3 while this screen shows track
                // 5. The display goes to 0:00, the play button is shown and the time blinks.
                resetProgress();
                updatePlayPauseButtons(false);
                startBlink();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                // The FILE extra must equal the shown track's URI; null or empty values never
                // match.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(file))
                {
                    int seekToPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the bar lazily, and the field it fills is then used
                    // directly.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekToPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekToPosition));
                    }

                    if (audioCacheService != null)
                    {
                        // Every position update is also stored in the cache, which is where
                        // restoreProgress and updateSeekBar read saved positions from.
                        audioCacheService.setProgress(file, seekToPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Not handled
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to a new track only while it plays this screen's playlist
                // and the index differs from the one shown.
                int index = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",-1);
                if (isPlaylistActive() && index != trackIndex)
                    showTrack(index);
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound to the audio service.
                if (audioService != null)
                {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    /**
     * Reacts to cache service broadcasts. Each action except LOADED carries a URI, and the handler
     * acts only when that URI is non-empty and equals the shown track's URI. It then updates the
     * status text, the download progress and the download, cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                String loadedFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only loads of the two cache files this activity selected and merged refresh the
                // menu.
                if (loadedFilename != null && ( loadedFilename.equals("audio_cache.dat") ||
                        loadedFilename.equals("Podcast19489_cache.dat")))
                {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the track we're changing
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        // The start of a download changes only menu visibility; the progress text
                        // comes from the file downloader's PROGRESS broadcasts.
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the track we're changing
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        // Completion and already-cached are handled the same way: the progress bar
                        // is hidden, the menu refreshed and the status set to DOWNLOADED before
                        // the state is stored.
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                        // Store the current position along with the DOWNLOADED state
                        if (audioCacheService != null && playlist != null)
                        {
                            if (fromUri != null)
                            {
                                // -1 means no position is known because the audio service is not
                                // on this track. In that case only the state is stored, and the
                                // saved position is kept.
                                int seekPosition = -1;
                                // isCurrentTrackPlaying guarantees that audioService is non-null
                                // before getPosition is called.
                                if (isCurrentTrackPlaying())
                                    seekPosition = audioService.getPosition();

                                if (seekPosition != -1)
                                    audioCacheService.setProgressWithState(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted message is shown now, and the real status is restored after a delay.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the track we're changing
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        // Show message: "Deleted"
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            // After 4500 ms the status is recomputed from the fields as they are
                            // then: PLAYING or PAUSED when the bound service says so, otherwise
                            // the cached state of the track shown at that moment, which may differ
                            // from the deleted one if the user has moved to another track.
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else
                                        {
                                            if (audioCacheService != null)
                                                setStatusState(audioCacheService.getState(getCurrentUrl()));
                                        }
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                            setStatusState(audioCacheService.getState(getCurrentUrl()));
                                    }
                                    // The menu is refreshed whether or not either service is still
                                    // bound; with no cache service, all three cache items are
                                    // hidden.
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, independent of the delayed status restore.
                        Toast.makeText(Podcast19489_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the track we're changing
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        // Unlike the file downloader's CANCELLED handler, this one does not hide
                        // the progress bar.
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the track we're changing
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            // A non-empty message is shown through the error_message format;
                            // otherwise the generic ERROR label appears.
                            setStatusMessage(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action names the track by its FILE extra rather than by FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    // See if this is the track we're changing
                    if (file.equals(getCurrentUrl()))
                    {
                        String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusStr != null)
                        {
                            // STATUS must name a CacheStatus constant; valueOf throws for any
                            // other string.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusStr);

                            setStatusState(cacheStatus);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to download broadcasts for the shown track. PROGRESS updates the status text and the
     * progress bar, while CANCELLED and ERROR update the status and hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the current track
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                        // With a known total, the text reads "x of y" and the bar is shown. With
                        // no total, only the bytes so far are written and the bar is left as it
                        // was.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context,
                                    progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // ProgressBar takes int values, so both byte counts go through the
                            // same conversion before being used as progress and max.
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);

                                // The bar stays visible until progress reaches max; an update with
                                // equal values hides it.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatBytes(
                                    context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Each progress tick also checks the cache menu items against the current
                        // cache state.
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the current track
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // See if this is the current track
                    if (fromUri.equals(getCurrentUrl()))
                    {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        // Both outcomes hide the progress bar before the menu refresh.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Sets up the view and the play and pause controls. Service binding, receivers and playlist
     * selection happen later in onStart, which runs after this on every start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19489_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The episode controls layout is put into the stub before inflating, so the buttons
            // looked up below can be found.
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the stub if the layout failed to inflate
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are registered for context menus, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById( R.id.buttons);

        if (buttonsView != null)
        {
            // The container also opens the context menu; its click listener is set later by
            // updatePlayPauseButtons.
            registerForContextMenu(buttonsView);
        }

        // Looked up once; a value other than -1 is kept.
        if ( podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast19489");

        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is absent. The restored index is shown by
            // onStart, which prefers trackIndex over the launch intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        boolean needToSetTrack = playlist != null && trackIndex == -1;

        if (needToSetTrack)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // TRACK_INDEX defaults to -1 when the intent carries none.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19489_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Load an ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The literal 0xFFFFFFFF is -1, so this call takes the -1 branch of
        // applyToolbarColor. The tint then comes from the toolbar theme, and the controls are not
        // painted opaque white.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Skips ids already present, so a menu that already holds an id does not get a duplicate
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleRes);
    }

    /**
     * Builds the long-press menu only while the cache service and a playlist are both present. The
     * items depend on whether the shown item is a downloadable enclosure not yet cached, and on
     * whether the service is on this track. Ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable and not cached: download, cancel, stream, pause and stop are offered as
            // the state allows.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUrl()))
            {
                // Enclosure not in cache
                if (downloadsEnabled && isDownloadable(getCurrentUrl()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String file = getCurrentUrl();
                CacheItem.CacheStatus status = getDownloadState(file);
                // Stream is offered only when nothing is already under way for the file. For
                // example, NONE, QUEUED or ERROR allow it, while DOWNLOADING or PAUSED do not.
                boolean isStreamable = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;

                if (isStreamable)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // Pause and stop need the service on this track; the guard also ensures
                // audioService is non-null for the calls inside.
                if (isCurrentTrackPlaying())
                {
                    if (audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (audioService.isPlaying() || audioService.isPaused())
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no audio service, isCurrentTrackPlaying is false and short-circuits, so
                // Play is always offered here.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                // A cached or non-downloadable item with a bound service gets Play unless this
                // track is already playing, Pause while it plays, and Stop while it plays or is
                // paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            if (seekBar != null)
            {
                // Rewind is offered only when the bar is past the start.
                if (seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the shown URI is cached, independent of the branches above.
            if (audioCacheService.isDownloaded(getCurrentUrl()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Dispatches the context menu ids added in onCreateContextMenu. Each handled id returns true,
     * and any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Play
            case 15:

                // Play uses the preferred mode, so it starts a download instead of playback when
                // the mode is not STREAM and the enclosure is not cached.
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19489");

                return true;

            // Stream
            case 14:

                // Stream always passes STREAM, so an uncached enclosure starts playing without
                // waiting for a download.
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19489");

                return true;

            // Download
            case 12:

                // When the cache service is bound it is called directly; otherwise the same
                // request goes out as a DOWNLOAD intent with the URI and AUTOPLAY false.
                if ( audioCacheService != null)
                {
                    String url = getCurrentUrl();
                    audioCacheService.download(url, false);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            // Download and play
            case 11:

                if ( playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null)
                    {
                        // Each autoplay PendingIntent is built with the code RequestCodes.next
                        // returns, together with the playlist, the shown index and the item title.
                        int requestCode = RequestCodes.next();

                        PendingIntent autoplayIntent = Podcast19489.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if ( audioCacheService != null)
                        {
                            // The intent fallback marks its request with AUTOPLAY true and carries
                            // the same PendingIntent.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19489");
                    }
                }
                return true;

            // Cancel download
            case 13:

                // Cancel has no intent fallback; without a binding nothing happens.
                if ( audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());

                return true;

            // Pause
            case 16:

                // Pauses only when the service is on this playlist and track; pausePlayback checks
                // the same conditions again.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }

                return true;

            // Stop
            case 17:

                // Stop goes to the service as a STOP intent when it plays this playlist, whichever
                // track that is.
                if (isPlaylistActive())
                {
                    // Stop the player
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;

            // Rewind
            case 18:

                // Rewind seeks the service to 0 and stores 0 for the playlist's current item,
                // which may differ from the shown track. The bar resets only when the shown track
                // is the one in the service.
                if (isPlaylistActive())
                {
                    // Set the position to zero
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                String file = currentItem.uri;
                                audioCacheService.setProgress(file, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            // Delete
            case 19:

                // Delete goes to the cache service directly when bound, otherwise through a DELETE
                // intent with the URI.
                if ( audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentUrl());
                else
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }

                return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode menu and keeps references to the goto, download, cancel and delete
     * items, so later state changes can toggle them without waiting for the menu to be rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // When enabled, share is shown as an always-visible action with its icon; otherwise it is
        // removed.
        if (showShare)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ad into the content section
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Handles a new launch of an existing instance. The new intent replaces the stored one, so a
     * later onStart reads its TRACK_INDEX, and the manager's current playlist replaces ours when
     * there is one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist podcastPlaylist = Podcast19489_PlaylistManager.getCurrentPlaylist();
            if (podcastPlaylist != null)
                playlist = podcastPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means no index was passed, and the shown track stays.
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // Jumps to the playlist's current index, or explains by toast why it cannot.
            case R.id.goto_current_track:

                if (playlist != null)
                {
                    // This local shadows the field; showTrack sets the field itself.
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                        return true;
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                // Reached after a toast; the item counts as handled either way.
                return true;

            case R.id.preferences:

				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);

				return true;

            // Same behaviour as the Download context item.
            case R.id.download:

                if ( audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;

            // Same as the context item: it acts only while the cache service is bound.
            case R.id.cancel_download:

                if ( audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());

                return true;

            case R.id.delete:

                if ( audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentUrl());
                else
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }

                return true;

            // Same sequence as the Rewind context item.
            case R.id.rewind:

                if (isPlaylistActive())
                {
                    // Set the position to zero
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                String file = currentItem.uri;
                                audioCacheService.setProgress(file, 0);
                            }
                        }

                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.stop:

                if (isPlaylistActive())
                {
                    // Stop the player
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;

            // Builds share text of the form "title (part, series, date) uri" from the shown item,
            // keeping only fields that are present. Example: title "T", artist "P", no album and
            // an unparseable date give "T (P)" followed by a space and the URI.
            case R.id.share:

                String subject = "";
                String text = "";

                subject = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        String title = item.title;
                        String part = item.artist;
                        String series = item.album;
                        String dateStr = item.date;
                        boolean hasPart = part != null && part.length() > 0;
                        boolean hasSeries = series != null && series.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        if (hasPart || hasSeries || hasDate)
                        {
                            title += " (";
                            if (hasPart)
                            {
                                title += part;
                                if (hasSeries)
                                {
                                    title += ", " + series;
                                }
                                if (hasDate)
                                {
                                    // A date that DateParser cannot parse is left out; a parsed
                                    // one is formatted as an abbreviated date.
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasSeries)
                            {
                                title += series;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(dateStr);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                                                            | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            title += ")";
                        }
                        text = title + " " + item.uri;
                    }
                    // Whenever a playlist exists, the built text replaces the activity title as
                    // the shared subject.
                    subject = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The subject is wrapped in the listening_to string and sent as plain text to
                // whichever app the user picks.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes the optional items each time the menu is prepared. updateGotoMenuItem and
     * updateCacheMenuItems invalidate the menu, so this runs again after their state changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menuItem)
    {
        if (gotoCurrentMenuItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                // Goto is shown only when the service plays this playlist, the playlist has a
                // current index, and that index is not the one on screen; for example, the current
                // index is 4 while index 2 is shown.
                gotoCurrentMenuItem.setVisible(isPlaylistActive && trackIndex != -1 && trackIndex != this.trackIndex);
            }
            else
                gotoCurrentMenuItem.setVisible(false);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String file = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isEnclosure = false ;
            if (item != null)
                isEnclosure = item.isDownloadable() && !audioCacheService.isDownloaded(file);

            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(isEnclosure && isDownloadable(file));

            // Cancel here covers QUEUED and DOWNLOADING, while updateCacheMenuItems uses
            // DOWNLOADING alone, so for a queued download whichever ran last decides the item.
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(isEnclosure && isQueuedOrDownloading(file));

            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl()));
        }
        else
        {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);

            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);

            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate and shown again by onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Re-establishes everything onStop tore down. It picks the playlist and track, reads the play
     * mode preference, binds both services, registers the three receivers and refreshes the seek
     * bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
            playlist = Podcast19489_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int index;
            // We've just resumed, or been recreated, but let's make sure
            // everything is set up...
            if (trackIndex != -1)
            {
                // A known trackIndex, from saved state or an earlier showTrack, wins over the
                // launch intent.
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        // Read on every start, so a changed preference applies after returning from the settings
        // screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService, so a second onStart cannot request a parallel bind.
            serviceBinding = true;

            // A START intent with player type 2; BIND_AUTO_CREATE creates the service if needed
            // for the life of the binding.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            // Start the cache service and bind to it
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, until it is stopped.
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound: the cache file pair is loaded again, as on connect.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast19489_cache.dat");
        }

        // Local broadcasts stay within the app process, and each receiver is registered at most
        // once per start.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves cache state while the service reference still exists, then unbinds both services,
     * unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before audioCacheService is cleared below, so the current reference is passed.
        AudioCacheService.saveCacheIfChanged( this, audioCacheService);

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped so that the next use finds them again through findViewById.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Starts the shown episode in one of three ways. Local, asset, live and non-downloadable items
     * play directly. A downloaded enclosure plays from the cache, and an uncached one streams in
     * STREAM mode; in any other mode a download is requested. Every play path sends the seek bar
     * position and stores it in the cache first.
     */
    private void playEpisode(PlayMode playerType)
    {
        // Nothing happens without a playlist or a valid shown index.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Each attempt pushes this playlist to the bound service and sets autoplay, even if the
        // path taken below only requests a download.
        if (audioService != null)
        {
            // Push playlist to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files and assets bypass the cache and play directly from the seek bar position,
        // and so do live streams and enclosures that cannot be downloaded (shown as streaming).
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable())
        {
            // Not a downloadable enclosure; play it directly
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The bar's position is sent as SEEK_TO and stored; for example, a bar at 42000 sends
            // 42000.
            int savedPosition = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", savedPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, savedPosition);
            // Remote items show STREAMING; local files and assets show PLAYING.
            setStatusState(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(serviceIntent);
        }
        else
        {
            if (audioCacheService != null)
            {
                // A cached copy plays directly, whatever the play mode.
                if (audioCacheService.isDownloaded(item.uri))
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int savedPosition = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", savedPosition);
                    audioCacheService.setProgress(item.uri, savedPosition);
                    // STREAMING is shown only if the service is already on this very file and
                    // reports that it is streaming; otherwise the status is PLAYING.
                    setStatusState(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(serviceIntent);
                }
                else
                {
                    // STREAM plays from the network at once. Any other mode takes the download
                    // branch, which acts only when isDownloadable allows a new download; a file
                    // already QUEUED or DOWNLOADING makes this method end without starting
                    // anything.
                    if (playerType == PlayMode.STREAM)
                    {
                        Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int savedPosition = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", savedPosition);
                        audioCacheService.setProgress(item.uri, savedPosition);
                        // The reverse test: PLAYING only when the service is on this file and
                        // reports it cached; otherwise STREAMING.
                        setStatusState(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAndBindAudio(serviceIntent);
                    }
                    else
                    {
                        // Start the download...
                        if (isDownloadable(item.uri))
                        {
                            // Start download from url
                            String url = item.uri;
                            if (url != null && url.length() > 0)
                            {
                                // External storage must be available before the position is stored
                                // and the download requested.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // A false result from download leads to the error toast.
                                    boolean added = audioCacheService.download(url, true);

                                    if (!added)
                                    {
                                        // Show error
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    // Show error
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }

                            return;
                        }
                    }
                }
            }
            else
            {
                // Without the cache service, a downloadable enclosure is neither played nor
                // downloaded; only the toast appears.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service always receives the intent through startService, whether or not a bind is
     * pending; a bind is requested only when none is connected.
     */
    private void startAndBindAudio(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!serviceBound)
        {
            serviceBinding = true;
            // Binds with the same intent, and serviceBinding records the pending bind so onStop
            // unbinds it.
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // Service already connected, just update seek bar
            updateSeekBar();
        }
    }

    /**
     * Finds the bar on first use and again after onStop has cleared it.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Sends PAUSE only when the service holds this playlist on the shown track; otherwise it does
     * nothing.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                if (audioService.currentTrackIndex == trackIndex)
                {
                    // Eagerly set the cache status. Don't wait for the service
                    // to respond via broadcast.
                    if (audioCacheService != null)
                    {
                        String uri = getCurrentUrl();
                        audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                    }
                    // Pause the service
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * True when the audio service is on this playlist at the shown index, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Weaker than isCurrentTrackPlaying: the service only has to hold this playlist, on any track.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Finds the current-time view lazily; startBlink acts only once this view has been found.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotalView== null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the container does the opposite of
     * the state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the screen to the item at index and refreshes it: text fields, status, download
     * bar, seek bar, menu items and playback state, then logs the view. An index with no item
     * leaves trackIndex and the screen unchanged.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // Set before any refresh below, because the helpers read trackIndex through getCurrentUrl
        // and isCurrentTrackPlaying.
        trackIndex = index;

        String title = item.title;
        String description = item.description;

        String date = "";

        String dateString = item.date;
        if (dateString != null && dateString.length() > 0)
        {
            // Get a Date object from the date string
            Date tempDate = DateParser.parse(dateString);
            Date now = new Date();

            // A parsed date becomes an abbreviated span relative to now with minute resolution; an
            // unparseable string is shown as given.
            if (tempDate != null)
                date = DateUtils.getRelativeTimeSpanString(tempDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = dateString;
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null)
            titleTextView.setText(title);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // Shown 1-based: trackIndex 0 in a 12-item playlist fills x_of_y with 1 and 12.
            String trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

            if (trackTextView != null)
            {
                trackTextView.setText(trackInfo);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackTextView != null)
            trackTextView.setVisibility(View.GONE);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateTextView != null)
            dateTextView.setVisibility(View.GONE);

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null)
        {
            // A null description is replaced by the no_description text.
            if (description != null)
                descriptionTextView.setText(description);
            else
                descriptionTextView.setText(getString(R.string.no_description));
        }

        // Set the artist (if present)
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
            {
                artistTextView.setVisibility(View.GONE);
            }
        }


        // The status shows the cached state first; syncPlaybackState below may overwrite it with
        // the live state.
        updateStatusFromCache(item.uri);

        // Just in case we were downloading this when something else changed the view
        CacheItem.CacheStatus downloadState = getDownloadState(item.uri);
        // A progress bar left over from an earlier track is hidden unless this one is downloading.
        if (downloadState != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        if (item.duration > 0)
        {
            // The seek bar max is the duration times 1000; for example, 90 gives 90000.
            setTotalTime(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Set seekbar to last played position
        restoreProgress(item.uri);

        updateGotoMenuItem();
        updateCacheMenuItems();
        // Runs after restoreProgress, so for a playing track the live position from updateSeekBar
        // replaces the saved one.
        syncPlaybackState();

        // Log this action to the analytics
        getActivityTitleForAnalytics();
        // The category includes the app name for podcastId, and the item title is the label.
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUrl()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Null or empty file names never count as current.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getDownloadState(String file)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getState(file);
        return status;
    }

    /**
     * Only DOWNLOADING counts; QUEUED does not.
     */
    private boolean isDownloading(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A new download is allowed unless the file is queued, downloading, downloaded or playing; for
     * example, STREAMING, PAUSED or ERROR allow one. An unbound cache service gives false.
     */
    private boolean isDownloadable(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * The states worth cancelling: QUEUED and DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }


    /**
     * Rewinds only the display; the service and the stored position are untouched.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null )
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Sets download, cancel and delete visibility from the current cache state, changing only
     * items whose visibility differs and invalidating the menu once if any changed. Without a
     * cache service or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems()
    {
        boolean optionChanged = false;

        if (audioCacheService != null && playlist != null)
        {
            String file = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isEnclosure = false;
            if (item != null)
                isEnclosure = item.isDownloadable() && !audioCacheService.isDownloaded(file);

            if (downloadMenuItem != null)
            {
                boolean isVisible = downloadMenuItem.isVisible();
                boolean shouldBeVisible = isEnclosure && isDownloadable(file);
                if (isVisible != shouldBeVisible)
                {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    optionChanged = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean isVisible = cancelDownloadMenuItem.isVisible();
                // Cancel is shown here for DOWNLOADING only.
                boolean shouldBeVisible = isEnclosure && isDownloading(file);
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    optionChanged = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean isVisible = deleteMenuItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl());
                if (isVisible != shouldBeVisible)
                {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    optionChanged = true;
                }
            }
        }
        else
        {
            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                optionChanged = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                optionChanged = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                optionChanged = true;
            }
        }

        if (optionChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Writes free text to the status view; this is used for buffering, download progress and error
     * messages.
     */
    private void setStatusMessage(String status)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);

        if (statusTextView != null)
            statusTextView.setText(status);
    }

    /**
     * STOPPED and READY show as empty text, and every other status shows its label.
     */
    private void setStatusState(CacheItem.CacheStatus status)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);

        if (statusTextView != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(status.getLabel(this));
        }
    }

    /**
     * Visible when the service plays this playlist and its current index is not the shown track;
     * the menu is invalidated only when visibility changes.
     */
    private void updateGotoMenuItem()
    {
        if (gotoCurrentMenuItem != null)
        {
            boolean visible = gotoCurrentMenuItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 && isPlaylistActive() &&
                    !isCurrentTrack();


            if (visible != shouldBeVisible)
            {
                gotoCurrentMenuItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Stops the time display blinking through blinkController.
     */
    private void stopBlink()
    {
        if (blinkController != null)
            blinkController.stop();
    }

    /**
     * Starts only once timeCurrentView has been found, and makes the view visible as the blink
     * cycle begins.
     */
    private void startBlink()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the live service state to the shown track in the same way as the STATE_CHANGED
     * handler, but reads the state from the service directly. When the service is bound but on
     * another track, the controls show play and the time blinks.
     */
    private void syncPlaybackState()
    {
        if (audioService != null && isCurrentTrackPlaying())
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheStatus cacheStatus;

            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                cacheStatus = resolveState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                cacheStatus = resolveState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        if (item.isDownloadable())
                        {
                            // Is it in the local cache?
                            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // As in the receiver, Preparing returns before setStatusState.
                return;
            }
            else
                return;

            setStatusState(cacheStatus);
        }
        else if (audioService != null)
        {
            updatePlayPauseButtons(false);
            startBlink();
        }
    }

    /**
     * A positive stored position moves the bar there; 0 or less resets it to 0.
     */
    private void restoreProgress(String file)
    {
        // Without the cache service, the bar is left as it is.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    // A SeekBar clamps progress to its max, so the max is raised first; for
                    // example, max 0 and a saved 30000 become max 30000 with progress 30000.
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
            else if (getSeekBar() != null)
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }


    /**
     * Shows the cached status only when the cache service is bound; otherwise the text is left as
     * it is.
     */
    private void updateStatusFromCache(String file)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getState(file);
            setStatusState(status);
        }
    }

    /**
     * Returns the cached status, falling back to defaultState when the cache reports NONE or is
     * unbound. For example, NONE with PLAYING gives PLAYING, while a cached DOWNLOADED stays
     * DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveState(String file, CacheItem.CacheStatus defaultState)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getState(file);

        if (status == CacheItem.CacheStatus.NONE)
            status = defaultState;

        return status;
    }

    /**
     * Finds the seek bar again on every call and does nothing without the audio service. With the
     * service prepared on this track, the bar shows the live duration and position; otherwise it
     * shows the saved position from the cache. A new change listener is installed each time, and
     * play and pause visibility is set last.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
            return;

        boolean exactPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean trackPlaying = exactPlaylist && audioService.currentTrackIndex == trackIndex;

        // Both conditions must hold, so the live duration and position are applied only while the
        // service is on the shown track.
        if (audioService.isPrepared() && trackPlaying)
        {
            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();
            String currentTime = "0:00";
            // Zero or negative positions show as 0:00.
            if (seekPosition > 0)
            {
                seekBar.setProgress(seekPosition);
                currentTime = TimeFormatter.formatTime(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
            }

            setCurrentTime(currentTime);

            int duration = audioService.getDuration();
            String totalTime = "0:00";
            if (duration > 0)
            {
                totalTime = TimeFormatter.formatTime(duration);
            }

            setTotalTime(totalTime);

            // Starts the once-per-second refresh only while playing; progressUpdater then
            // reschedules itself.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else if (audioCacheService != null)
        {
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (currentItem != null)
            {
                int seekPosition = audioCacheService.getProgress(currentItem.uri);
                String currentTime = "0:00";
                if (seekPosition > 0)
                {
                    // A saved position beyond the current max raises the max so the bar can show
                    // it.
                    seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.formatTime(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTime(currentTime);
            }
            else
                seekBar.setProgress(0);
        }
        else
            seekBar.setProgress(0);

        // A user drag seeks the service only if it is on this track, but it always updates the
        // time text and stores the position, so a later play of an idle track starts from the
        // dragged point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (audioService.currentTrackIndex == trackIndex)
                        {
                            audioService.seekTo(progress);
                        }
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Ignore - we only want changes here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Ignore - we only want changes here
            }
        });

        // Pause is shown only when the service is playing and it is on this track.
        updatePlayPauseButtons(audioService.isPlaying() && trackPlaying);
    }

    /**
     * Refreshes the bar once per second while the service plays the shown track. It reschedules
     * itself only while playing, so a pause stops the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // The position is updated only for the shown track, but the loop keeps running
                    // while the service plays any track.
                    boolean trackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (trackPlaying)
                    {
                        int seekPosition = audioService.getPosition();

                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Both the play button and the container while not playing go through playEpisode with the
     * preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19489");
        }
    }

    /**
     * Used by the pause button and by the container while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    // Blinks the current time while playback is not running
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Shows the view when the flag is set and hides it otherwise, then flips the flag,
                // giving one on or off step per tick.
                timeCurrentView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * A colour of -1 leaves the backgrounds unchanged; the title colour is always passed on for
     * tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleColor);
    }

    /**
     * Tints the play and pause icons and the time, status, track and date text with one colour. -1
     * means use the toolbar theme's text colour; if the theme attribute does not resolve, the
     * previous tintColor is kept.
     */
    private void applyToolbarColor(int color)
    {
        if ( color == -1)
        {
            // Handle light or dark toolbars
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                tintColor = color;
            }
        }
        else
            tintColor = color;

        ImageView playButton = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha and replaces its colour with the tint.
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(tintColor);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(tintColor);

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(tintColor);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null)
            trackTextView.setTextColor(tintColor);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(tintColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_episode_main as this screen's layout; onCreate looks up the controls stub
        // and the other views inside it.
        setContentView(R.layout.audio_episode_main);
    }

}
