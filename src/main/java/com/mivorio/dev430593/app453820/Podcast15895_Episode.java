/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete or share it. onStart binds to an audio playback service and an audio
 * cache service and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. Until a binding connects, most actions fall back to
 * starting a service with an explicit intent. trackIndex picks the episode, and showTrack fills
 * the views and then aligns menus and controls with the service state. Broadcasts are checked
 * against the shown file or track before they touch the UI, and seek progress is stored per file
 * in the cache service.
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

public class Podcast15895_Episode extends MivorioActivity
{
    /**
     * Playlist the shown track is read from. It stays null until it is taken from
     * Podcast15895_PlaylistManager or from the audio service. When the service already holds the
     * same playlist, audioConnection swaps in the service's instance so both share one current
     * index.
     */
    private Playlist                    playlist;
    /**
     * Static, so one value is shared by every instance. When it is false the context menu offers
     * no download items and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean              downloadsEnabled;
    private SeekBar                     seekBar;
    private TextView                    timeCurrentText;
    private TextView                    statusText;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    private View                        buttonsView;
    /**
     * Looked up lazily by the download handlers and by hideDownloadProgress, so it stays null
     * until a download broadcast or a track change needs it.
     */
    private ProgressBar                 downloadProgress;
    private LocalBroadcastManager       broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop. onStart checks for null before it
     * registers, so a restart never registers the same receiver twice.
     */
    private AudioServiceReceiver        audioReceiver;
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheServiceReceiver   cacheReceiver;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only after the playlist yields an
     * item at the index. onSaveInstanceState persists it across re-creation.
     */
    private int                         trackIndex = -1;
    private TextView                    timeTotalText;
    private boolean                     blinkVisible;
    /**
     * Filled by the connection callbacks and cleared in onStop or on disconnect. Every use must
     * tolerate null, because actions can run before a bind completes.
     */
    private AudioService                audioService;
    private AudioCacheService           cacheService;
    private boolean                     audioBound;
    private boolean                     cacheServiceBound;
    private boolean                     cacheServiceStarted;
    /**
     * Set as soon as bindService is requested, before any callback arrives. onStart and
     * startAudioService test it so they don't bind a second time, and onStop also unbinds when
     * only this flag is set, so a pending bind is released too.
     */
    private boolean                     audioConnecting;
    private boolean                     shareEnabled = false;
    /**
     * Captured in onCreateOptionsMenu. They stay null until the options menu exists, so each
     * updater checks them before toggling visibility.
     */
    private MenuItem                    deleteItem;
    private MenuItem                    downloadItem;
    private MenuItem                    cancelDownloadItem;
    private MenuItem                    goToTrackItem;
    private int                         toolbarColor;
    /**
     * Mode used by the play button and the plain Play context item. onStart reloads it from
     * PodcastPreferences each time, so a changed preference takes effect on return to the screen.
     */
    private PlayMode                    playbackMode = PlayMode.STREAM;
    /**
     * Created with the activity and runs the delayed status restore that follows a DELETED
     * broadcast on that same thread.
     */
    private final Handler               handler = new Handler();

