/*
 * An activity that shows one episode from a podcast playlist and lets the user play, pause, stop,
 * rewind, seek, stream, download, cancel and delete it. onStart takes the playlist from
 * Podcast25407_PlaylistManager and the track from the saved index or the TRACK_INDEX extra. It
 * then binds the audio service and the audio cache service and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of it. The service connections reconcile this
 * page's playlist with the one the audio service holds. The receivers turn playback, cache and
 * download broadcasts into status text, seek bar position, play/pause buttons and menu visibility.
 * Broadcasts are matched against getCurrentFileUri, so events for other episodes are ignored.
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

public class Podcast25407_Episode extends MivorioActivity
{


    /**
     * Handles the audio service's broadcasts: state changes, position updates, track changes and
     * errors. The now-playing text broadcast is accepted but does nothing. Each branch returns, so
     * one intent triggers exactly one action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // A state broadcast is applied only when it is about this page. The player type
                // must be 2, the value this activity writes into the service. The playlist's
                // current index must equal the shown trackIndex, and the broadcast item must match
                // the playlist's current item. Otherwise the page is shown as idle: the progress
                // is zeroed, the play button is shown and the elapsed time blinks.
                if(playerType != 2 || playlist == null ||
                    currentItem == null || playlist.getCurrentIndex() != trackIndex ||
                    !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    setControlsPlaying(false);
                    startBlink();
                    return;
                }

                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                setControlsPlaying(state == AudioService.PlaybackState.Playing);
                CacheItem.CacheStatus cacheState;
                String currentFile;
                // The same mapping as syncPlaybackState. Playing and Stopped ask the cache for the
                // file's status and fall back to PLAYING or STOPPED when it reports NONE. Paused
                // always shows PAUSED. Preparing shows buffering only for a remote file not yet in
                // the cache. Any other state changes nothing.
                if(state == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    startBlink();
                    currentFile = getCurrentFileUri();
                    // For example, a cache status of DOWNLOADED is shown as it is, while NONE or
                    // an unbound cache is shown as PLAYING.
                    cacheState = resolveCacheState(currentFile, CacheItem.CacheStatus.PLAYING);
                }
                else if(state == AudioService.PlaybackState.Paused)
                {
                    stopBlink();
                    cacheState = CacheItem.CacheStatus.PAUSED;
                }
                else if(state == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    startBlink();
                    currentFile = getCurrentFileUri();
                    cacheState = resolveCacheState(currentFile, CacheItem.CacheStatus.STOPPED);
                }
                else if(state == AudioService.PlaybackState.Preparing)
                {
                    startBlink();
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null && item.isRemote())
                        {
                            // With no cache service bound, the file counts as not downloaded, so
                            // buffering is shown.
                            if(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Preparing returns before setStatusState, so the buffering text stays until a
                    // later state broadcast replaces it.
                    return;
                }
                else
                {
                    return;
                }

                setStatusState(cacheState);

                // The goto menu is refreshed only for Playing, after the status text is set.
                // Parsing stateName again yields the same constant as state.
                if(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                {
                    updateGotoMenu();
                }
                return;
            }

            if("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates carry a file URI rather than a track index, so they are matched
                // against the shown track's URI. Updates for other files are dropped without
                // touching the bar or the saved progress.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if(isCurrentFile(fromUri))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the bar up again when the field is null, which it is after
                    // onStop.
                    if(Podcast25407_Episode.this.getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // Save the current progress for the track.
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
                return;
            }

            if("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }

            if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
                // The local trackIndex shadows the field, hence the qualified comparison. The page
                // follows the service to the new track only while this page's playlist is the one
                // playing. A missing extra yields -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if(trackIndex != Podcast25407_Episode.this.trackIndex && isPlaylistActive())
                {
                    showTrack(trackIndex);
                }
                return;
            }

            if("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if(audioService != null)
                {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }

                return;
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI equals the shown track's file URI, so events for other episodes leave this
     * page alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two cache files that this page loads in onStart and the cache
                // connection trigger a menu refresh.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast25407_cache.dat")))
                {
                    updateDownloadMenu();
                }
                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // getCurrentFileUri returns an empty string when no track is shown, and the length
                // check keeps an empty URI from matching it.
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    updateDownloadMenu();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    // A finished or already cached download hides the progress bar and shows
                    // DOWNLOADED. It also refreshes the menu, so Delete replaces Download, since
                    // updateDownloadMenu shows Download only for undownloaded files and Delete
                    // only for downloaded ones.
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // Store the download state, together with the current position when the audio service plays this track.
                    if(audioCacheService != null && fromFile != null && playlist != null)
                    {
                        // A position of -1 stands for "the audio service is not on this track". In
                        // that case only the DOWNLOADED state is stored, so the saved progress is
                        // left untouched.
                        int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if(progress != -1)
                        {
                            audioCacheService.setProgressWithState(fromFile, progress,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setState(fromFile, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    // The deleted message stays for 4500 ms before the status is recomputed. If
                    // the audio service is bound, it is PLAYING or PAUSED from the service, and
                    // otherwise the cache's state for the file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(handler != null)
                    {
                        // The handler is bound to the looper of the thread that constructed the
                        // activity, so the delayed status update runs on that thread.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // audioService and getCurrentFileUri are read when the runnable
                                // runs, not when it is posted. An unbind during the delay takes
                                // the cache branch, and a track change in the meantime shows the
                                // new track's state.
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if(audioService.isPaused())
                                    {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else
                                    {
                                        if(audioCacheService != null)
                                        {
                                            setStatusState(audioCacheService.getState(getCurrentFileUri()));
                                        }
                                    }
                                }
                                else
                                {
                                    if(audioCacheService != null)
                                    {
                                        setStatusState(audioCacheService.getState(getCurrentFileUri()));
                                    }
                                }

                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast25407_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside the error_message
                    // string. Otherwise the generic ERROR label is shown.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    updateDownloadMenu();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Unlike the other cache broadcasts, a status change carries its URI under the
                // FILE extra rather than FROM_URI.
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if(state != null)
                    {
                        // valueOf needs the STATUS extra to hold the exact name of a CacheStatus
                        // constant.
                        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.valueOf(state);
                        setStatusState(cacheState);
                        updateDownloadMenu();
                    }
                }

                return;
            }
        }
    }

    /**
     * Attached to the pause button in onCreate. setControlsPlaying also attaches it to the whole
     * buttons area while playing.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }

    }

    /**
     * Shows byte-level progress, cancellation and errors from the file downloader for the shown
     * track. The filter in onStart also includes the DOWNLOADED action, which has no branch here,
     * so that intent is ignored by this receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long estimatedSize = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes read of the total, and both byte
                    // counts are converted with TimeFormatter.toProgressValue to size the bar. The
                    // bar hides once progress reaches the maximum. With a total of 0 or less, only
                    // the byte count is shown and the bar is left as it is.
                    if(estimatedSize > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(
                                context, bytesRead, estimatedSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toProgressValue(bytesRead);
                        int maxProgress = TimeFormatter.toProgressValue(estimatedSize);
                        // The bar is looked up once and cached in the field for later updates and
                        // for hideDownloadProgress.
                        if(downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)
                                    Podcast25407_Episode.this.findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < maxProgress ?
                                View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(
                            context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The menu is refreshed on each progress update, so the download items follow
                    // the cache state while the download runs.
                    updateDownloadMenu();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }

                return;
            }

            else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenu();
                }

                return;
            }
        }
    }

    /**
     * Plays the shown track in the default play mode, which onStart reads from the preferences,
     * and then logs a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playTrack(streamMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast25407");
        }

    }

    /**
     * Shared by all instances. isParentReachable asks it whether the parent activity can be
     * reached, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The color applied to the control icons and texts. It keeps this starting value when
     * applyTextColor(-1) finds no toolbar theme.
     */
    private int textColor = -536870913;
    /**
     * Stays -1 until onCreate resolves it from the activity index. It names the podcast in the
     * Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * The index of the shown item in playlist, -1 before any track is shown. showTrack sets it
     * only after the item is found, and onCreate restores it from the saved state under the key
     * "Track".
     */
    private int trackIndex = -1;
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Read and then flipped by each blink tick, so the elapsed time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Static, so one value is shared by every instance. It gates the Download items in both menus
     * and, as a boolean field, starts false.
     */
    private static boolean downloadAllowed;
    private ProgressBar downloadProgress;
    /**
     * The playlist this page shows. The audio service's instance may replace it when both describe
     * the same playlist, so the current index is read from the object the service plays.
     */
    private Playlist playlist;
    /**
     * The default play mode for the play button and the Play context item. Each onStart reloads it
     * from the preferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Options menu items found in onCreateOptionsMenu. They are null until the menu is created, so
     * every user checks for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views looked up lazily and cached. onStop clears seekBar and statusView, so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers each one
     * once, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * audioBinding is set when a bind is requested, and audioBound when the connection delivers a
     * service. onStart binds only when neither is set, and onStop unbinds when either is set.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * On connect, takes the service from the binder's reference and reconciles playlists. If this
     * page has a playlist, a missing or empty service playlist is replaced by ours and an equal
     * one is adopted as ours. A different one is replaced only when it is not Preparing, Playing
     * or Paused. If this page has none, it adopts the service's playlist when that is non-empty,
     * of player type 2 and made for this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            Podcast25407_Episode.this.audioService = (AudioService) binder.serviceReference.get();
            // A cleared reference leaves audioBound false but audioBinding true, so onStart does
            // not bind again until onStop resets the flags.
            if(Podcast25407_Episode.this.audioService == null)
            {
                return;
            }

            Podcast25407_Episode.this.audioBound = true;

            // The seek bar is refreshed before the playlists are reconciled, so it compares this
            // page's playlist as it was before this step.
            Podcast25407_Episode.this.updateSeekBar();

            // See if we have a playlist.
            if(playlist != null)
            {
                // Get the playlist of the audio service.  If it is missing or empty, use ours.
                Playlist playingPlaylist = audioService.getPlaylist();
                if(playingPlaylist == null || playingPlaylist.size() == 0)
                {
                    // Nothing playing.  Use new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if(playlist.isSamePlaylist(playingPlaylist))
                {
                    // Same playlist.  Use the audio service's copy.
                    playlist = playingPlaylist;
                }
                else
                {
                    // A playlist that is preparing, playing or paused is left in place, so opening
                    // this page does not interrupt that audio.
                    if(playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        playingPlaylist.playbackState != AudioService.PlaybackState.Paused)
                    {
                        // The service holds a different playlist that is not in use.  Switch it to ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto item's visibility depends on the service's playlist, so the menu is
                // rebuilt after the reconciliation.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the blink is stopped, matching the
                // Paused handling in the state broadcast.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if(item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                // We have no playlist.  See if the audio service has a podcast playlist.  If so, show it.
                Playlist playingPlaylist = audioService.getPlaylist();
                if(playingPlaylist != null)
                {
                    if(playingPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2)
                    {
                        // Make sure the playing playlist corresponds to this page.
                        String thisClassName = Podcast25407_Episode.this.getClass().getName();
                        String type = playingPlaylist.className;
                        // Matches when the playlist's recorded class name equals this class's
                        // name, or when this class's name contains the playlist's class name
                        // fragment.
                        if(thisClassName.equals(type) || thisClassName.contains(playingPlaylist.classNameFragment))
                        {
                            Podcast25407_Episode.this.playlist = playingPlaylist;
                            // showTrack then fills the page from the service's current index and
                            // sets trackIndex to it.
                            showTrack(Podcast25407_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Podcast25407_Episode.this.audioBound = false;
            Podcast25407_Episode.this.audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connect, points the cache at audio_cache.dat and merges Podcast25407_cache.dat into it.
     * It then shows the shown track's cache status and saved position and refreshes the download
     * items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            Podcast25407_Episode.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set even when the reference has been cleared, unlike in the audio
            // connection.
            Podcast25407_Episode.this.cacheBound = true;
            if(Podcast25407_Episode.this.audioCacheService != null)
            {
                Podcast25407_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast25407_Episode.this.audioCacheService.loadAndMerge("Podcast25407_cache.dat");

                if(playlist != null)
                {
                    // Update the status with the current state of the track.  If it is not the track being played,
                    // reset the progress to what we have in the cache file.
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // track. Otherwise the live position set by updateSeekBar stays in place.
                        boolean playingTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if(!playingTrack)
                        {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Podcast25407_Episode.this.cacheBound = false;
            Podcast25407_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Each run of this runnable toggles the elapsed-time view between visible and invisible, using
     * blinkVisible to remember the next state.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                        {
                            if(timeCurrentView != null)
                            {
                                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });
    /**
     * Refreshes the seek bar once a second. It returns at once when the bar or service is gone or
     * the service is neither playing nor paused, and it stops rescheduling when the service is no
     * longer playing. The position is copied only when the service plays this page's track, so
     * another episode's playback keeps the chain running without moving this bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
            {
                return;
            }

            // Only update the seeker and elapsed time if the song currently playing is the song we're showing.
            boolean playingThisTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if(playingThisTrack)
            {
                int progress = audioService.getPosition();
                // A position of 0 or less is shown as 0:00.
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Call us again in 1 second if we are playing.
            if(audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Returns the cached seek bar, looking it up when the field is null. It can still return null
     * if the layout has no seek bar.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache's status for the file, or defaultState when no cache is bound or the cache
     * reports NONE. For example, with the cache unbound and a default of STOPPED, the result is
     * STOPPED.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus defaultState)
    {
        CacheItem.CacheStatus cacheState = audioCacheService != null
                ? audioCacheService.getState(fileUri)
                : CacheItem.CacheStatus.NONE;
        return cacheState != CacheItem.CacheStatus.NONE ? cacheState : defaultState;
    }

    /**
     * Returns the activity title string resource used for analytics.
     */
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast25407_activity_title);
    }

    /**
     * Reports the activity type used in analytics events.
     */
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tells the base activity this is a detail page, with the toolbar enabled as well.
     */
    protected boolean isDetailActivity()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Finishes the activity first, then lets the base class handle the back press too.
     */
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu, whose numeric ids 11 to 19 must match
     * the ones added there. Download, delete and download-and-play call the bound cache service
     * when present, and otherwise start it with an intent carrying the file URI. Cancel needs the
     * bound service and does nothing without it. Each handled id returns true, and other ids go to
     * the base class.
     */
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        switch(item.getItemId())
        {
            // Download and play.
            case 11:
            {
                // Without a playlist or a track, the item is consumed silently.
                if(playlist == null)
                {
                    return true;
                }

                AudioItem trackItem = playlist.getItem(trackIndex);
                if(trackItem == null)
                {
                    return true;
                }

                // Pending intent used to play the track once it is downloaded.
                int seed = RequestCodes.next();
                PendingIntent pendingService = Podcast25407.createServicePendingIntent(
                        this, playlist, trackIndex, trackItem.title, seed);
                if(audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingService);
                }
                else
                {
                    // The cache service is not bound.  Send the request as an intent.
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingService);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast25407");
                return true;
            }

            // Download.
            case 12:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancel download.
            case 13:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            // Play.
            case 15:
            {
                playTrack(streamMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast25407");
                return true;
            }

            // Stream.
            case 14:
            {
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast25407");
                return true;
            }

            // Pause.
            case 16:
            {
                // Pause is acted on only when the service is on this page's track.
                if(isPlayingCurrentTrack())
                {
                    pausePlayback();
                }

                return true;
            }

            // Stop.
            case 17:
            {
                // Stop is sent to the audio service as an intent, and only when the service plays
                // this page's playlist.
                if(isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            // Rewind.
            case 18:
            {
                // Rewind seeks the service to 0 and saves 0 for the playlist's current item, which
                // can be a different track from the shown one. The on-screen bar is zeroed only
                // when the service is on the shown track.
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    // Save the current location of the track.
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            // Delete.
            case 19:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedState)
    {
        // After the base setup, this inflates the controls stub and wires play and pause with
        // click listeners and context menus. It also resolves podcastId, restores trackIndex from
        // the saved state, loads the ad and routes the volume keys. The services and receivers are
        // set up later in onStart.
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast25407_activity_title);

        // Inflate the music control panel.  This is a stub which we are using to control the location of the controls
        // on the page.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);	// NO_ID keeps the inflated layout's own ID.
            View stubView = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden instead.
            if(stubView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up the play button.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Get the analytics ID.
        if(podcastId == -1)
        {
            // Resolved only while still -1, so an existing value is kept.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast25407");
        }

        // If the saved state exists, restore the track.
        if(savedState != null)
        {
            // Bundle.getInt returns 0 for a missing key, so a bundle without "Track" selects the
            // first track.
            trackIndex = savedState.getInt("Track");
            // onStart loads the playlist and shows trackIndex if the playlist is not yet set here.
            if(playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // If we have a playlist already, we need to get the track index from the intent.
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the playlist from the manager; showTrack needs it.
                playlist = Podcast25407_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrackIndex);
            }
        }

        // Put an ad in the ad container.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may apply a swatch
        // color later.
        applyTextColor(-1);
    }

    /**
     * Builds the context menu from the current state each time it opens. For a remote track not
     * yet downloaded, it offers the download items, cancel, stream, pause and stop as they apply;
     * for other tracks, play, pause and stop. Rewind appears when the bar is past 0, and Delete
     * when the file is downloaded. Every item below the header needs both the cache service and a
     * playlist.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if(menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            // A local file or one already downloaded goes to the play branch below.
            if(item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                // The download items need the static downloadAllowed flag and a status other than
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if(downloadAllowed && canDownload(getCurrentFileUri()))
                {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }

                if(isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status;
                boolean allowStream = false;
                if(audioCacheService != null)
                {
                    status = audioCacheService.getState(getCurrentFileUri());
                    allowStream =
                        status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
                }
                // Only offer streaming when the file is not already streaming, downloading, downloaded, playing or paused.
                if(allowStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause requires the service to be on this track and playing; Stop also accepts a
                // paused service.
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Play is offered unless the service is playing this very track. With no service
                // bound, isPlayingCurrentTrack is false, so Play is always added.
                if(audioService == null)
                {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // The bar's own progress, not the service position, decides whether Rewind is offered.
            if(seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility onPrepareOptionsMenu,
     * updateGotoMenu and updateDownloadMenu change later. Share is shown as an action with its
     * icon only when shareEnabled is set, and is removed otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Initialize the download items.  They will be set visible/hidden whenever we need them.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad again into the same container when the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses the running page for a new episode. The intent replaces getIntent, the manager's
     * current playlist replaces ours when present, and a TRACK_INDEX other than -1 is shown.
     * Services and receivers stay as they are.
     */
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);

            // The playlist may have changed.
            Playlist currentPlaylist = Podcast25407_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(selectedTrackIndex != -1)
            {
                showTrack(selectedTrackIndex);
            }
        }
    }

    /**
     * Handles the options menu. Stop, download, delete, cancel and rewind behave like the matching
     * context menu cases.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.stop:
            {
                if(isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.download:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case R.id.delete:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }

            case R.id.cancel_download:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            // Goto shows the playlist's current index. A toast appears instead when the index is
            // -1 or there is no playlist.
            case R.id.goto_current_track:
            {
                if(playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.rewind:
            {
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    // Save the current location of the track.
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case R.id.preferences:
            {
                // The play mode chosen in the preferences takes effect at the next onStart, which
                // reloads it.
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            }

            // Builds the share text from the shown item as title, then artist, album and date in
            // parentheses, then the URI, leaving out empty parts and any date that does not parse.
            // For example, title T, artist A and album B give "T (A, B) uri", and an album alone
            // gives "T (album) uri". A date alone that fails to parse leaves "T () uri". Without a
            // playlist, the activity title is shared.
            case R.id.share:
            {
                String shareText = getTitle().toString();

                if(playlist != null)
                {
                    // With a playlist, the text stays empty unless the track is found.
                    shareText = "";
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if(shareItem != null)
                    {
                        shareText = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if(hasArtist || hasAlbum || hasDate)
                        {
                            shareText += " (";
                            if(hasArtist)
                            {
                                shareText += artist;

                                if(hasAlbum)
                                {
                                    shareText += ", " + album;
                                }

                                if(hasDate)
                                {
                                    Date publishDate = DateParser.parse(date);
                                    if(publishDate != null)
                                    {
                                        String dateString;
                                        // The date is formatted as an abbreviated date without a
                                        // time of day.
                                        dateString = DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        shareText += ", " + dateString;
                                    }
                                }
                            }
                            else if(hasAlbum)
                            {
                                shareText += album;
                                if(hasDate)
                                {
                                    Date publishDate = DateParser.parse(date);
                                    if(publishDate != null)
                                    {
                                        String dateString;
                                        dateString = DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        shareText += ", " + dateString;
                                    }
                                }
                            }
                            else if(hasDate)
                            {
                                Date publishDate = DateParser.parse(date);
                                if(publishDate != null)
                                {
                                    String dateString;
                                    dateString = DateUtils.formatDateTime(this, publishDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    shareText += dateString;
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += shareItem.uri;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Get the current the track title and add it to the message.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);

                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Sets item visibility just before the menu is shown. Goto appears when the service plays this
     * playlist and its current index is a track other than the shown one. The download items stay
     * hidden unless downloadAllowed, a bound cache and a playlist are all present. Then Download
     * needs a remote, undownloaded, downloadable file, Cancel a queued or downloading one, and
     * Delete a downloaded remote one.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoTrackItem != null)
        {
            boolean show = false;
            if(playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                show = playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
            }

            gotoTrackItem.setVisible(show);
        }

        if(downloadAllowed && audioCacheService != null && playlist != null)
        {
            // Initialize the state of the download file menu items.
            String filename = getCurrentFileUri();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null && item.isRemote())
            {
                if(!audioCacheService.isDownloaded(filename))
                {
                    downloadable = true;
                }
            }

            if(downloadItem != null)
            {
                boolean show = downloadable && canDownload(filename);
                downloadItem.setVisible(show);
            }

            if(cancelDownloadItem != null)
            {
                boolean show = downloadable && isQueuedOrDownloading(filename);
                cancelDownloadItem.setVisible(show);
            }

            if(deleteItem != null)
            {
                boolean show = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
                deleteItem.setVisible(show);
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the track index is saved; onStart takes the playlist from the playlist manager
        // again.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    public void onStart()
    {
        // After the base onStart, the playlist is taken from the manager if missing, and the track
        // is shown from trackIndex or the intent. Then the play mode is read, both services are
        // bound, the receivers are registered and the seek bar is refreshed. Binding is
        // asynchronous, so much of the state is filled in later by the service connections.
        super.onStart();

        if(playlist == null)
        {
            playlist = Podcast25407_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null)
        {
            // A restored or earlier index takes precedence over the intent's TRACK_INDEX.
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(selectedTrackIndex != -1)
                    {
                        showTrack(selectedTrackIndex);
                    }
                }
            }
        }

        // Read the default play mode from the preferences.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, creating it if needed.
        if(!audioBound && !audioBinding)
        {
            // Setting audioBinding blocks a second bind request until onStop resets the flags.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // The start intent carries player type 2, the value the state broadcast handler
            // checks.
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio cache service and bind to it.
        if(!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it.
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client.
            bindService(intent, this.cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else
        {
            // If we were already bound, run the load.  Otherwise, it will be run when the cache service connects.
            if(cacheBound && audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast25407_cache.dat");
            }
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                // Registered with LocalBroadcastManager, so only broadcasts sent within this app's
                // process reach these receivers.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderIntentFilter =
                    new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
            IntentFilter audioCacheServiceFilter =
                    new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // Update the seekbar with current playback position if it is playing.
        updateSeekBar();
    }

    /**
     * Saves the cache if it changed, then unbinds both services, unregisters the receivers and
     * drops the cached seek bar and status view. Saving comes first, while audioCacheService still
     * refers to the bound service. Clearing the bind flags lets the next onStart bind again.
     */
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbind the services and unregister the receivers.
        if(audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if(cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    /**
     * A toolbar color of -1 leaves the backgrounds unchanged; any other value colors the controls
     * area and the episode header. The text color is applied either way, and a text color of -1
     * falls back to the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
        if(toolbarColor != -1)
        {
            Podcast25407_Episode.this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTextColor(toolbarTextColor);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tints the play and pause icons and colors the time, status, track and date texts with
     * textColor. With -1, the color is read from the theme named by the toolbar_theme attribute.
     * If that attribute resolves to 0, textColor keeps its previous value.
     */
    private void applyTextColor(int color)
    {
        // -1 means: take the text color from the toolbar theme.
        if(color == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
        {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
        {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
        {
            timeCurrent.setTextColor(textColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
        {
            statusText.setTextColor(textColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(textColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
        {
            trackText.setTextColor(textColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
        {
            dateText.setTextColor(textColor);
        }
    }

    /**
     * Starts the audio service with the intent. Unless already bound, it also binds with the same
     * intent, so the connection callback reconciles the playlist; when bound, only the seek bar is
     * refreshed.
     */
    private void startAudioIntent(Intent intent)
    {
        startService(intent);
        if(!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound, so just update the seekbar.
            updateSeekBar();
        }
    }

    /**
     * Adds the item only when no item with that id exists, so repeated calls add no duplicate
     * entries.
     */
    static private void addMenuItem(ContextMenu menu, int itemId, int textId)
    {
        MenuItem item = menu.findItem(itemId);
        if(item == null)
        {
            item = menu.add(0, itemId, 0, textId);
        }
    }

    /**
     * Shows the label for a cache status. STOPPED and READY clear the text instead.
     */
    private void setStatusState(CacheItem.CacheStatus state)
    {
        if(statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null)
        {
            if(state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY)
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track. Local files, assets and live streams play directly. Remote files play
     * from the cache when downloaded, and otherwise stream or download depending on playMode.
     */
    private void playTrack(PlayMode playMode)
    {
        // An invalid index ends the call before the service's playlist is touched.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // Playing a track hands this page's playlist to the service, replacing what it held, with
        // player type 2 and autoplay on.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
        {
            return;
        }

        // Local files, assets and live streams skip the cache check. The status shows STREAMING
        // for a remote live stream and PLAYING otherwise.
        if(item.isLocalFile() || item.isAsset() || item.isLiveStream())
        {
            // Play directly; a live stream streams without the cache.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The start position is the bar's current value, which restoreProgress set from the
            // saved position. It is also saved back to the cache for this track.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

            // Save the progress for this track.
            if(audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusState(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
        }
        else if(item.isRemote())
        {
            if(audioCacheService != null)
            {
                boolean isDownloaded = audioCacheService.isDownloaded(item.uri);

                if(isDownloaded)
                {
                    // Play the downloaded file.
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                    // Save the progress for this track.
                    audioCacheService.setProgress(item.uri, seekTo);
                    // STREAMING is shown only when the service is already on this file and reports
                    // that it is streaming.
                    boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming();
                    setStatusState(isStreaming
                           ? CacheItem.CacheStatus.STREAMING
                           : CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(intent);
                }
                else
                {
                    // Not downloaded.  We may need to download.
                    if(playMode == PlayMode.STREAM)
                    {
                        // Play directly.
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                        // Save the progress for this track.
                        audioCacheService.setProgress(item.uri, seekTo);
                        // Here the choice is reversed: PLAYING only when the service is on this
                        // file and reports it cached, and STREAMING otherwise.
                        boolean isCache = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isCached();
                        CacheItem.CacheStatus newState = isCache
                                ? CacheItem.CacheStatus.PLAYING
                                : CacheItem.CacheStatus.STREAMING;
                        setStatusState(newState);
                        startAudioIntent(intent);
                    }
                    else
                    {
                        // Download.
                        if(canDownload(item.uri))
                        {
                            // In download mode nothing plays at once. The download starts only for
                            // a downloadable status, a non-empty URI and available external
                            // storage; it passes true as the second argument, where the Download
                            // menu items pass false.
                            String filename = item.uri;
                            if(filename != null && filename.length() > 0)
                            {
                                if(StorageUtils.isExternalStorageAvailable())
                                {
                                    int seekTo = getSeekPosition();

                                    // Save the progress for this track.
                                    audioCacheService.setProgress(item.uri, seekTo);

                                    // A false result from download is reported to the user with a
                                    // toast.
                                    boolean result = audioCacheService.download(filename, true);
                                    if(result == false)
                                    {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // A remote file that is not a live stream needs the bound cache service to choose
                // between the cache, streaming and downloading.
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons area's click at the
     * opposite action: pause while playing, play otherwise.
     */
    private void setControlsPlaying(boolean isPlaying)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null)
        {
            View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(clickListener);
        }

        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when a cache is bound and the file's status is none of QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. For example, NONE, CANCELLED, ERROR, STREAMING and PAUSED all allow a download.
     */
    private boolean canDownload(String filename)
    {
        if(audioCacheService == null)
        {
            return false;
        }

        boolean result = true;
        CacheItem.CacheStatus state = audioCacheService.getState(filename);
        result = state != CacheItem.CacheStatus.QUEUED &&
                state != CacheItem.CacheStatus.DOWNLOADING &&
                state != CacheItem.CacheStatus.DOWNLOADED &&
                state != CacheItem.CacheStatus.PLAYING;

        return result;
    }

    /**
     * Makes trackIndex the shown track and fills the page from its item: title, position, relative
     * date, description, artist rows, cache status, download bar, duration and saved position. It
     * then refreshes the goto and download menus, syncs the controls with the service and sends a
     * Show Track event. An index with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int trackIndex)
    {
        if(playlist == null)
        {
            return;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if(selectedItem == null)
        {
            return;
        }

        this.trackIndex = trackIndex;

        String itemTitle = selectedItem.title;
        String itemDescription = selectedItem.description;
        String artist = "";
        String date = "";
        if(selectedItem.date != null && selectedItem.date.length() > 0)
        {
            // A date that does not parse is shown as the raw string.
            Date publishDate = DateParser.parse(selectedItem.date);
            Date now = new Date();
            if(publishDate != null)
            {
                // Use the Android standard date functions, which tell the user how long ago the show date was.
                date = DateUtils.getRelativeTimeSpanString(
                        publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = selectedItem.date;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null)
        {
            titleView.setText(itemTitle);
        }

        String trackAndDate = "";
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if(this.trackIndex != -1 && playlist != null)
        {
            // Positions are shown 1-based: index 2 of a 10-item playlist reads as 3 of 10 through
            // the x_of_y string.
            trackAndDate = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if(trackView != null)
            {
                trackView.setText(trackAndDate);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(trackView != null)
            {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if(date != null && date.length() > 0)
        {
            if(dateView != null)
            {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(dateView != null)
            {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if(descriptionView != null)
        {
            // A null description falls back to the no_description string.
            descriptionView.setText(itemDescription != null
                    ? itemDescription : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        if(artist.length() > 0)
        {
            if(artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }

            if(artistView != null)
            {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }

            if(artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(selectedItem.uri);

        // Hide the download progress bar if we are not currently downloading this file.
        CacheItem.CacheStatus state = getCacheState(selectedItem.uri);
        // The download bar stays only while the cache reports DOWNLOADING. An unbound cache gives
        // NONE and hides it.
        if(state != CacheItem.CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Show the duration and size the seekbar when the item has a length.
        if(selectedItem.duration > 0)
        {
            String duration;
            duration = TimeFormatter.formatDuration(selectedItem.duration);
            setTotalTimeText(duration);
            if(this.getSeekBar() != null)
            {
                // The bar's maximum is the duration times 1000, so a duration of 90 gives 90000.
                // Items without a duration keep the previous maximum.
                seekBar.setMax(selectedItem.duration * 1000);
            }
        }

        // The saved position is applied once the maximum is set; none resets the bar to zero.
        restoreProgress(selectedItem.uri);

        // Update the goto menu items.
        updateGotoMenu();

        // Update the download menu items.
        updateDownloadMenu();

        // This runs after restoreProgress. For the service's current track, a playing state
        // replaces the restored position with the live one, and a stopped state zeroes it.
        syncPlaybackState();

        // Send an analytics event to indicate that we showed a track of the podcast.
        getActivityTitleForAnalytics();
        // The event category includes the app name looked up by podcastId.
        Analytics.trackEvent(
                "Podcast (" + AppUtils.getAppName(this, this.podcastId) + ")",
                "Show Track", itemTitle);
    }

    /**
     * True when the service is bound and plays the same playlist as this page, whatever its track.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; QUEUED does not, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String filename)
    {
        if(audioCacheService == null)
        {
            return false;
        }

        return audioCacheService.getState(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isOnCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    private boolean isQueuedOrDownloading(String filename)
    {
        if(audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus state = audioCacheService.getState(filename);
        return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Requires the service to be bound, on this playlist and at the shown trackIndex. It does not
     * check whether the service is playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty URIs never match, so broadcasts cannot match while no track is shown and
     * getCurrentFileUri returns an empty string.
     */
    private boolean isCurrentFile(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String uri)
    {
        if(audioCacheService != null)
        {
            return audioCacheService.getState(uri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this page's track. It marks the file PAUSED in the cache
     * first, then sends the pause action to the service as an intent.
     */
    private void pausePlayback()
    {
        // Mark the track as paused in the cache and pause playback.
        boolean playingCurrentPlaylist = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingTrack = playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
        if (playingTrack)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if(getSeekBar() != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setStatusMessage(String message)
    {
        if(statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null)
        {
            statusView.setText(message);
        }
    }

    /**
     * The shown item's URI, or an empty string when there is no playlist or item. Every cache call
     * and broadcast match in this page uses this key.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing when the cache is unbound, leaving the previous status text.
     */
    private void updateCacheStatus(String fileUri)
    {
        if(audioCacheService != null)
        {
            CacheItem.CacheStatus state = audioCacheService.getState(fileUri);
            setStatusState(state);
        }
    }

    /**
     * Looks the bar up once if needed; without a bar in the layout, this does nothing.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the bar to the cache's saved position for the file, raising the maximum if needed: with
     * a maximum of 60000 and a saved 75000, the maximum becomes 75000. A saved value of 0 or less
     * zeroes the bar. An unbound cache changes nothing.
     */
    private void restoreProgress(String fileUri)
    {
        if(audioCacheService != null)
        {
            // Restore the position saved for this file.
            int progress = audioCacheService.getProgress(fileUri);
            if(progress > 0)
            {
                if(getSeekBar() != null)
                {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
            else if(getSeekBar() != null)
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Changes the goto item only when its visibility flips, and then asks for the menu to be
     * rebuilt. It is hidden while the playlist's current index is the shown track.
     */
    private void updateGotoMenu()
    {
        if(gotoTrackItem != null)
        {
            // Show/hide the goto current track menu item.  Only show it if this playlist is playing and its current
            // track is not the one shown.
            boolean currentVisible = gotoTrackItem.isVisible();
            boolean newVisible =
                audioService != null &&
                trackIndex != -1 &&
                this.isPlaylistActive() &&
                !isOnCurrentTrack();
            if(currentVisible != newVisible)
            {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if(timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if(timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Applies the download item rules of onPrepareOptionsMenu, except that downloadAllowed is not
     * checked here and Cancel shows only for DOWNLOADING. Visibility is set only for items that
     * change, and the menu is invalidated only if at least one did.
     */
    private void updateDownloadMenu()
    {
        boolean menuChanged = false;

        // Show/hide the download menu items.
        if(audioCacheService != null && playlist != null)
        {
            // Initialize the state of the download file menu items.
            String filename = getCurrentFileUri();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null && item.isRemote())
            {
                if(!audioCacheService.isDownloaded(filename))
                {
                    downloadable = true;
                }
            }

            if(downloadItem != null)
            {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(filename);

                if(currentVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }

            if(cancelDownloadItem != null)
            {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(filename);

                if(currentVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }

            if(deleteItem != null)
            {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());

                if(currentVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        }
        else
        {
            // No cache service or playlist.  Hide the menu items.
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if(menuChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeCurrent)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Sets the controls and status from the service's current state instead of from a broadcast.
     * It mirrors the STATE_CHANGED handling but skips the goto menu refresh. When the service is
     * elsewhere, the page shows idle controls and a blinking time without zeroing the bar.
     */
    private void syncPlaybackState()
    {
        if(audioService == null)
        {
            return;
        }
        if(!isPlayingCurrentTrack())
        {
            setControlsPlaying(false);
            startBlink();
            return;
        }

        setControlsPlaying(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        CacheItem.CacheStatus cacheState;
        String currentFile;
        if(playbackState == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlink();

            currentFile = getCurrentFileUri();
            cacheState = resolveCacheState(currentFile, CacheItem.CacheStatus.PLAYING);
        }
        else if(playbackState == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            cacheState = CacheItem.CacheStatus.PAUSED;
        }
        else if(playbackState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();

            currentFile = getCurrentFileUri();
            cacheState = resolveCacheState(currentFile, CacheItem.CacheStatus.STOPPED);
        }
        else if(playbackState == AudioService.PlaybackState.Preparing)
        {
            startBlink();
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null && item.isRemote())
                {
                    if(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            return;
        }
        else
        {
            return;
        }

        setStatusState(cacheState);
    }

    /**
     * Zeroes the bar and shows 0:00, looking the bar up first if needed.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the bar afresh on each call. When the service is active on this track, the bar
     * takes the service's duration and position, and the updater is posted while playing.
     * Otherwise the bar shows the saved position or 0. A listener is then installed: a user drag
     * seeks the service only on this track, but always updates the time text and saves the
     * position. Finally, pause is shown only while this track plays.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
        {
            return;
        }

        boolean playingCurrentPlaylist = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingCurrentTrack = playingCurrentPlaylist &&
                audioService.currentTrackIndex == trackIndex;
        if(audioService.isActive() && playingCurrentTrack)
        {
            // Initialize the seekbar.
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if(progress > 0)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            String durationStr = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTimeText(durationStr);

            if(audioService.isPlaying())
            {
                // Posting here starts the progressUpdater chain, which then reschedules itself
                // each second while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Set the position to the one saved in the cache.
            AudioItem item = null;
            if(playlist != null)
            {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if(progress > 0)
                {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else
            {
                // With no cache or no item, the bar is zeroed but the time text is left as it was.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            boolean playingCurrentPlaylist = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingCurrentTrack = playingCurrentPlaylist &&
                                    audioService.currentTrackIndex == trackIndex;
                            if(playingCurrentPlaylist && playingCurrentTrack)
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            // Save the new position to the cache file.
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                }
        );

        setControlsPlaying(audioService.isPlaying() && playingCurrentTrack);
    }

    private void stopBlink()
    {
        if(blinkController != null)
        {
            blinkController.stop();
        }
    }

    /**
     * Makes the time visible right after starting. Nothing happens until setCurrentTimeText has
     * looked up the time view.
     */
    private void startBlink()
    {
        if(blinkController != null && timeCurrentView != null)
        {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

}
