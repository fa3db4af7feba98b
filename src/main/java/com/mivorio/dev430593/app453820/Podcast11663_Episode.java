/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache, plus three local broadcast
 * receivers. onStart takes the playlist from Podcast11663_PlaylistManager, shows the track, binds
 * both services and registers the receivers. onStop saves the cache, unbinds both services and
 * unregisters everything, so all code that uses a service must cope with a null service outside
 * those calls. User actions call a bound service directly, or send it an action intent when it
 * isn't bound. Broadcasts coming back are first matched against the shown track's URL or index and
 * then update the seek bar, time labels, status text, blinking pause indicator and menu items.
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

public class Podcast11663_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate resolves it through the activity index lookup. It is used only to
     * name the podcast in the Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means no episode is shown yet. Only
     * showTrack sets it, and only when the playlist has an item at that index. It is saved under
     * "Track" across recreation and compared throughout with the player's currentTrackIndex and
     * the playlist's current index.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * the share item is removed from the menu.
     */
    private boolean showShareItem = false;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //region Services, players, receivers
    private Playlist playlist;
    /**
     * Default play mode, reloaded from PodcastPreferences on each onStart. STREAM makes
     * startPlayback stream a remote episode that has no downloaded copy; any other mode downloads
     * the episode instead of playing it.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Control views are looked up lazily with findViewById and cached in these fields; each setter
     * repeats the lookup while the field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBinding is set just before bindService, and serviceBound once the connection delivers
     * a live service. onStop unbinds when either flag is set, so a bind that is still in flight is
     * released as well.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Null until cacheConnection connects and null again after onStop. Every cache query in this
     * class checks it first and then falls back to NONE, to false, or to sending an action intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    //endregion

    private static boolean downloadAllowed;

    //region Download support
    private MenuItem downloadItem;
    /**
     * These items are captured in onCreateOptionsMenu and stay null until the menu exists, which
     * is why every visibility update checks them first.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    //endregion

    //region Menu items
    private MenuItem goToCurrentItem;
    //endregion

    //region Blinking "current time" view
    private boolean blinkVisible;
    /**
     * Main-thread handler used to restore the status text a few seconds after a deletion notice.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, which makes the time
     * blink while paused. blinkVisible holds the state the next run will apply.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // While the label has not been looked up yet, a tick does nothing and blinkVisible
            // does not flip.
            if ( null != timeCurrentView )
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView timeCurrentView;
    private TextView totalTimeView;
    //endregion

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Toolbar background colour from the last onToolbarSwatchReady call that carried one; it is
     * painted behind the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Initial tint for controls and labels until applyColorTint replaces it with the theme's text
     * colour or the swatch text colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * A null or empty URL never matches. So when no episode is shown and getCurrentFileUrl returns
     * "", no position broadcast is accepted as the current file.
     */
    private boolean isCurrentFile(String fileUrl)
    {
        return null != fileUrl && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * True only when the player holds this same playlist and is positioned on the shown track.
     * This is the test for whether the player's state and position describe what the screen shows.
     */
    private boolean isPlayingCurrent()
    {
        return ( null != audioService && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex) );
    }

    /**
     * URL of the shown episode, or "" when there is no playlist or no item at trackIndex. Callers
     * compare it with broadcast extras and pass it to cache lookups.
     */
    private String getCurrentFileUrl()
    {
        if ( null != playlist )
        {
            AudioItem item = playlist.getItem(trackIndex);

            if ( null != item )
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Compares the playlist's own current index with the shown track and does not consult the
     * player.
     */
    private boolean isCurrentTrack()
    {
        return ( null != playlist && playlist.getCurrentIndex() == trackIndex );
    }

    /**
     * Checks only that the player holds this playlist, whatever track it is on. Stop and rewind
     * require it.
     */
    private boolean isPlaylistActive()
    {
        return ( null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * "Go to current track" is shown only when the player is on this playlist but on a different
     * track from the shown one. The menu is invalidated only when visibility actually changes, so
     * repeated calls cost little.
     */
    private void updateMenuVisibility()
    {
        if ( null != goToCurrentItem )
        {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean shouldBeVisible = (null != audioService && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if ( isVisible != shouldBeVisible )
            {
                goToCurrentItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void startBlink()
    {
        if ( null != blinkController )
        {
            blinkController.start();
        }
    }

    /**
     * Besides stopping the blink, this forces the label visible so stopping mid-blink never leaves
     * the time hidden. It does nothing while the label has not been found.
     */
    private void stopBlink()
    {
        if ( null != blinkController && null != timeCurrentView )
        {
            blinkController.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always calls startService so the player keeps running after this activity unbinds. If not
     * yet bound it binds, and setupSeekBar then runs from onServiceConnected. If already bound,
     * the existing connection is reused and only the seek bar is refreshed right away.
     */
    private void startAndBind(Intent audioIntent)
    {
        startService(audioIntent);

        if ( !serviceBound )
        {
            serviceBinding = true;

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable, which
     * includes NONE, PAUSED, CANCELLED and ERROR. With no cache service it returns false, so no
     * download is offered.
     */
    private boolean isDownloadable(String fileUrl)
    {
        if ( null == audioCacheService )
            return false;

        CacheItem.CacheStatus state = audioCacheService.getState(fileUrl);

        return ( state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING &&
                state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING );
    }

    private boolean isDownloading(String fileUrl)
    {
        if ( null == audioCacheService )
            return false;

        return (audioCacheService.getState(fileUrl) == CacheItem.CacheStatus.DOWNLOADING );
    }

    /**
     * A QUEUED file counts as well as a DOWNLOADING one, so the context menu can offer to cancel a
     * download that has not started yet.
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if ( null == audioCacheService )
            return false;

        CacheItem.CacheStatus state = audioCacheService.getState(fileUrl);

        return ( state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING );
    }

    /**
     * Returns NONE when the cache service is not connected, so callers treat an unbound cache like
     * a file the cache doesn't know.
     */
    private CacheItem.CacheStatus getCacheState(String fileUrl)
    {
        if ( null == audioCacheService )
            return CacheItem.CacheStatus.NONE;

        return audioCacheService.getState(fileUrl);
    }

    // Prefers the cache's own state for the file, falling back to the given one.
    private CacheItem.CacheStatus resolveCacheState(String fileUrl, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus state;

        if ( null != audioCacheService )
        {
            state = audioCacheService.getState(fileUrl);
        }
        else
        {
            state = CacheItem.CacheStatus.NONE;
        }

        // Example: while playing, if the cache reports DOWNLOADED, the status shows DOWNLOADED. If
        // the cache reports NONE, or isn't bound, the PLAYING fallback is shown.
        if ( state != CacheItem.CacheStatus.NONE )
        {
            return state;
        }

        return fallback;
    }

    /**
     * Acts only when the player is on the shown track. The cache entry is marked PAUSED first,
     * then a PAUSE intent goes to the audio service. The controls are not touched here;
     * AudioServiceReceiver switches them when a Paused state arrives.
     */
    private void pausePlayback()
    {
        if ( isPlayingCurrent() )
        {
            if ( null != audioCacheService )
            {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the whole buttons area at the matching
     * listener so a tap anywhere on it toggles. When playing, pause is shown and taps go to
     * pausePlayback; otherwise play is shown and taps go to startPlayback.
     */
    private void setControlsVisible(boolean playing)
    {
        if ( null == playButton )
        {
            playButton = findViewById(R.id.play);
        }

        if ( null == pauseButton )
        {
            pauseButton = findViewById(R.id.pause);
        }

        if ( null == buttonsView )
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if ( null != buttonsView )
        {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if ( null != playButton )
        {
            playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
        }

        if ( null != pauseButton )
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows free text in the status line, such as buffering, deleted, download progress or an
     * error message. setStatusState replaces it with the next state label.
     */
    private void setStatusMessage(String message)
    {
        if ( null == statusView )
        {
            statusView = findViewById(R.id.status_text);
        }

        if ( null != statusView )
        {
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus state)
    {
        if ( null == statusView )
        {
            statusView = findViewById(R.id.status_text);
        }

        if ( null != statusView )
        {
            String message = (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY ?
                    "" : state.getLabel(Podcast11663_Episode.this) );
            statusView.setText(message);
        }
    }

    /**
     * The playerType parameter shadows the field of the same name, and only the STREAM check for
     * undownloaded remote episodes reads it. Nothing happens unless trackIndex is a valid index in
     * the playlist.
     */
    private void startPlayback(PlayMode playerType)
    {
        if ( null != playlist && playlist.isValidIndex(trackIndex) )
        {
            // When the player is already bound, it gets this playlist and auto play before the
            // PLAY intent arrives. When it is not bound, the intent alone carries the track index
            // and start position.
            if ( null != audioService )
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 2;

                audioService.setAutoPlay(true);

            }

            AudioItem item = playlist.getItem(trackIndex);

            if ( null != item )
            {
                // Local files, assets, live streams and anything not remote are played at once,
                // without asking the cache about a downloaded copy.
                if ( item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isRemote() )
                {
                    Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    //
                    // Tell the audio service which track we're interested in
                    //
                    audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

                    audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    // The start position is read from the seek bar in milliseconds, so playback
                    // starts where the bar was dragged while stopped or where a restored position
                    // left it. The same value is stored as the cache progress for this URI.
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                    if ( null != audioCacheService )
                    {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    // A remote item in this branch shows STREAMING; any other item shows PLAYING.
                    setStatusState(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAndBind(audioIntent);
                }
                else if ( !item.isLiveStream() && item.isRemote() )
                {
                    // This branch is reached only for items that are remote and not live streams,
                    // so its condition always holds. What remains is the choice between the
                    // downloaded copy, streaming and downloading.
                    if ( audioCacheService != null )
                    {
                        // A downloaded copy is played through the same PLAY intent. The status
                        // shows STREAMING only if the player is already on this file and reports
                        // that it is streaming.
                        if ( audioCacheService.isDownloaded(item.uri) )
                        {
                            Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            //
                            // Tell the audio service which track we're interested in
                            //
                            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

                            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            setStatusState(null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING );

                            startAndBind(audioIntent);
                        }
                        else
                        {
                            // In STREAM mode an undownloaded episode is streamed. The status shows
                            // PLAYING only if the player is already on this file and reports it
                            // cached; otherwise it shows STREAMING.
                            if ( playerType == PlayMode.STREAM )
                            {
                                Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                //
                                // Tell the audio service which track we're interested in
                                //
                                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

                                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                                audioCacheService.setProgress(item.uri, seekPosition);

                                setStatusState(null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                                startAndBind(audioIntent);

                            }
                            else if ( isDownloadable(item.uri) )
                            {
                                // In any other mode the episode is downloaded instead of played,
                                // but only when its cache state allows a new download. The seek
                                // position is stored first so it is kept with this URI's cache
                                // entry. The download call passes true here, where the plain
                                // download menu entries pass false.
                                String uri = item.uri;

                                if ( null != uri && uri.length() > 0 )
                                {
                                    // A download needs external storage. Without it, or when the
                                    // cache service refuses the download, a toast explains and
                                    // nothing else happens.
                                    if ( StorageUtils.isExternalStorageAvailable() )
                                    {
                                        int seekPosition = getSeekPosition();

                                        audioCacheService.setProgress(item.uri, seekPosition);

                                        if ( !audioCacheService.download(uri, true) )
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without the cache service there is no way to tell whether a downloaded
                        // copy exists, so only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Writes the elapsed-time label. The blink controller toggles this same view's visibility, so
     * the text stays current while it blinks.
     */
    private void setCurrentTime(String currentTime)
    {
        if ( null == timeCurrentView )
        {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if ( null != timeCurrentView )
        {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if ( null == totalTimeView )
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if ( null != totalTimeView )
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the bar and the elapsed label to zero and leaves the bar's max as it was.
     */
    private void resetProgress()
    {
        if ( null == seekBar )
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if ( null != seekBar )
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Hides the download progress bar, looking it up first if needed. It is called when a download
     * ends, fails or is cancelled, and when a shown episode isn't downloading.
     */
    private void hideDownloadProgress()
    {
        if ( null == downloadProgress )
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if ( null != downloadProgress )
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the player's current state into the UI; showTrack calls it after switching episodes.
     * While the player is on another playlist or track, only play is shown and blinking stops. If
     * the player isn't bound, nothing changes.
     */
    private void syncWithService()
    {
        if ( null != audioService && isPlayingCurrent() )
        {
            setControlsVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            // Stopped zeroes the bar, and the status prefers the cache's state, for example
            // DOWNLOADED, over STOPPED.
            if ( state == AudioService.PlaybackState.Stopped )
            {
                resetProgress();

                stopBlink();

                setStatusState( resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED) );
            }
            else if ( state == AudioService.PlaybackState.Playing )
            {
                setupSeekBar();

                stopBlink();

                setStatusState( resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING) );
            }
            else if ( state == AudioService.PlaybackState.Paused )
            {
                // Paused keeps the shown position and makes the elapsed time blink.
                startBlink();

                setStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if ( state == AudioService.PlaybackState.Preparing )
            {
                // Preparing shows buffering only when the audio must come over the network, that
                // is, a remote episode with no downloaded copy. Otherwise the existing status text
                // stays.
                stopBlink();

                if ( null != playlist )
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ( null != item )
                    {
                        if ( item.isRemote() && ( null == audioCacheService || ! audioCacheService.isDownloaded(item.uri) ) )
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        else if ( null != audioService )
        {
            setControlsVisible(false);

            stopBlink();
        }
    }

    /**
     * Sets the visibility of download, cancel and delete from the shown episode's cache state, and
     * invalidates the menu once if any item changed. Without the cache service or a playlist, all
     * three are hidden. onPrepareOptionsMenu recomputes them with its own conditions when the menu
     * is invalidated, so changes to either method must be matched in the other.
     */
    private void refreshMenuItems()
    {
        boolean mustUpdateMenu = false;

        if ( null != audioCacheService && null != playlist )
        {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            // Only a remote episode without a downloaded copy can offer download or cancel.
            // Example: in state QUEUED neither appears here, because QUEUED is not downloadable
            // and is not DOWNLOADING.
            boolean isDownloadable = ( null != item && item.isRemote() && !audioCacheService.isDownloaded(fileUrl) );

            if ( null != downloadItem )
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && isDownloadable(fileUrl));

                if ( isVisible != shouldBeVisible )
                {
                    downloadItem.setVisible(shouldBeVisible);

                    mustUpdateMenu = true;
                }
            }
            if ( null != cancelDownloadItem )
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && isDownloading(fileUrl));

                if ( isVisible != shouldBeVisible )
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);

                    mustUpdateMenu = true;
                }
            }
            if ( null != deleteItem )
            {
                boolean isVisible = deleteItem.isVisible();
                // Delete needs a remote episode that already has a downloaded copy.
                boolean shouldBeVisible = (null != item && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));

                if ( isVisible != shouldBeVisible )
                {
                    deleteItem.setVisible(shouldBeVisible);

                    mustUpdateMenu = true;
                }
            }
        }
        else
        {
            if ( null != downloadItem && downloadItem.isVisible() )
            {
                downloadItem.setVisible(false);

                mustUpdateMenu = true;
            }
            if ( null != cancelDownloadItem && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible(false);

                mustUpdateMenu = true;
            }
            if ( null != deleteItem && deleteItem.isVisible() )
            {
                deleteItem.setVisible(false);

                mustUpdateMenu = true;
            }
        }

        if ( mustUpdateMenu )
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Always looks the seek bar up again, because onStop clears the cached view. With a prepared
     * player on the shown track, it shows the live position and length in milliseconds and starts
     * the once-a-second progressUpdater if playing. Otherwise it shows the position the cache
     * stored for this episode.
     */
    private void setupSeekBar()
    {
        int position;

        seekBar = findViewById(R.id.seekbar);

        if ( null != seekBar && null != audioService )
        {
            boolean isCurrent = (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

            if ( audioService.isPrepared() && isCurrent )
            {
                seekBar.setMax( audioService.getDuration() );

                //
                // Player's seek bar shows position in milliseconds
                //
                position = audioService.getPosition();

                if ( position > 0 )
                {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();

                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = (null != playlist ? playlist.getItem(trackIndex) : null);

                if ( null != audioCacheService && null != item )
                {
                    position = audioCacheService.getProgress(item.uri);

                    if ( position > 0 )
                    {
                        // The max is raised only when needed, so setProgress isn't clamped.
                        // Example: with max 100 and a stored 90000, max becomes 90000; a larger
                        // max from the episode duration is kept.
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only changes made by the user count. They
            // seek the player when it is on this track, and they always store the position in the
            // cache, so the next play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if ( fromUser && audioService != null )
                    {
                        boolean isCurrent = (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        if ( isCurrent )
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if ( null != audioCacheService )
                        {
                            audioCacheService.setProgress( getCurrentFileUrl(), progress );
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            } );

            // Pause is shown only when the player is playing this very track.
            setControlsVisible( audioService.isPlaying() && isCurrent );
        }
    }

    /**
     * Single listener instances, so setControlsVisible can switch the buttons area between them
     * without creating new objects.
     */
    private final PlayClickListener playListener = new PlayClickListener();
    private final PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Plays with the default play mode from preferences and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playerType);

            getActivityTitleForAnalytics();

            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11663");
        }
    }

    /**
     * Pauses only when the player is on the shown track; otherwise the tap has no effect.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Milliseconds shown on the seek bar, or 0 when the layout has no bar; startPlayback sends
     * this value as the start position.
     */
    private int getSeekPosition()
    {
        if ( null != getSeekBar() )
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Looks the bar up only while the field is null. Callers that check this method's result then
     * use the field directly.
     */
    private SeekBar getSeekBar()
    {
        if ( null == seekBar )
        {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Shows the position the cache saved for fileUrl without touching the player. It does nothing
     * when the cache service isn't bound, so the bar keeps what it showed before.
     */
    private void restoreProgress(String fileUrl)
    {
        if ( null != audioCacheService )
        {
            int position = audioCacheService.getProgress(fileUrl);

            // A stored position of 0 or less resets the bar to 0, so a new track never shows a
            // position left from before.
            if ( position > 0 )
            {
                if ( null != getSeekBar() )
                {
                    seekBar.setMax(Math.max(seekBar.getMax(), position));
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ( null != getSeekBar() )
            {
                seekBar.setProgress(0);

                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Connection to the audio player. On connect it refreshes the seek bar and then matches the
     * playlists. With no playlist shown, it adopts the player's playlist if that belongs to this
     * activity. With one shown, it gives it to the player only when the player is empty or idle.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;

            audioService = (AudioService) b.serviceReference.get();

            // If the reference is already cleared, the method returns before serviceBound is set,
            // so audioService stays null and the UI is left as it was.
            if ( null == audioService )
                return;

            serviceBound = true;

            setupSeekBar();
            //
            // If we don't have a playlist, check to see if the audio service
            // has one. If it does, then we'll use that.
            //

            if ( null == playlist )
            {
                Playlist p = audioService.getPlaylist();

                if ( null != p && p.size() > 0 )
                {
                    // The player's playlist is adopted only for player type 2, and only when the
                    // playlist records this activity's class name, either exactly or through its
                    // class name fragment. The player's current index then becomes the shown
                    // track.
                    if ( audioService.getPlayerType() == 2 )
                    {
                        String ourClassName = getClass().getName();

                        if ( ourClassName.equals(p.className) || ourClassName.contains(p.classNameFragment) )
                        {
                            playlist = p;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
            else
            {
                Playlist p = audioService.getPlaylist();
                //
                // Don't do anything if the audio service is already playing a different playlist.
                // Clearly, the user has decided to listen to something else.
                //
                // If the playlist that the audio service is playing matches the playlist displayed
                // here, then just use the player's playlist.
                //
                // And if the audio service is *not* playing anything, then give it the playlist
                // displayed here.
                //
                if ( null == p || p.size() == 0 )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    if ( playlist.isSamePlaylist(p) )
                    {
                        //
                        // Use the player's playlist
                        //
                        playlist = p;
                    }
                    else if ( p.playbackState != AudioService.PlaybackState.Preparing &&
                            p.playbackState != AudioService.PlaybackState.Playing && p.playbackState != AudioService.PlaybackState.Paused )
                    {
                        //
                        // If the playlist we're wanting to show in the activity is different than
                        // the one the service is using, and the service isn't doing anything at
                        // the moment, then go ahead and set the service to use the new playlist.
                        //
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can take the newly connected
                // player into account.
                supportInvalidateOptionsMenu();

                // On return to a paused episode that is the one shown, the time label starts
                // blinking again, but only if the player's item is the same item.
                if ( null != audioService && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused )
                {
                    AudioItem item = playlist.getCurrentItem();

                    if ( null != item && item.isSameAs(audioService.getCurrentItem()) )
                    {
                        startBlink();
                    }
                }
            }
        }

        // Only serviceBound and the reference are cleared here; serviceBinding keeps its value
        // until onStop.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file and merges this
     * podcast's own cache file into it. It then redoes the cache-dependent parts of showTrack that
     * ran while the service was still null: the status, the saved position and the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService) b.serviceReference.get();

            cacheBound = true;

            if ( null != audioCacheService )
            {
                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.loadAndMerge("Podcast11663_cache.dat");

                if ( null != playlist )
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    String fileUrl;

                    if ( null != item )
                    {
                        fileUrl = item.uri;

                        updateStatusFor(fileUrl);

                        // The saved position is restored only when the player isn't bound, or is
                        // on another playlist or track. Otherwise setupSeekBar already shows the
                        // live position, and restoring would overwrite it with an older value.
                        boolean restoreProgress = (audioService == null);

                        if ( !restoreProgress )
                        {
                            Playlist p = audioService.getPlaylist();

                            if ( !playlist.isSamePlaylist(p) || audioService.currentTrackIndex != trackIndex )
                            {
                                restoreProgress = true;
                            }
                        }

                        if ( restoreProgress )
                        {
                            restoreProgress(fileUrl);
                        }
                    }

                    refreshMenuItems();
                }
            }
        }

        // Dropping the reference makes every cache query fall back to its no-service answer.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Skips an id that is already in the menu, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        if ( menu.findItem(id) == null )
        {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * -1 asks for the toolbar theme's text colour; if the theme attribute doesn't resolve (0), the
     * previous tint stays. The tint goes onto the play and pause icons with SRC_IN, which keeps
     * each icon's shape but replaces its colour, and onto five text labels.
     */
    private void applyColorTint(int color)
    {
        if ( color == -1 )
        {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if ( themeResId != 0 )
            {
                int defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));

                tintColor = defaultColor;
            }
        }
        else
        {
            tintColor = color;
        }

        ImageView tintView;

        tintView = findViewById(R.id.play);

        if ( null != tintView )
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tintView = findViewById(R.id.pause);

        if ( null != tintView )
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = findViewById(R.id.time_current);

        if ( null != textView )
        {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.status_text);

        if ( null != textView )
        {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_total);

        if ( null != textView )
        {
            textView.setTextColor(tintColor);
        }


        textView = findViewById(R.id.track_text);

        if ( null != textView )
        {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.date_text);

        if ( null != textView )
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Reads the cache state of fileUrl into the status line; it does nothing without the cache
     * service.
     */
    private void updateStatusFor(String fileUrl)
    {
        if ( null != audioCacheService )
        {
            setStatusState(audioCacheService.getState(fileUrl));
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Shows episode track from the playlist and makes it the shown one. If that index has no item,
     * nothing changes at all, trackIndex included. After filling in the texts, it resets status,
     * download bar, duration and saved position for the new URL, and brings menus and controls in
     * line with the player.
     */
    private void showTrack(int track)
    {
        String title = "";
        String description = "";
        String date = "";
        String artist = "";

        if ( null != playlist )
        {
            AudioItem item = playlist.getItem(track);

            if ( null != item )
            {
                this.trackIndex = track;

                title = item.title;
                description = item.description;

                // A date that parses is shown relative to now, at minute resolution, with
                // abbreviated units. A date that doesn't parse is shown as its raw text, and an
                // empty date hides the date view.
                if ( null != item.date && item.date.length() > 0 )
                {
                    Date mediaDate = DateParser.parse(item.date);
                    Date nowDate = new Date();

                    if ( null != mediaDate )
                    {
                        date = DateUtils.getRelativeTimeSpanString(mediaDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

                TextView titleView = findViewById(R.id.title_text);
                if ( null != titleView )
                {
                    titleView.setText(title);
                }

                TextView trackView = findViewById(R.id.track_text);

                if ( trackIndex != -1 && playlist != null )
                {
                    String trackString;

                    // Shown counting from 1: trackIndex 0 in a 12-item playlist formats x_of_y
                    // with 1 and 12.
                    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if ( null != trackView )
                    {
                        trackView.setText(trackString);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( null != trackView )
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = findViewById(R.id.date_text);
                if ( null != date && date.length() > 0 )
                {
                    if ( null != dateView )
                    {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( null != dateView )
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descView = findViewById(R.id.description_text);
                if ( null != descView )
                {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if ( null == description )
                    {
                        description = getString(R.string.no_description);
                    }

                    descView.setText(description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                if ( artist.length() > 0 )
                {
                    if ( null != artistHeading )
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( null != artistLine )
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( null != artistText )
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( null != artistHeading )
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( null != artistLine )
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( null != artistText )
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor( item.uri );

                // The download bar stays as it is while this URL is downloading, so progress
                // broadcasts can keep updating it.
                if ( !isDownloading(item.uri) )
                {
                    hideDownloadProgress();
                }

                // The bar counts milliseconds, so duration is multiplied by 1000: 125 gives max
                // 125000. A duration of 0 or less keeps the previous total time and max.
                if ( item.duration > 0 )
                {
                    setTotalTime( TimeFormatter.formatDuration( item.duration ) );

                    if ( null != getSeekBar() )
                    {
                        seekBar.setMax( item.duration * 1000 );
                    }
                }

                // Runs after the max is set, so a stored position raises the max only when it
                // exceeds the episode duration.
                restoreProgress(item.uri);

                // Menu visibility is updated before syncWithService, so the go-to-current and
                // download items already reflect the new track.
                updateMenuVisibility();
                refreshMenuItems();

                syncWithService();

                getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    //region MivorioActivity overrides
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11663_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker, with the "material" key, whether the parent screen can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * finish is called before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    //endregion

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires play, pause and the
     * buttons area to their listeners and to the context menu, restores trackIndex, loads the ad
     * and tints the controls. Binding to services and registering receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11663_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if ( null != stub )
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id that the inflated layout's root view has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ( null == inflated )
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById( R.id.play );

        if ( null != playButton )
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        pauseButton = findViewById( R.id.pause );

        if ( null != pauseButton )
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);

        if ( null != buttonsView )
        {
            registerForContextMenu(buttonsView);
        }

        // The lookup runs only while the id is unresolved, so an id that is already set is kept.
        if ( podcastId == -1 )
        {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11663");
        }

        if ( null != savedInstanceState )
        {
            // Bundle.getInt returns 0 when "Track" is missing. showTrack runs here only if a
            // playlist is already set; otherwise onStart shows the restored index.
            trackIndex = savedInstanceState.getInt("Track");

            if ( playlist != null && trackIndex != -1 )
            {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the track to show comes from the launching
        // intent's TRACK_INDEX extra.
        if ( playlist != null && trackIndex == -1 )
        {
            Intent intent = getIntent();
            if ( null != intent )
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast11663_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        //region Ad support
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //endregion

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorTint use the toolbar theme's text colour until a swatch arrives.
        applyColorTint(-1);
    }

    /**
     * Built again on each long press of the play, pause or buttons views. Every entry depends on
     * both the cache service and the playlist; without either, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if ( null == menu )
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ( audioCacheService != null && playlist != null )
        {
            final AudioItem item = playlist.getItem(trackIndex);

            // A remote episode without a downloaded copy gets download, cancel and stream entries
            // chosen by its cache state. Any other episode gets plain play, pause and stop.
            if ( null != item && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl()) )
            {
                if (  downloadAllowed && isDownloadable(getCurrentFileUrl()) )
                {
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }

                if ( isQueuedOrDownloading(getCurrentFileUrl()) )
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when nothing is already under way for this file. Example:
                // state NONE or CANCELLED adds it, while STREAMING or PAUSED does not.
                CacheItem.CacheStatus status = getCacheState(getCurrentFileUrl());

                boolean isPlaying = ( status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING ||
                        status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED );

                if ( !isPlaying )
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if ( isPlayingCurrent() && audioService.isPlaying() )
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if ( isPlayingCurrent() && ( audioService.isPlaying() || audioService.isPaused() ) )
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // With no player bound, isPlayingCurrent is false, so play is always added and the
                // player is never called.
                if ( null == audioService )
                {
                    if ( ! isPlayingCurrent() || ! audioService.isPlaying() )
                    {
                        addMenuItem( menu, 15, R.string.audio_context_menu_play );
                    }
                }
                else
                {
                    if ( !isPlayingCurrent() || !audioService.isPlaying() )
                    {
                        addMenuItem( menu, 15, R.string.audio_context_menu_play );
                    }

                    if ( isPlayingCurrent() && audioService.isPlaying() )
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if ( isPlayingCurrent() && ( audioService.isPlaying() || audioService.isPaused() ) )
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar shows a position past 0, and delete only when a
            // downloaded copy exists.
            if ( null != seekBar && seekBar.getProgress() > 0 )
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if ( audioCacheService.isDownloaded(getCurrentFileUrl()) )
            {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }

    /**
     * Ids 11 to 19 match the entries that onCreateContextMenu adds. Any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch( item.getItemId() )
        {
            case 11: // download and play
            {
                String trackTitle;

                if ( null == playlist )
                    return true;

                final AudioItem article = playlist.getItem(trackIndex);

                if ( null != article )
                {
                    trackTitle = article.title;

                    // The request code comes from RequestCodes.next and is used, together with the
                    // playlist, the track index and the title, to build the PendingIntent handed
                    // to the cache service as the auto-play intent.
                    int requestId = RequestCodes.next();

                    PendingIntent autoPlayIntent = Podcast11663.buildPlayPendingIntent(this, playlist, trackIndex, trackTitle, requestId);

                    // Uses the bound cache service directly. When it is unbound, the same request
                    // is sent as a DOWNLOAD intent with the URI, the auto-play flag and the
                    // PendingIntent as extras.
                    if ( null != audioCacheService )
                    {
                        audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoPlayIntent);

                        startService(downloadIntent);
                    }
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast11663");
                }
                return true;
            }
            case 12: // download
            {
                if ( null != audioCacheService )
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;
            }
            case 13: // cancel download
            {
                // Cancel works only through a bound cache service; there is no intent fallback.
                if ( null != audioCacheService )
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case 19: // delete
            {
                if ( null != audioCacheService )
                {
                    audioCacheService.deleteFile( getCurrentFileUrl() );
                }
                else
                {
                    Intent intent = new Intent( "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl() );
                    startService(intent);
                }

                return true;
            }
            case 14: // stream
            {
                startPlayback(PlayMode.STREAM);

                getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11663");
                return true;
            }
            case 15: // play
            {
                startPlayback(playerType);

                getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11663");
                return true;
            }
            case 16: // pause
            {
                if ( isPlayingCurrent() )
                {
                    pausePlayback();
                }

                return true;
            }
            // Stop sends a STOP intent whenever the player holds this playlist, whatever track it
            // is on.
            case 17: // stop
            {
                if ( isPlaylistActive() )
                {
                    Intent intent = new Intent( "com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( intent );
                }

                return true;
            }
            case 18: // rewind
            {
                // Seeks the player to 0 and clears the saved progress of the playlist's current
                // item, which may not be the shown one. The bar is reset only when the shown track
                // is the one playing.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if ( null != audioCacheService && null != playlist )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if ( null != currentItem )
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ( null != getSeekBar() )
                    {
                        // If the rewind click was on the option for the current playing track,
                        // then set the seek bar too.
                        if ( isPlayingCurrent() )
                        {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Captures the item references that refreshMenuItems and onPrepareOptionsMenu toggle; they are
     * replaced each time the menu is created again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        //
        // Find menu items
        //
        goToCurrentItem = menu.findItem( R.id.goto_current_track );

        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );

        if ( showShareItem )
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if ( null != shareMenu )
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if ( null != shareMenu )
            {
                shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenu.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cases that act in place return true. Preferences and share break out of the switch instead,
     * so the intent built for them is started below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch( item.getItemId() )
        {
            case R.id.cancel_download:
            {
                if ( null != audioCacheService )
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case R.id.delete:
            {
                if ( null != audioCacheService )
                {
                    audioCacheService.deleteFile( getCurrentFileUrl() );
                }
                else
                {
                    Intent deleteIntent = new Intent( "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    deleteIntent.putExtra( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl() );
                    startService(deleteIntent);
                }

                return true;
            }
            case R.id.download:
            {
                if ( null != audioCacheService )
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;
            }
            // Jumps to the playlist's current track. When the playlist has none (-1), or there is
            // no playlist, a toast explains instead.
            case R.id.goto_current_track:
            {
                int messageResId;

                if ( null != playlist )
                {
                    int currentIndex = playlist.getCurrentIndex();

                    if ( currentIndex != -1 )
                    {
                        showTrack(currentIndex);
                        return true;
                    }

                    messageResId = R.string.no_current_track;
                }
                else
                {
                    messageResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if ( null != audioCacheService && null != playlist )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if ( null != currentItem )
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ( null != getSeekBar() && isPlayingCurrent() )
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            // Builds "title (artist, album, date)" from whichever parts exist, then appends the
            // episode URI. Example: a title T, an album B and a date that parses give "T (B,
            // <date>) <uri>". Without a playlist, the activity title is the subject; with a
            // playlist but no item there, the subject becomes empty.
            case R.id.share:
            {
                String shareText = "";
                String subject = getTitle().toString();

                if ( null != playlist )
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if ( null != track )
                    {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.date;

                        boolean hasArtist = ( null != artist && artist.length() > 0 );
                        boolean hasAlbum = ( null != album && album.length() > 0 );
                        boolean hasDate = ( null != pubDate && pubDate.length() > 0 );

                        if ( hasArtist || hasAlbum || hasDate )
                        {
                            String details = title + " (";

                            if ( hasArtist )
                            {
                                details = details + artist;

                                if ( hasAlbum )
                                {
                                    details = details + ", " + album;
                                }

                                if ( hasDate )
                                {
                                    Date parsedDate = DateParser.parse(pubDate);

                                    if ( null != parsedDate )
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if ( hasAlbum )
                            {
                                details = details + album;

                                if ( hasDate )
                                {
                                    Date parsedDate = DateParser.parse(pubDate);

                                    if ( null != parsedDate )
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if ( hasDate )
                            {
                                Date parsedDate = DateParser.parse(pubDate);

                                if ( null != parsedDate )
                                {
                                    details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = details + ")";
                        }

                        shareText = title + " " + track.uri;
                    }

                    subject = shareText;
                }

                // The subject is placed in the listening_to string and sent as a plain-text
                // ACTION_SEND intent, started after the switch.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
            {
                if ( isPlaylistActive() )
                {
                    startService(new Intent( "com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class ));
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Runs on every menu invalidation and overrides visibility set earlier by refreshMenuItems and
     * updateMenuVisibility. Download entries here also need downloadAllowed, and cancel also
     * covers QUEUED files.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if ( null != goToCurrentItem )
        {
            if ( null != playlist && null != audioService )
            {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                // Example: shown track 3 with current track 5 makes the item visible; current -1,
                // current 3, or the player on another playlist hides it.
                goToCurrentItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                goToCurrentItem.setVisible(false);
            }
        }

        if ( downloadAllowed && null != audioCacheService && null != playlist )
        {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = ( null != item && item.isRemote() && !audioCacheService.isDownloaded(fileUrl) );

            if ( null != downloadItem )
            {
                downloadItem.setVisible(isDownloadable && isDownloadable(fileUrl));
            }
            if ( null != cancelDownloadItem )
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
            }
            if ( null != deleteItem )
            {
                deleteItem.setVisible(null != item && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
        }
        else
        {
            if ( null != downloadItem )
            {
                downloadItem.setVisible(false);
            }
            if ( null != cancelDownloadItem )
            {
                cancelDownloadItem.setVisible(false);
            }
            if ( null != deleteItem )
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A bgColor of -1 leaves the backgrounds unchanged. textColor is always passed on to
     * applyColorTint, where -1 falls back to the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if ( bgColor != -1 )
        {
            toolbarColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if ( null != layout )
            {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = findViewById(R.id.episode_header);

            if ( null != layout )
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTint(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track index saved here is read back in onCreate under the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save the activity's current state
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The existing playlist stays if the manager has none. An intent without TRACK_INDEX (-1)
     * leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if ( intent != null )
        {
            // Set this new intent as the "current" intent,
            // because we're going to pull info from it.
            setIntent(intent);

            Playlist p = Podcast11663_PlaylistManager.getCurrentPlaylist();

            if ( null != p )
            {
                playlist = p;
            }

            int index = intent.getIntExtra( "TRACK_INDEX", -1 );
            if ( index != -1 )
            {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Order matters: the playlist and track are shown first, then the play mode is read, both
     * services are bound and the receivers registered. Cache-dependent parts of showTrack find no
     * service at this point and are redone when cacheConnection connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        int index;

        if ( playlist == null )
        {
            playlist = Podcast11663_PlaylistManager.getCurrentPlaylist();
        }

        if ( playlist != null )
        {
            if ( trackIndex != -1 )
            {
                index = trackIndex;

                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if ( null != intent )
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if ( index != -1 )
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Read before any playback can start from this instance, so the play button uses the
        // current preference.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, with BIND_AUTO_CREATE; startService for it is called only
        // by startAndBind when playback begins.
        if ( ! serviceBound && ! serviceBinding )
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, the binding with BIND_IMPORTANT. When it is
        // already bound, the two cache files are only selected and merged again.
        if ( ! cacheBound && ! cacheBinding )
        {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ( cacheBound && audioCacheService != null )
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11663_cache.dat");
        }

        if ( null == audioReceiver )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");

            filter.addAction( "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev430593.app453820.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if ( null != audioReceiver )
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( null == fileDownloaderReceiver )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if ( null != fileDownloaderReceiver )
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if ( null == audioCacheReceiver )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");

            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if ( null != audioCacheReceiver )
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refreshes from whatever services are already connected; the seek bar is set up again
        // when the player connects.
        setupSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the cache while the reference still exists, then unbinds both services, clears their
     * flags and references, and unregisters the three receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if ( serviceBound || serviceBinding )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if ( cacheBound || cacheBinding )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if ( audioReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( null != fileDownloaderReceiver )
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if ( null != audioCacheReceiver )
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping these two views makes the next lookup find the current views after the activity
        // returns.
        statusView = null;
        seekBar = null;
    }

    /**
     * Returns the download progress bar, looking it up only while the field is null.
     */
    private ProgressBar findProgressBar()
    {
        if ( null == downloadProgress )
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        return downloadProgress;
    }

    /**
     * Receives player broadcasts. State changes update the controls only for the shown track, and
     * position changes only for the shown URL. A track change moves the screen along with this
     * playlist, and an error sets the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            AudioItem item;

            if ( "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");

                // The state is applied only for player type 2, and only when the reported item is
                // the playlist's current item and that item is the shown track. Any other state
                // report resets the bar, shows play and stops blinking.
                int type = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                //
                // If the track is not the current track, then there's not much one can do.
                //
                if ( type == 2 && playlist != null && null != item && playlist.getCurrentIndex() == trackIndex && item.isSameAs( playlist.getCurrentItem() ) )
                {
                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for any other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    setControlsVisible(state == AudioService.PlaybackState.Playing);

                    if ( state == AudioService.PlaybackState.Playing )
                    {
                        setupSeekBar();

                        stopBlink();

                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if ( state == AudioService.PlaybackState.Paused )
                    {
                        startBlink();

                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if ( state == AudioService.PlaybackState.Stopped )
                    {
                        resetProgress();

                        stopBlink();

                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if ( state == AudioService.PlaybackState.Preparing )
                    {
                        stopBlink();

                        if ( null != playlist )
                        {
                            AudioItem shownItem = playlist.getItem(trackIndex);

                            if ( null != shownItem )
                            {
                                if ( shownItem.isRemote() && ( null == audioCacheService || ! audioCacheService.isDownloaded(shownItem.uri) ) )
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a Playing state updates the go-to-current menu item.
                    if ( AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing )
                    {
                        updateMenuVisibility();
                    }
                }
                else
                {
                    resetProgress();

                    setControlsVisible(false);

                    stopBlink();
                }
            }
            else if ( "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action) )
            {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

                if ( isCurrentFile(file) )
                {
                    // Positions are in milliseconds and apply only to the shown URL. They move the
                    // bar and are stored in the cache, so leaving and returning to this episode
                    // resumes from the last reported position.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    if ( null != getSeekBar() )
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if ( null != audioCacheService )
                    {
                        audioCacheService.setProgress( file, seekPosition );
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // Nothing to update for now-playing text changes.
            }
            else if ( "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action) )
            {
                int nextTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

                // The screen follows the player to its new track only while the player is on this
                // playlist; a report of the shown index does nothing.
                if ( nextTrackIndex != trackIndex && isPlaylistActive() )
                {
                    showTrack(nextTrackIndex);
                }
            }
            else if ( "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action) )
            {
                // ERROR is shown only while the player is bound.
                if ( null != audioService )
                {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Posted on the seek bar one second after setupSeekBar sees playback. Each run copies the live
     * position when the player is on the shown track, and posts itself again only while playing,
     * so a pause or stop ends the loop until setupSeekBar runs again.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( null != seekBar && null != audioService && ( audioService.isPlaying() || audioService.isPaused() ) )
            {
                boolean isCurrent = (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                if ( isCurrent )
                {
                    // Player's seek bar shows elapsed time in milliseconds.
                    int position = audioService.getPosition();

                    if ( position > 0 )
                    {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                // A paused player still gets one last position update above but is not posted
                // again.
                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed(this, 1000 /* 1 second */);
                }
            }
        }
    };

    /**
     * Receives cache broadcasts. Each action is handled only for the shown URL, or, for LOADED,
     * for the two cache files this activity loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileUrl;

            if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

                if ( null != fileUrl )
                {
                    // Only the shared cache file and this podcast's file, the two loaded in
                    // onStart and when the cache connects, affect these menus.
                    if ( fileUrl.equals("audio_cache.dat") || fileUrl.equals("Podcast11663_cache.dat") )
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        hideDownloadProgress();
                        refreshMenuItems();

                        // DOWNLOADED is shown at once. The cache entry is then updated so that an
                        // episode playing on this track keeps its live position with the new
                        // state.
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                        if ( null != audioCacheService && null != playlist )
                        {
                            // -1 marks that the service is not on this track. Then only the state
                            // becomes DOWNLOADED, and the stored progress is kept.
                            int currentProgress = ( isPlayingCurrent() ? audioService.getPosition() : -1 );

                            if ( currentProgress != -1 )
                            {
                                audioCacheService.setProgressWithState(fileUrl, currentProgress, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setState(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if ( null != uiHandler )
                        {
                            // The deleted notice stays for 4.5 seconds. It is then replaced by
                            // PLAYING or PAUSED from the player, or else by the cache's state for
                            // the shown URL, and the menu is refreshed.
                            uiHandler.postDelayed( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if ( null != audioService )
                                    {
                                        if ( audioService.isPlaying() )
                                        {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if ( audioService.isPaused() )
                                        {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if ( null != audioCacheService )
                                        {
                                            setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    }
                                    else
                                    {
                                        if ( null != audioCacheService )
                                        {
                                            setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500 );
                        }

                        Toast.makeText( Podcast11663_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);

                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals( action ) )
            {
                // A non-empty error message is shown inside the error_message text; otherwise the
                // generic ERROR label is shown.
                fileUrl = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.FROM_URI" );

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE" );

                        if ( null != errorMessage && errorMessage.length() > 0 )
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
            {
                fileUrl = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.FILE" );

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        String statusName = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.STATUS" );

                        if ( null != statusName )
                        {
                            // statusName must be the name of a CacheStatus constant; Enum.valueOf
                            // throws for any other value.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

                            setStatusState(status);

                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives downloader broadcasts for the shown URL: progress updates the status text and the
     * progress bar, while cancel and error update the status and hide the bar. Every handled
     * action refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileUrl;

            if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        long downloaded = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows the amount downloaded out of the
                        // total, and the bar gets both values converted by toProgressValue. An
                        // unknown total (0) shows only the amount downloaded and leaves the bar
                        // alone.
                        if ( total > 0 )
                        {
                            setStatusMessage( TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)) );

                            int progress = TimeFormatter.toProgressValue(downloaded);
                            int max = TimeFormatter.toProgressValue(total);

                            ProgressBar progressBar = findProgressBar();
                            if ( null != progressBar )
                            {
                                progressBar.setMax( max );
                                progressBar.setProgress( progress );
                                // The bar hides once the converted progress reaches max. Example:
                                // converted values of 50 and 100 keep it visible, and 100 and 100
                                // hide it.
                                progressBar.setVisibility( progress < max ? View.VISIBLE : View.GONE );
                            }
                        }
                        else
                        {
                            setStatusMessage( TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)) );
                        }

                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                fileUrl = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.FROM_URI" );

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        refreshMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                fileUrl = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.FROM_URI" );

                if ( null != fileUrl && fileUrl.length() > 0 )
                {
                    if ( fileUrl.equals(getCurrentFileUrl()) )
                    {
                        // A non-empty error message is shown inside the error_message text, and
                        // the generic ERROR label otherwise. Either way the progress bar is
                        // hidden.
                        String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE" );

                        if ( null != errorMessage && errorMessage.length() > 0 )
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