    /**
     * Looked up once in onCreate from the podcast's activity class name, then used only to build
     * the analytics category in showTrack.
     */
    int podcastId = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Finds the seek bar on demand. onStop clears the field, so after a restart this finds the
     * view again instead of keeping a stale reference.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache service's stored state unless none is known. Example: during playback a
     * file stored as DOWNLOADED keeps its DOWNLOADED label. With state NONE, or with no bound
     * service, the fallback (PLAYING or STOPPED) is shown instead.
     */
    private CacheItem.CacheStatus resolveCacheState(final String file, final CacheItem.CacheStatus fallback)
    {
        final CacheItem.CacheStatus stored = cacheService != null ? cacheService.getState(file) : CacheItem.CacheStatus.NONE;
        return stored != CacheItem.CacheStatus.NONE ? stored : fallback;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {

        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Color applied to the play and pause icons and to the time, status, track and date texts. It
     * is replaced whenever a swatch or a theme text color is resolved.
     */
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * A bg of -1 leaves toolbarColor and both panels unchanged, while the text color is applied
     * either way. Both the controls panel and the episode header get the same background, so they
     * match the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // Color the player panel with the toolbar swatch color
        if (bg != -1) {
            this.toolbarColor = bg;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null)
                audioControls.setBackgroundColor(this.toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTint(text);
    }

    private void applyToolbarTint(int text) {
        // -1 means: take the text color from the toolbar theme
        if (text == -1) {
            // A text of -1 asks for the theme's own text color. If the toolbar_theme attribute
            // resolves to 0, toolbarTint keeps its previous value, and the views below are
            // re-tinted with that value.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.toolbarTint = text;
            }
        } else {
            this.toolbarTint = text;
        }

        // Each view is fetched by id and skipped when absent, so this can run before the player
        // stub is inflated. SRC_IN paints the icon's opaque pixels in the tint and keeps their
        // shape.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(toolbarTint);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(toolbarTint);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(toolbarTint);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarTint);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarTint);
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15895_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15895_activity_title);

        // The player controls come from a ViewStub at music_controls. Inflating it with
        // episode_controls and NO_ID lets the inflated layout keep its own root id. When inflation
        // yields null, the stub is hidden.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(View.NO_ID);
            final View inflated = playerStub.inflate();
            if (inflated == null)
            {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Setup play button click listener
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The play and pause buttons get click listeners and long-press context menus. The whole
        // buttons area also opens the context menu, and updatePlayButtons later points its click
        // at play or pause.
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
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Computed only while still -1, so a second onCreate pass on the same instance keeps the
        // earlier value.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast15895");

        // Restore saved data if we were re-created, otherwise use passed in data
        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is missing. The track is shown here only if a
            // playlist is already set; otherwise onStart shows it once the playlist has been
            // fetched.
            trackIndex = savedInstanceState.getInt(Episode_TrackKey);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // When a playlist exists but no track was restored, the index comes from the TRACK_INDEX
        // extra. showTrack ignores -1 and any index that has no item.
        if (playlist != null && trackIndex == -1)
        {
            Intent i = getIntent();
            if (i != null)
            {
                int index = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15895_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Load ad after performing any UI updates
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make sure the user can raise or lower volume even when no music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad after the views above are filled, and routes the volume keys to the media
        // stream even when nothing plays. The controls are then tinted from the toolbar theme, and
        // onToolbarSwatchReady may later override that tint.
        applyToolbarTint(-1);
    }

    private static final String Episode_TrackKey = "Track";

    /**
     * Item ids for the long-press menu. onContextItemSelected matches on them, and addMenuItem
     * uses them to avoid adding an item twice while the menu is built.
     */
    private static final int MENU_ITEM_DOWNLOAD          = 12;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD   = 13;
    private static final int MENU_ITEM_DELETE            = 19;
    private static final int MENU_ITEM_PLAY              = 15;
    private static final int MENU_ITEM_PAUSE             = 16;
    private static final int MENU_ITEM_STOP              = 17;
    private static final int MENU_ITEM_REWIND            = 18;
    private static final int MENU_ITEM_PLAY_STREAMING    = 14;

    /**
     * True when a cache service is bound and the file is in none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Example: NONE, CANCELLED or ERROR allow a new download. With no
     * service it returns false, so download entries stay hidden until the cache service connects.
     */
    private boolean canDownload(String file)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus cacheItemState = cacheService.getState(file);
        boolean canDownload = cacheItemState != CacheItem.CacheStatus.QUEUED &&
                              cacheItemState != CacheItem.CacheStatus.DOWNLOADING &&
                              cacheItemState != CacheItem.CacheStatus.DOWNLOADED &&
                              cacheItemState != CacheItem.CacheStatus.PLAYING;
        return canDownload;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file returns false here. updateDownloadMenu uses this
     * narrower test for the cancel item, while onPrepareOptionsMenu uses the wider one.
     */
    private boolean isDownloading(String file)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus cacheItemState = cacheService.getState(file);
        return cacheItemState == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Adds the item only when no item with this id exists, so the superclass or a repeated branch
     * cannot create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int nameResource)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, nameResource);
        }
    }

    /**
     * Builds the long-press menu from the shown file's cache state. Only the header is set until
     * both the cache service and a playlist are available. Rewind is added whenever the seek bar
     * shows progress, including progress restored from the cache while nothing plays.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Downloaded file context menu
        if (cacheService != null && playlist != null)
        {
            // Only allow caching / downloads of remote files
            AudioItem item = playlist.getItem(trackIndex);
            // This branch handles remote files that are not yet downloaded: it can offer download,
            // cancel, stream, pause and stop. Local and downloaded files go to the else branch,
            // which offers play, pause and stop.
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile()))
            {
                // Offer download only when downloads are enabled and the file can be downloaded
                if (downloadsEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                // If we're not already streaming this file, give the option to stream it
                boolean canStream = false;
                if (cacheService != null)
                {
                    CacheItem.CacheStatus cacheItemState = cacheService.getState(getCurrentFile());
                    // Streaming is offered only when the file is in none of these states. Example:
                    // NONE or QUEUED still allow streaming while a download waits in the queue.
                    canStream = cacheItemState != CacheItem.CacheStatus.STREAMING &&
                        cacheItemState != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheItemState != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheItemState != CacheItem.CacheStatus.PLAYING &&
                        cacheItemState != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream)
                    addMenuItem(menu, MENU_ITEM_PLAY_STREAMING, R.string.audio_context_menu_stream);
                // isCurrentTrackPlaying already requires a non-null audioService, so the && stops
                // before audioService.isPlaying() could be reached with a null service.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
            else
            {
                // If the audio service isn't running just give the option to play the local file
                if (audioService == null)
                {
                    // isCurrentTrackPlaying returns false when audioService is null, so the
                    // negated test is true and Play is added in this branch.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                else
                {
                    // Also provide the option to play the file
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Offer rewind once the seek bar has moved
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

            // Delete appears for any file the cache reports as downloaded, whichever playback
            // branch ran above.
            if (cacheService.isDownloaded(getCurrentFile()))
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The play, stream and download-and-play items leave the switch with break, so the analytics
     * event below counts them. Every other handled item returns true directly, and unknown ids go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ITEM_PLAY_STREAMING:
                // Play the item in streaming mode
                playWithMode(PlayMode.STREAM);
                break;
            case MENU_ITEM_PLAY:
                // Play the item using the default mode from settings
                playWithMode(playbackMode);
                break;
            // Download-and-play hands the cache service a pending intent built by Podcast15895, so
            // playback can begin once the download completes. Its request code comes from
            // RequestCodes.next().
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Create an intent which will be activated when the file download is complete
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast15895.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // A bound service receives the request directly. Without one, the same
                        // request goes to AudioCacheService as an explicit DOWNLOAD intent
                        // carrying the uri, the autoplay flag and the pending intent.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex. It returns true
                // without starting anything and without recording analytics.
                return true;
            }
                
            // Plain download without autoplay: download(file, false) on the bound service, or a
            // DOWNLOAD intent whose AUTOPLAY extra is false.
            case MENU_ITEM_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Initiate download of the current file
                    Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }

            // Cancelling needs the bound service; without one, nothing happens.
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            // Deletes through the service, or through a DELETE intent when unbound. The later
            // DELETED broadcast updates the status line and the menus.
            case MENU_ITEM_DELETE:
            {
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            }

            // Pausing happens only when the service is on the shown track of this playlist;
            // pausePlayback repeats that check.
            case MENU_ITEM_PAUSE:
            {
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            }

            // STOP goes out only while the service holds this playlist, so playback from another
            // source is not stopped from this screen.
            case MENU_ITEM_STOP:
            {
                // Stop the audio service if this playlist is active
                if (isPlaylistActive())
                {
                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            }

            // Seeks the service to 0 and stores 0 for the playlist's current item, which is the
            // service's track and not necessarily the shown one. The seek bar and time text are
            // reset only when the shown track is the one playing.
            case MENU_ITEM_REWIND:
            {
                // Rewind the current file to the start
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play paths reach this point: the play and stream items and a started
        // download-and-play.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast15895");

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items that updateDownloadMenu and onPrepareOptionsMenu toggle.
        // When shareEnabled is set, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // Show the share item only when sharing is enabled
        if (shareEnabled)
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called from the broadcast handlers and from showTrack. Each item's current visibility is
     * compared with its target, and the menu is invalidated only when at least one changed, so
     * frequent PROGRESS broadcasts don't rebuild the menu each time.
     */
    private void updateDownloadMenu()
    {
        boolean invalidateMenu = false;
        if (cacheService != null && playlist != null)
        {

            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // visible means a remote item that is not yet downloaded. Example: a remote item in
            // DOWNLOADING hides download (canDownload is false), shows cancel and hides delete. A
            // downloaded remote item shows only delete.
            boolean visible = (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(file));

            if (downloadItem != null)
            {
                if (downloadItem.isVisible() != (visible && canDownload(file)))
                {
                    downloadItem.setVisible(visible && canDownload(file));
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible() != (visible && isDownloading(file)))
                {
                    cancelDownloadItem.setVisible(visible && isDownloading(file));
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible() != (audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile())))
                {
                    deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile()));
                    invalidateMenu = true;
                }
            }

        }
        else
        {
            // Hide download menu items if we have nothing to work with
            if (downloadItem != null && downloadItem.isVisible())
            {
                invalidateMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                invalidateMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                invalidateMenu = true;
                deleteItem.setVisible(false);
            }
        }
        // A single invalidation covers any number of changed items.
        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, including those in onStart, see the new extras. A
     * missing or -1 index leaves the shown track as it is, but the playlist is still refreshed
     * when the manager has one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist pl = Podcast15895_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cases that break go on to start i, and only preferences sets i. Every handled case returns
     * true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i = null;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                // Stop the audio service if this playlist is active
                if (isPlaylistActive())
                {
                    startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            }
            // Jumps to the playlist's current index. With no current track (-1), or with no
            // playlist, a long toast shows the matching error instead.
            case R.id.goto_current_track:
            {
                int currentTrackIndex = -1;
                int error = -1;
                if (playlist != null)
                {
                    currentTrackIndex = playlist.getCurrentIndex();

                    // If we don't have a current track, don't switch to it
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                        break;
                    }
                    else
                    {
                        error = R.string.no_current_track;
                    }
                }
                else
                {
                    error = R.string.error_no_playlist;
                }

                if (error != -1)
                {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                break;

            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Initiate download of the current file
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    // Initiate deletion of the current file
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }

            case R.id.preferences:
            {
                i = new Intent(this, PodcastPreferences.class);
                break;
            }

            // Builds "title (artist, album, date) uri" from the parts that are present. Example:
            // artist A, no album and a parsable date give "T (A, <formatted date>) uri". Without a
            // playlist, the activity title is sent. With a playlist but no item at trackIndex, the
            // text is empty.
            case R.id.share:
            {
                String nowPlayingText = "";
                String podcastName = getTitle().toString();
                String nowPlaying = podcastName;
                boolean nowPlayingHasArtist = false;
                boolean nowPlayingHasAlbum = false;
                boolean nowPlayingHasDate = false;
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        nowPlayingHasArtist = (artist != null && artist.length() > 0);
                        nowPlayingHasAlbum = (album != null && album.length() > 0);
                        nowPlayingHasDate = (date != null && date.length() > 0);
                        if (nowPlayingHasArtist || nowPlayingHasAlbum || nowPlayingHasDate)
                        {
                            title += " (";
                            Date d = null;
                            if (nowPlayingHasArtist)
                            {
                                title += artist;
                                if (nowPlayingHasAlbum)
                                    title += ", " + album;
                                if (nowPlayingHasDate)
                                {
                                    // DateParser returns null for text it cannot parse, and then
                                    // the date part is left out of the parentheses.
                                    d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (nowPlayingHasAlbum)
                            {
                                title += album;
                                if (nowPlayingHasDate)
                                {
                                    d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (nowPlayingHasDate)
                            {
                                d = DateParser.parse(date);
                                if (d != null)
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            title += ")";
                        }

                        // The uri is always appended after a space, whether or not metadata was
                        // added.
                        title += " ";
                        title += currentItem.uri;

                        nowPlayingText = title;
                    }
                    nowPlaying = nowPlayingText;
                }
                // The text fills the listening_to string and goes out as an ACTION_SEND intent of
                // type text/plain, which lets the system pick a target app.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
                startActivity(sendIntent);
                break;
            }

            // Same steps as the Rewind context item: seek the service to 0, store 0 for the
            // service's current item, and reset the bar only for the playing track.
            case R.id.rewind:
            {
                // Rewind the current file to the start
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the preferences case reaches here with a non-null intent.
        if (i != null)
            startActivity(i);

        return true;
    }

    /**
     * Go to current track is visible only while the service holds this playlist and its current
     * index is neither -1 nor the shown index. Example: showing track 3 while the service plays
     * track 5 shows the item; showing track 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the "go to current track" item only when another track of this playlist is current
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                goToTrackItem.setVisible(false);
        }

        // Unlike updateDownloadMenu, this path also requires downloadsEnabled and uses
        // isQueuedOrDownloading for cancel, so a queued file can be cancelled from the options
        // menu.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean visible = (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(file));

            if (downloadItem != null)
                downloadItem.setVisible(visible && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile()));
        }
        else
        {
            // Hide download menu items if we have nothing to work with
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Saves the shown track so that onCreate can restore it if the activity is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save current track so it can be restored if the activity is re-created
        outState.putInt(Episode_TrackKey, trackIndex);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Runs while cacheService is still set, because it is cleared below. With no bound
        // service, the call receives null.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Releases a completed bind or a pending one, because audioConnecting alone is enough to
        // trigger unbindService.
        if (audioBound || audioConnecting)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
            audioService = null;
        }
        // cacheServiceStarted stays true from onStart until here, so the cache binding is released
        // even if onServiceConnected never ran.
        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // Receivers are removed so that no broadcast updates views while the screen is stopped;
        // onStart registers new instances.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes the lazy getters find the views again after a restart. A null
        // seekBar also ends the progressUpdater loop at its next run.
        statusText = null;
        seekBar = null;
    }

    /**
     * Order: show the track, load the play mode, bind both services, register receivers, then
     * updateSeekBar. Parts that need a service are refreshed again when its connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Show detail if not already displayed
        if (playlist == null)
            playlist = Podcast15895_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            // A saved or earlier trackIndex wins over the intent extra, which is read only while
            // no track is set.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent i = getIntent();
                if (i != null)
                {
                    int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Reloaded on every start so the play button follows the current preference.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to the audio service
        if (!audioBound && !audioConnecting)
        {
            audioConnecting = true;

            Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this screen sends and later compares against
            // STATE_CHANGED broadcasts and getPlayerType().
            i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            // The service is started before binding, so it keeps running after onStop unbinds.
            // BIND_IMPORTANT raises its priority while bound.
            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            // When the service is still bound, the same two cache files are reloaded in the same
            // way onServiceConnected does.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast15895_cache.dat");
        }

        // Register audio service notifications
        if (audioReceiver == null)
        {
            // Local broadcasts stay inside the app process. Each filter lists the actions that its
            // receiver's onReceive handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Does nothing until audioService is set. On a fresh start, the audio connection callback
        // calls it again.
        updateSeekBar();
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex. The broadcast handlers require a non-empty file, so the empty value never
     * matches.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Wider than isDownloading: a file waiting in the queue also counts, so the cancel entry
     * appears before bytes flow.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus state = cacheService.getState(file);
        return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String fileName)
    {
        // Null or empty names never match, which keeps position broadcasts from an unnamed file
        // off this screen.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Visible when the service holds this playlist and the playlist's current index differs from
     * trackIndex. Invalidating only on a change avoids rebuilding the menu on every STATE_CHANGED
     * broadcast.
     */
    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null &&
                                       trackIndex != -1 &&
                                       isPlaylistActive() &&
                                       !isCurrentTrack());
            if (wasVisible != shouldBeVisible)
            {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the stored state label for the file; with no bound service, the status line is left as
     * it is.
     */
    private void updateCacheState(String fileName)
    {
        if (cacheService != null)
            showCacheState(cacheService.getState(fileName));
    }

    /**
     * Like resolveCacheState without a fallback: NONE when unbound.
     */
    private CacheItem.CacheStatus getCacheState(String file)
    {
        if (cacheService != null)
            return cacheService.getState(file);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Restores the offset saved for a file into the bar. Example: max 0 and a stored 45000 raise
     * the max to 45000 and show that position. When nothing is stored, the bar returns to 0.
     */
    private void restoreSeekProgress(String file)
    {
        if (cacheService != null)
        {
            int seekPos = cacheService.getProgress(file);
            // A stored position of 0 or less resets the seek bar to 0.
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setMax(Math.max(seekBar.getMax(), seekPos));
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatTime(seekPos));
            }
            else if (getSeekBar() != null)
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not with the service's currentTrackIndex
     * that isCurrentTrackPlaying checks.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistActive that the service's current track is the shown one; most
     * playback-dependent UI uses this test.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Gives the bar's progress, which playWithMode sends as SEEK_TO, or 0 when the view is
     * missing.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /** Defines callbacks for play button click */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Plays in the mode loaded in onStart, then records a Play analytics event.
            playWithMode(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast15895");
        }
    }

    /** Defines callbacks for pause button click */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Created once, so updatePlayButtons can swap the same two instances onto buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the blink controller so the current-time text flashes; it is used for the Paused
     * state.
     */
    private void stopBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops the blink controller and forces the time text visible, so an interrupted cycle never
     * leaves it hidden. It is used for the playing, stopped and preparing states.
     */
    private void startBlink()
    {
        if (blinkController != null && timeCurrentText != null)
        {
            blinkController.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible and then inverts blinkVisible
     * for the next tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It updates the bar only for the shown track and re-posts
     * itself only while the service reports playing, so pause, stop or a null seekBar ends the
     * loop. Example: a position of 61000 sets the progress to 61000.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if ((audioService.isPlaying() || audioService.isPaused()))
                {
                    // Only update the seek bar while the audio service is still on this track
                    boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // The bar is left alone while the service plays a different track, but the
                    // loop keeps running as long as something is playing.
                    boolean isCurrentTrackPlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrackPlaying)
                    {
                        int seekPos = audioService.getPosition();
                        if (seekPos > 0)
                        {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Keep updating only while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * playing=true shows pause, hides play and points the buttons area at the pause listener;
     * false does the reverse.
     */
    private void updatePlayButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the view once and caches it. A missing view just skips the text.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(text);
    }

    /**
     * Mirrors the STATE_CHANGED handling for the service's present state when a track is shown. If
     * the service is on another track, the controls go back to play with a steady time text.
     */
    private void syncWithService()
    {
        if (audioService != null && isCurrentTrackPlaying())
        {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                // resolveCacheState keeps a stored label such as DOWNLOADED instead of the generic
                // PLAYING.
                showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                showCacheState(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                // Buffering is shown only for a remote item that isn't downloaded yet, because a
                // cached file plays without buffering.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    boolean isRemote = audioItem != null && audioItem.isRemote();
                    if (isRemote && (cacheService == null || !cacheService.isDownloaded(audioItem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
        else if (audioService != null)
        {
            updatePlayButtons(false);
            startBlink();
        }
    }

    /** A receiver for audio service messages */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String intentAction = i.getAction();
            // A broadcast counts for this screen only if it comes from player type 2, the
            // playlist's current index equals trackIndex, and its item is the same as the
            // playlist's current item.
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = i.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = i.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = i.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        showCacheState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            boolean isRemote = audioItem != null && audioItem.isRemote();
                            if (isRemote && (cacheService == null || !cacheService.isDownloaded(audioItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    // Once playback starts, the go-to-track item may need to hide or show.
                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                }
                else
                {
                    // The broadcast is about another track: reset the controls
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Position updates for the shown file move the bar and are written to the cache,
                // so restoreSeekProgress can come back to them later.
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(file))
                {
                    int seekPos = i.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(file, seekPos);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // Follows the service to its new track only while it plays this playlist. The
                // local variable shadows the field, so the field is reached through
                // Podcast15895_Episode.this.
                int trackIndex = i.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && trackIndex != Podcast15895_Episode.this.trackIndex)
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(intentAction))
            {
                // A playback error is shown only while the audio service is bound.
                if (audioService != null)
                {
                    showCacheState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String intentAction = i.getAction();

            // Download progress for the shown file. With a known total, the bar and the formatted
            // text are updated; with a total of 0, only the byte count is shown.
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    long progress = i.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long totalSize = i.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    if (totalSize > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update the download progress bar
                        int progressValue = TimeFormatter.toProgressValue(progress);
                        int totalValue = TimeFormatter.toProgressValue(totalSize);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            // Example: 250000 of 1000000 bytes keeps the bar visible. Once the
                            // progress value reaches the total value, the bar is hidden.
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Keeps the menu in step as the state moves from queued to downloading, which
                    // can hide download and show cancel.
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                // A cancelled download for the shown file sets the label, hides the bar and
                // refreshes the menu.
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    showCacheState(CacheItem.CacheStatus.CANCELLED);
                    // Hide the download progress bar
                    hideDownloadProgress();

                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String error = i.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown formatted; otherwise the generic ERROR
                    // label is used.
                    if (error != null && error.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheStatus.ERROR);
                    }

                    // Hide the download progress bar
                    hideDownloadProgress();

                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Finds the bar lazily, like the progress handler, so it can be hidden before any progress has
     * arrived.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /** A receiver for audio cache service messages */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String intentAction = i.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(intentAction))
            {
                String cacheFile = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh; loads of
                // other files are ignored.
                if (cacheFile != null &&
                    (cacheFile.equals("audio_cache.dat") ||
                     cacheFile.equals("Podcast15895_cache.dat")))
                {
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(intentAction))
            {
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                     "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menu
                // refreshed and DOWNLOADED shown.
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // Hide the download progress bar
                    hideDownloadProgress();

                    updateDownloadMenu();

                    showCacheState(CacheItem.CacheStatus.DOWNLOADED);

                    // Recording the new state needs both the cache service and a playlist; without
                    // them, only the UI changes above happen.
                    if (cacheService == null ||
                        playlist == null)
                        return;

                    // Don't replace current seek progress
                    int current;
                    // If the audio service is on this track, its current position is stored together
                    // with DOWNLOADED, so the finished download keeps the playback offset. Otherwise
                    // only the state changes.
                    if (isCurrentTrackPlaying())
                        current = audioService.getPosition();
                    else
                        current = -1;
                    if (current != -1)
                        cacheService.setProgressWithState(file, current, CacheItem.CacheStatus.DOWNLOADED);
                    else
                        cacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(intentAction))
            {
                // The deleted status and a toast appear at once. After 4500 ms the label is
                // recomputed from playing, paused or the cache state, whichever applies, and the
                // menu is refreshed.
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The runnable reads the fields when it runs, so if the screen
                                // stopped in the meantime and both services are null, only the
                                // menu refresh happens.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        showCacheState(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheState(CacheItem.CacheStatus.PAUSED);
                                    else if (cacheService != null)
                                        showCacheState(cacheService.getState(getCurrentFile()));
                                }
                                else if (cacheService != null)
                                    showCacheState(cacheService.getState(getCurrentFile()));
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast15895_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(intentAction))
            {
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    showCacheState(CacheItem.CacheStatus.CANCELLED);

                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(intentAction))
            {
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String error = i.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheStatus.ERROR);
                    }

                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
            {
                // This action carries the file in the FILE extra rather than FROM_URI, and its
                // STATUS must name a CacheStatus constant exactly.
                String file = i.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String status = i.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (status != null)
                    {
                        CacheItem.CacheStatus s = CacheItem.CacheStatus.valueOf(status);
                        showCacheState(s);

                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * When the service is prepared on the shown track, the live position and duration are used;
     * otherwise the progress stored in the cache. Each call also installs the seek listener and
     * sets the play and pause buttons.
     */
    private void updateSeekBar()
    {
        // Programmatically access the seek bar view
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentItem = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentItem)
            {
                // The duration from the service sets the max, so it replaces the max that
                // showTrack derived from the item.
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // Starts the once-a-second polling loop only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // With no cache service or no item, the bar just returns to 0 and the time text is
                // left unchanged.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && audioItem != null)
                {
                    int seekPos = cacheService.getProgress(audioItem.uri);
                    if (seekPos > 0)
                    {
                        seekBar.setMax(Math.max(seekBar.getMax(), seekPos));
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Hook up listener to handle user interaction
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only pay attention to changes driven by the UI so that the seek bar can also be updated
                    // programmatically without turning it into an endless event loop
                    if (fromUser && audioService != null)
                    {
                        // A drag while the service is elsewhere only updates the text and the
                        // stored progress. playWithMode later starts from that point through
                        // SEEK_TO.
                        boolean ready = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (ready)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                };
                
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                };
                
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                };
            });
            
            updatePlayButtons(audioService.isPlaying() && isCurrentItem);
        }
    }

    /**
     * Used when playback stops or moves to another track, so the bar and text show 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Show the track identified by the specified index in the currently active playlist
    // and update the UI to show any available information about the track. If no
    // track is found the method has no effect.
    private void showTrack(int trackIndex)
    {
        // The existing check on the item means an index of -1 or one past the end changes nothing.
        if (playlist != null)
        {
            // Retrieve the audio item referenced by the track index
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // trackIndex changes only after the item is found, so every helper below reads the
                // new track.
                this.trackIndex = trackIndex;

                // Capture metadata
                String title = item.title;
                String description = item.description;
                String releasedOnText = "";
                if (item.date != null && item.date.length() > 0)
                {
                    Date releasedOnDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (releasedOnDate != null)
                    {
                        // The date is shown relative to now at minute resolution with abbreviated
                        // wording; a date that cannot be parsed is shown as the raw text.
                        releasedOnText = DateUtils.getRelativeTimeSpanString(releasedOnDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                        releasedOnText = item.date;
                }
                String artist = "";

                // Show metadata in the appropriate views
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // Shows a one-based position. Example: index 0 in a 12-item playlist passes 1
                    // and 12 to x_of_y.
                    String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null)
                    trackText.setVisibility(View.GONE);
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (releasedOnText != null && releasedOnText.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(releasedOnText);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null)
                    dateText.setVisibility(View.GONE);
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                // A null description is replaced by the no_description text.
                if (descriptionText != null)
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);

                TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistTextHeading != null)
                        artistTextHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextHeading != null)
                        artistTextHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateCacheState(item.uri);
                // The progress bar stays only while the cache reports DOWNLOADING, so switching
                // tracks hides another file's bar.
                if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Show duration and size the seek bar to it
                if (item.duration > 0)
                {
                    // The item duration is in seconds while the bar uses the same unit as service
                    // positions. Example: 1800 sets a max of 1800000.
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // Stored progress is applied first; syncWithService then overrides it when the
                // service is live on this track.
                restoreSeekProgress(item.uri);

                updateGoToTrackItem();
                updateDownloadMenu();

                syncWithService();

                getActivityTitleForAnalytics();
                // The analytics category includes the app name resolved from podcastId.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // When the binder's reference yields null, only the bound flag is set and nothing else
            // is refreshed.
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // Load global cache info
                cacheService.setCurrentFile("audio_cache.dat");
                // Sets audio_cache.dat as the current file and then calls loadAndMerge with this
                // podcast's cache file; onStart repeats the pair when rebinding isn't needed.
                cacheService.loadAndMerge("Podcast15895_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateCacheState(audioItem.uri);

                        // Only restore saved progress if the audio service is not on the current track
                        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack == false)
                            restoreSeekProgress(audioItem.uri);
                    }
                    // Menu visibility depends on cache state, which is only now available.
                    updateDownloadMenu();
                }
            }
        }
        
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /** Defines callbacks for audio service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The connection runs updateSeekBar first and then reconciles the local playlist with the
        // one the service holds.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();

            // Nothing to do if the service is already gone
            if (audioService == null)
                return;

            audioBound = true;

            // Programmatically access the seek bar view
            updateSeekBar();
            
            if (playlist != null)
            {
                // Three cases: the service has none, so ours is handed over with player type 2;
                // the service has the same one, so its instance is adopted; or it has a different
                // one that is not preparing, playing or paused, so ours takes over. A different
                // playlist that is still active is left alone.
                Playlist combinedPlaylist = audioService.getPlaylist();
                if (combinedPlaylist == null || combinedPlaylist.size() == 0)
                {
                    // The service has no playlist yet, so hand it the local one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(combinedPlaylist))
                {
                    // Our playlist is already in the service: use the service's copy
                    playlist = combinedPlaylist;
                }
                else if (combinedPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                         combinedPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                         combinedPlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // The other playlist is not active, so take over with the local one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // After syncing the playlist, refresh the menu
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the time text starts blinking as a
                // paused cue.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // The current item is paused in the service
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                Playlist combinedPlaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted when it came from
                // player type 2 and its className equals this class or its classNameFragment is
                // part of this class name; then its current track is shown.
                if (combinedPlaylist != null && combinedPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    String playableClassName = getClass().getName();
                    if (playableClassName.equals(combinedPlaylist.className) || playableClassName.contains(combinedPlaylist.classNameFragment))
                    {
                        playlist = combinedPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * STOPPED and READY clear the status line. Every other status shows the label from getLabel.
     */
    private void showCacheState(CacheItem.CacheStatus s)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (s == CacheItem.CacheStatus.STOPPED || s == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(s.getLabel(this));
        }
    }

    /**
     * Shows free text, such as buffering, download progress or an error, in the same status view.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Picks how to play the shown track. A downloaded remote file plays from the cache. An
     * undownloaded one streams in STREAM mode, or else is downloaded with play-when-done when
     * canDownload allows. A live stream is streamed. Local and cast items are played directly.
     */
    private void playWithMode(PlayMode mode)
    {
        // Make sure we have a playlist and access to the current track
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Hand the playlist to the audio service
            if (audioService != null)
            {
                // Handing the playlist over before any PLAY intent lets the service resolve
                // TRACK_INDEX against it, and autoplay is switched on.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream() && audioItem.isRemote())
                {
                    if (!audioItem.isLiveStream() && audioItem.isRemote())
                    {
                        if (cacheService != null)
                        {
                            // A downloaded remote file is sent to the service with the current
                            // offset as SEEK_TO.
                            if (cacheService.isDownloaded(audioItem.uri))
                            {
                                // Play the track using the play action
                                Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                // Save the seek position and use it as the initial seek offset
                                int seekTo = getSeekPosition();
                                i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                                // Saving the offset as progress makes the cache and the service
                                // start from the same position.
                                cacheService.setProgress(audioItem.uri, seekTo);

                                CacheItem.CacheStatus state;
                                // The label reads STREAMING only when the service is already
                                // streaming this same file; otherwise it reads PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                {
                                    state = CacheItem.CacheStatus.STREAMING;
                                }
                                else
                                    state = CacheItem.CacheStatus.PLAYING;
                                showCacheState(state);

                                startAudioService(i);
                            }
                            else
                            {
                                // STREAM mode plays an undownloaded file directly. The label
                                // becomes PLAYING only if the service already has this file
                                // cached.
                                if (mode == PlayMode.STREAM)
                                {
                                    // Play the track using the play action
                                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                    // Save the seek position and use it as the initial seek offset
                                    int seekTo = getSeekPosition();
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                                    cacheService.setProgress(audioItem.uri, seekTo);

                                    CacheItem.CacheStatus state;
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
                                    {
                                        state = CacheItem.CacheStatus.PLAYING;
                                    }
                                    else
                                        state = CacheItem.CacheStatus.STREAMING;
                                    showCacheState(state);

                                    startAudioService(i);
                                }
                                else if (canDownload(audioItem.uri))
                                {
                                    String path = audioItem.uri;
                                    if (path != null && path.length() > 0)
                                    {
                                        // The offset is stored, then download(path, true) is
                                        // called. If download returns false or storage is
                                        // unavailable, a long toast appears instead. When neither
                                        // streaming nor a download is allowed, nothing starts.
                                        if (StorageUtils.isDownloadAllowed())
                                        {
                                            // Save the seek position for the file and set the play when done flag
                                            cacheService.setProgress(audioItem.uri, getSeekPosition());
                                            boolean result = cacheService.download(path, true);
                                            if (!result)
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
                else    // Local and cast file handling, and live streams, which stream
                {
                    // Play the track using the play action
                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local files, assets and live streams are played directly with the current
                    // offset. Remote live streams are labeled STREAMING and the rest PLAYING.
                    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    // Save the seek position and use it as the initial seek offset
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(audioItem.uri, seekTo);

                    showCacheState(audioItem.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAudioService(i);
                }
            }
        }
    }

    private void pausePlayback()
    {
        // Pause the current file which must be active in the audio service and must
        // be the last file which played for this playlist.
        boolean playlistActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        // Only acts when the service is on the shown track of this playlist, and it writes PAUSED
        // to the cache before sending the PAUSE action.
        if (playlistActive)
        {
            if (cacheService != null)
                cacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

            Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Starts the service with the given intent. If it is not yet bound, it binds with the same
     * intent; otherwise the seek bar is refreshed at once because no connection callback will
     * follow.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            // Bind to the audio service
            audioConnecting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }


}
