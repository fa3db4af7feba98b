/*
 * Shows one podcast episode from a shared playlist and drives its playback, caching and download
 * state. onStart picks up the shared playlist, shows the chosen track, binds the playback service
 * and the cache service, and registers local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters every receiver. The pair of playlist and trackIndex identifies the
 * shown episode, and getCurrentFile turns them into the URI that cache calls and broadcast filters
 * use. Most handlers act only when the bound player holds the same playlist and is on the same
 * track index. Controls, seek bar, status text and both menus are refreshed from service calls and
 * from broadcasts.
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

public class Podcast14368_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up through AppUtils.getActivityIndex; it is used only to
     * get the app name for the Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * Index in playlist of the shown episode, or -1 when none is shown. showTrack sets it only for
     * an index whose item exists, and onCreate restores it from saved state. Menus, receivers and
     * getCurrentFile all compare against it.
     */
    private int trackIndex = -1;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by audioServiceConnection and cleared on disconnect and in onStop, so it is null while
     * unbound and every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared on disconnect and in onStop. Without it, cache
     * actions fall back to service intents or are skipped.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The Bound flag is set in the connection callback and the BindRequested flag just before
     * bindService. onStart checks both so a bind is not issued twice, and onStop unbinds when
     * either is set so that a pending bind is released too.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private TextView statusTextView;
    private boolean showShareOption = false;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private TextView totalTimeView;
    private MenuItem deleteItem;
    private TextView currentTimeView;
    /**
     * Flipped by the blink runnable on each tick to alternate the current time text between
     * visible and invisible.
     */
    private boolean textBlinkVisible;
    /**
     * Reloaded from PodcastPreferences in each onStart. In playItem it decides whether a remote
     * episode that is not cached streams or downloads.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the time, status, track and date texts. applyTintColor
     * overwrites it with either the theme text color or the swatch color.
     */
    private int toolbarTintColor = 0xdfffffff;
    /**
     * Background color from the toolbar swatch, applied to the controls row and the episode
     * header.
     */
    private int toolbarColor = 0;
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Static, so it is shared by every instance. While false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled;

    private SeekBar seekBar;

    /**
     * Looks the seek bar up once and keeps it. onStop clears the field, so the next call finds the
     * view again, and updateSeekBar replaces it on every call.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Handles a tap on the play button or on the button row while nothing is playing. It plays
     * with the preferred mode and logs a play event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playItem(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14368");
        }
    }

    /**
     * Prefers the cache service's state for the file and falls back to the given status when the
     * service is unbound or reports NONE. For example, if the cache reports DOWNLOADED while the
     * player is playing, the status line shows DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus newStatus = audioCacheService != null ?
                audioCacheService.getState(file) : CacheItem.CacheStatus.NONE;
        if (newStatus == CacheItem.CacheStatus.NONE) {
            newStatus = status;
        }
        return newStatus;
    }

    /**
     * Set as the button row's click handler while playing, and always on the pause button.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * A background of -1 leaves the existing backgrounds as they are. The text color is passed to
     * applyTintColor, where -1 selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout podcastControls = (LinearLayout) findViewById(R.id.music_controls);
            if (podcastControls != null) {
                podcastControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout gridHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (gridHeader != null) {
                gridHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    /**
     * Sets the tint for the player controls and episode texts. Each view is looked up by id and
     * skipped when absent. When the theme attribute resolves to 0, toolbarTintColor keeps its
     * previous value.
     */
    private void applyTintColor(int accentColor) {
        // -1 means: take the color from the toolbar theme
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                toolbarTintColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            toolbarTintColor = accentColor;
        }
        // SRC_IN keeps the icon's shape and alpha but replaces its pixels with the tint color.
        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarTintColor);
        }
        // This local view shadows the statusTextView field, so the field's cached lookup is not
        // changed here.
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarTintColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(toolbarTintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTintColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked through the shared static ParentChecker with the key
        // "material".
        return navigationHelper.isReachable(this, "material");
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

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Starts the service on every call so that it keeps running after this screen unbinds. It
     * binds only while not yet bound. When already bound, onServiceConnected will not run again,
     * so the seek bar is refreshed here directly.
     */
    private void startAndBindAudio(final Intent audioIntent) {
        startService(audioIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast14368_activity_title);
        // ensure audio controls are inflated
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // Swaps the episode_controls layout into the stub before inflating. A missing stub,
            // such as one already inflated, is skipped.
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout rather than taking the stub's id.
            musicControlsView.setInflatedId(View.NO_ID);
            // If nothing is inflated, the stub is hidden so no empty controls row takes space.
            View child = musicControlsView.inflate();
            if (child == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // The play, pause and button-row views are registered for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once per instance, since the field starts at -1 and keeps the value found
        // here.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast14368");
        }
        // Check for saved instance
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState under "Track". onStart then shows
            // that track once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Show track from intent
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14368_PlaylistManager.getSharedPlaylist();
                showTrack(track);
            }
        }
        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTintColor take the tint from the toolbar theme until a swatch arrives.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the shown episode according to its kind and the given mode. It does nothing without a
     * playlist or with an index outside it. PLAY intents carry the track index, player type 2 and
     * the seek bar position as SEEK_TO. The same position is also stored in the cache so that
     * playback resumes where the seek bar points.
     */
    private void playItem(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Runs only when bound. Otherwise onServiceConnected hands the playlist over once the bind
        // finishes.
        if (audioService != null) { // hand this playlist to the player
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        final AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }
        // Local files and resources play at once, and a live stream streams at once. A remote,
        // non-live item plays from cache if cached, streams in STREAM mode, and otherwise starts a
        // download if one is allowed.
        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream() || !currentItem.isRemote()) {
            // An intent built with the service class reaches AudioService through
            // startAndBindAudio, which both starts and binds it.
            Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The seek bar position in milliseconds. It is 0 when the seek bar is not found.
            int seekTo = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekTo);
            }
            // A remote item reaching this branch is a live stream, so it is labelled STREAMING.
            // Local files and assets are labelled PLAYING.
            setStatusText(currentItem.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(audioIntent);
        }
        else if (!currentItem.isLiveStream() && currentItem.isRemote()) { // cacheable remote file
            // Without the cache service it can't tell whether the file is downloaded, so only the
            // error toast is shown and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else if (audioCacheService.isDownloaded(currentItem.uri)) {
                Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(currentItem.uri, seekTo);
                // Labelled STREAMING only when the bound player already has this file and reports
                // it as streaming. Otherwise the cached copy is labelled PLAYING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBindAudio(audioIntent);
            }
            else if (mode == PlayMode.STREAM) {
                // Streams the remote file straight away. The cache is not consulted again beyond
                // the progress write.
                Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(currentItem.uri, seekTo);
                // This is the reverse of the cached branch: it shows PLAYING only when the player
                // already holds this file from the cache, and STREAMING otherwise.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAndBindAudio(audioIntent);
            }
            else if (isDownloadable(currentItem.uri)) { // else download
                final String downloadPath = currentItem.uri;
                if (downloadPath != null && downloadPath.length() > 0) {
                    // Needs external storage. When it is missing, a toast is shown instead of a
                    // download.
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Saves the current seek position before the download starts. The download
                        // call passes true where the download menu item passes false, and a false
                        // return shows an error toast.
                        audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                        if (!audioCacheService.download(downloadPath, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Intent intent;
        // Handles the options menu. Cache actions go to the bound cache service, or, for download
        // and delete, to an intent that starts it. Player actions apply only when the player holds
        // this playlist.
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", where each part is present only when
                // non-empty, and the date only when DateParser can parse it. For example, with
                // artist A, no album and a parseable date, the text becomes "T (A, abbreviated
                // date) uri".
                String shareText = "";
                String itemDescription = getTitle().toString();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String baseDescription = currentItem.title;
                        final String deviceOrLabel = currentItem.artist;
                        final String mediumOrLabel = currentItem.album;
                        final String publishedDate = currentItem.date;

                        final boolean hasDeviceOrLabel = deviceOrLabel != null && deviceOrLabel.length() > 0;
                        final boolean hasMediumOrLabel = mediumOrLabel != null && mediumOrLabel.length() > 0;
                        final boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
                        // The parentheses are added only when at least one of artist, album or
                        // date is non-empty. The first part present opens the list without a
                        // leading comma.
                        if (hasDeviceOrLabel || hasMediumOrLabel || hasPublishedDate) {
                            baseDescription += " (";
                            if (hasDeviceOrLabel) {
                                baseDescription += deviceOrLabel;
                                if (hasMediumOrLabel) {
                                    baseDescription += ", " + mediumOrLabel;
                                }
                                if (hasPublishedDate) {
                                    final Date publishedDt = DateParser.parse(publishedDate);
                                    if (publishedDt != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short,
                                        // locale-dependent date with no time of day.
                                        baseDescription += ", " + DateUtils.formatDateTime(this, publishedDt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasMediumOrLabel) {
                                baseDescription += mediumOrLabel;
                                if (hasPublishedDate) {
                                    final Date publishedDt = DateParser.parse(publishedDate);
                                    if (publishedDt != null) {
                                        baseDescription += ", " + DateUtils.formatDateTime(this, publishedDt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPublishedDate) {
                                final Date publishedDt = DateParser.parse(publishedDate);
                                if (publishedDt != null) {
                                    baseDescription += DateUtils.formatDateTime(this, publishedDt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            baseDescription += ")";
                        }
                        baseDescription += " ";
                        shareText = baseDescription + currentItem.uri;
                    }
                    // With a playlist, the shared text replaces the activity title even when no
                    // item exists at trackIndex, in which case it is the empty string.
                    itemDescription = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is passed into the listening_to format string rather than sent as is.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemDescription));
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewind acts only when the player holds this playlist. It seeks the player to 0
                // and stores 0 for the playlist's current item, which is the playing one and may
                // differ from the shown episode.
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The seek bar is reset only when the shown episode is the one playing, so
                    // another episode's saved position stays on screen.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingCurrentPlaylist()) {
                    // STOP goes to the service as a start command, so it is delivered even though
                    // the binding is not used for it.
                    final Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case R.id.goto_current_track:
                // current holds either the playlist's current index or a string resource id for
                // the toast, and shown tells which one it holds.
                boolean shown = false;
                int current;
                if (playlist != null) {
                    current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        shown = true;
                    }
                    else {
                        current = R.string.no_current_track;
                    }
                }
                else {
                    current = R.string.error_no_playlist;
                }
                if (!shown) {
                    Toast.makeText(this, current, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // When bound, the download is requested directly. Otherwise a DOWNLOAD intent
                // starts the cache service with FROM_URI and AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent audioCacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    audioCacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(audioCacheIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel needs the bound service and is ignored without it.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // When bound, the file is deleted directly. Otherwise a DELETE intent carries the
                // URI to the service.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    Intent audioCacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(audioCacheIntent);
                }
                return true;
         }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Pauses only when the player holds this playlist and is on the shown track. It marks the file
     * PAUSED in the cache before sending the PAUSE command, so the cache state is already set when
     * the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            final Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Position in milliseconds from the seek bar's progress, or 0 when the seek bar is absent.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Fills the episode views for the item at index and makes it the shown track. An index with no
     * item, -1 included, leaves everything, trackIndex too, unchanged. It then refreshes status,
     * progress, menus and playback controls from whichever services are bound.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String publishedDate = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date is shown relative to now in minute steps and abbreviated,
                    // for example "3 hours ago". An unparseable date string is shown raw.
                    Date publishedDt = DateParser.parse(item.date);
                    Date now = new Date();
                    if (publishedDt != null) {
                        publishedDate = DateUtils.getRelativeTimeSpanString(publishedDt.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        publishedDate = item.date;
                    }
                }
                String artist = "";
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so the first of 12 episodes reads as 1 and 12 in
                    // the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (publishedDate != null && publishedDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(publishedDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descTextView = (TextView) findViewById(R.id.description_text);
                if (descTextView != null) {
                    // A null description falls back to the no_description text, while an empty one
                    // is shown as it is.
                    descTextView.setText(description != null ? description : getString(R.string.no_description));
                }
                TextView artistTitleTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistTitleTextView != null) {
                        artistTitleTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistTitleTextView != null) {
                        artistTitleTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                updateStatus(item.uri);
                // The download progress bar stays visible only while this episode is downloading,
                // so a bar left from another episode is hidden.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    // formatDuration receives the duration in seconds, before it is scaled for the
                    // seek bar.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Item duration is in seconds but the seek bar works in milliseconds, like
                        // the player's positions and formatTime. For example, a duration of 90
                        // gives a max of 90000, and progress 45000 then shows the midpoint.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Sets the seek bar from the cache's saved position. A later updatePlaybackState
                // or updateSeekBar may override it with the player's live position.
                restoreProgress(item.uri);
                updateGoToCurrentTrackItem();
                updateCacheMenuItems();
                updatePlaybackState();
                getActivityTitleForAnalytics();
                // The analytics category includes the app name found from podcastId, and the label
                // is the episode title.
                final String track = AppUtils.getAppName(this, podcastId);
                Analytics.trackEvent("Podcast (" +
                        track + ")", "Show Track", title);
            }
        }
    }

    /**
     * Looks the progress bar up once and keeps it, then hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache's saved position for the file on the seek bar and in the time text. It does
     * nothing while the cache service is unbound.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(file);
            // Only a positive saved position is applied. A position of 0 resets the seek bar and
            // time text to 0.
            if (progress > 0 && getSeekBar() != null) {
                // The max is raised when the saved position exceeds it, so the progress is not
                // clamped. For example, with a max of 60000 and a saved position of 120000, the
                // max becomes 120000.
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows "go to current track" only when bound, a track is shown, the player holds this
     * playlist and the shown track is not the playlist's current one. The menu is invalidated only
     * when visibility changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            final boolean enableItem = audioService != null && trackIndex != -1 &&
                    isPlayingCurrentPlaylist() && !isCurrentTrack();
            final boolean visible = goToCurrentTrackItem.isVisible();
            if (visible != enableItem) {
                goToCurrentTrackItem.setVisible(enableItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility for the shown file, and invalidates the menu
     * only when something changed. Cancel follows isDownloading, so it is hidden for QUEUED here,
     * while onPrepareOptionsMenu also shows it for QUEUED and also checks downloadEnabled when the
     * menu is rebuilt.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean menuUpdated = false;
            final String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote item that is not yet downloaded can be cached. Local files and assets
            // never show download or cancel.
            final boolean canCache = item != null && item.isRemote() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enableItem = canCache && isDownloadable(file);
                if (visible != enableItem) {
                    downloadItem.setVisible(enableItem);
                    menuUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enableItem = canCache && isDownloading(file);
                if (visible != enableItem) {
                    cancelDownloadItem.setVisible(enableItem);
                    menuUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean enableItem = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != enableItem) {
                    deleteItem.setVisible(enableItem);
                    menuUpdated = true;
                }
            }
            if (menuUpdated) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // Without the cache service or a playlist, all three cache items are hidden.
            boolean menuUpdated = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
            if (menuUpdated) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True only for DOWNLOADING. It is false when unbound.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING. Used for the cancel entries.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getState(currentFile);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * False when unbound. Otherwise true for any status other than QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, so NONE, STREAMING, PAUSED, ERROR and CANCELLED all allow a download.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getState(file);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED  && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True when bound and the player holds the same playlist, whichever track it is on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index rather than the player's, and does not need
     * the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Requires both the same playlist and the player's track index to equal the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The empty string never matches, so the "" that getCurrentFile returns with no item can't
     * match a broadcast.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(final String file) {
        return audioCacheService != null ? audioCacheService.getState(file) : CacheItem.CacheStatus.NONE;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as a progress or error message, in place of a status label.
     */
    private void setStatusMessage(final String message) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder audioServiceBinder = (ServiceBinder)service;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                // An empty player takes this playlist with player type 2.
                if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(playbackPlaylist)) {
                    playlist = playbackPlaylist;
                }
                else if (!(playbackPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        playbackPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        playbackPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                    // take over the player unless another playlist is active
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // When the player is paused on the shown track and holds the same item, blinking
                // stops.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    if (playingItem != null &&
                            playingItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // Without a playlist of its own, this screen adopts the player's playlist only
                // when the player type is 2 and the playlist's class name equals this class or
                // contains its name fragment. It then shows the playlist's current track.
                final Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist != null && playbackPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        final String podcastName = getClass().getName();
                        if (podcastName.equals(playbackPlaylist.className) ||
                                podcastName.contains(playbackPlaylist.classNameFragment)) {
                            playlist = playbackPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the live reference is cleared. serviceBindRequested stays set, so onStart does
            // not bind again and onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder audioCacheServiceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14368_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        boolean isPlayingEpisode = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        // While the player is on this episode, its live position from
                        // updateSeekBar wins over the cached one, so the saved position is only
                        // restored otherwise.
                        if (!isPlayingEpisode) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the shown index under "Track", which onCreate reads back.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the playlist with the shared one when there is one and shows
        // TRACK_INDEX. A missing index, which reads as -1, keeps the current track.
        if (intent != null) {
            setIntent(intent);
            final Playlist playbackPlaylist = Podcast14368_PlaylistManager.getSharedPlaylist();
            if (playbackPlaylist != null) {
                playlist = playbackPlaylist;
            }
            final int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast14368_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // A track shown earlier, or restored from saved state, takes precedence over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The player is only bound here, not started. BIND_AUTO_CREATE creates it for the
            // binding, and playItem starts it once something plays.
            Intent audioIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14368_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each onStart registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            // CATEGORY_DEFAULT is added, so broadcasts must match both an action in the filter and
            // this category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Refreshes the seek bar. It has effect only when the player is already bound, which is
        // otherwise left to onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the reference is still set, before it is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Unbinding also covers a bind that was requested but not yet connected. Clearing the
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clears the cached views, so the next use looks them up again.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * URI of the item at trackIndex, or the empty string when there is no playlist or item. Cache
     * calls and broadcast filters use it as the shown episode's key.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote and not yet downloaded. A remote file already downloaded takes the else
            // branch like a local one.
            final boolean canCache = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.isDownloaded(getCurrentFile());
            if (canCache) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    // Ids 11 and 12 are the download-and-play and download-only entries, which
                    // onContextItemSelected handles.
                    addMenuItem(contextMenu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String file = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    final CacheItem.CacheStatus status = audioCacheService.getState(file);
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // While unbound, isPlayingCurrentTrack is false, so the condition is decided
                // before audioService is used and Play is always offered.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar is past 0. It reads the field directly, so
            // a seek bar not yet looked up adds no entry.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any downloaded file, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * An id already present is skipped, so each entry appears at most once.
     */
    private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int resourceId) {
        if (contextMenu.findItem(menuItemId) == null) {
            contextMenu.add(0, menuItemId, 0, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A new request code from RequestCodes.next keeps this PendingIntent from
                        // matching an earlier one with the same intent.
                        int pendingIntentId = RequestCodes.next();
                        final PendingIntent pendingIntent =
                                Podcast14368.createPlayPendingIntent(this, playlist, trackIndex,
                                        currentItem.title, pendingIntentId);
                        if (audioCacheService != null) {
                            // When bound, the download starts with the play PendingIntent.
                            // Otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY
                            // true and the PendingIntent as AUTOPLAY_INTENT.
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                    getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14368");
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream always uses STREAM mode, unlike Play, which follows the preferred mode.
                playItem(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast14368");
                return true;
            case 15:
                playItem(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast14368");
                return true;
            case 16:
                // Pause re-checks that the shown track is playing, since the player may have moved
                // on after the menu was built.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same rewind as in the options menu: seek to 0, store 0 for the playlist's
                // current item, and reset the seek bar only when the shown track is playing.
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Passes the inflater and menu on to the base activity's own options setup, with the flag
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentPosition != -1 &&
                        currentPosition != trackIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Cache items appear only with downloadEnabled, a bound cache service and a playlist.
        // Cancel here also covers QUEUED.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean canCache = item != null && item.isRemote() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                downloadItem.setVisible(canCache && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the cache state as the status text. It does nothing while the cache service is
     * unbound.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            final CacheItem.CacheStatus status = audioCacheService.getState(file);
            setStatusText(status);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the button-row click at pause or
     * play to match. Views are looked up once and kept.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Update on click for buttonView
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        // Update controls
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs controls and status with the player for the shown track, in the same way as
     * STATE_CHANGED broadcasts. It does nothing while unbound.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        // When the player is on another track or playlist, this episode shows play, and the time
        // text blinks.
        if (!isPlayingCurrentTrack()) {
            updateControlButtons(false);
            startBlink();
            return;
        }
        updateControlButtons(audioService.isPlaying());
        final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            // PLAYING is shown unless the cache reports a state of its own for the file.
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        }
        else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped) {
            // On stop, the seek bar and time go back to 0 before the status is set.
            resetProgress();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        }
        else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                final AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                        // Buffering is shown only for a remote item not in the cache, because a
                        // downloaded file plays from local storage.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Finds the seek bar again and keeps it in the field, so progressUpdater and other methods
        // use the current view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isCurrentItem = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);
            // Update seekbar
            if (audioService.isPrepared() && isCurrentItem) { // update seekbar from audioService
                int max = audioService.getDuration();
                seekBar.setMax(max);
                int currentPosition = audioService.getPosition();
                String currentTime;
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatTime(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled to tick the seek bar once per
                    // second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else { // update seekbar from the position saved in the cache
                final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    final int currentPosition = audioCacheService.getProgress(currentItem.uri);
                    String currentTime;
                    if (currentPosition > 0) {
                        // The max is raised only when needed, so a saved position past the current
                        // max still shows. For example, a max of 0 and a saved position of 45000
                        // give a max of 45000.
                        seekBar.setMax(Math.max(seekBar.getMax(), currentPosition));
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.formatTime(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Attach on progress changed listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Play is shown unless the player is playing this very track.
            updateControlButtons(audioService.isPlaying() && isCurrentItem);
        }
    }

    /**
     * Ticks the seek bar from the player's position while it plays or is paused. It reschedules
     * itself every 1000 ms only while playing, so a pause updates once and stops the chain. A seek
     * bar cleared in onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() ||
                    audioService.isPaused())) {
                final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isCurrentItem = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                // Only the shown track's position is applied. When the player is on another track,
                // the chain still continues while playing.
                if (isCurrentItem) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick that BlinkController runs flips the current time text between visible and
     * invisible. It has no effect until currentTimeView has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    private void startBlink() {
        // Starts blinking only after the time view has been looked up, and shows it at once so
        // blinking begins from visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cache service broadcasts. Apart from LOADED, each branch acts only when the broadcast's file
     * equals the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only reloads of the shared cache file or this podcast's cache file refresh the
                // menu.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast14368_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Store the downloaded state, with the playback position when the player has one
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that no player is prepared on this episode. In that case only the
                        // state is stored, and any saved position is kept as it was.
                        final int progress = isPlayingCurrentTrack() && audioService.isPrepared() ? audioService.getPosition() : -1;
                        if (progress != -1) {
                            audioCacheService.setProgressWithState(file, progress, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast14368_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs the exact name of a CacheStatus constant. Any other string
                        // throws IllegalArgumentException.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts. State changes apply only to the shown track, position updates only to the
     * shown file, and track changes move the screen with the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // Acts only for player type 2, when the playlist's current index is the shown
                // track and the broadcast's item is the playlist's current item. Otherwise another
                // episode owns the player, so this one is reset to play with blinking time.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateControlButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only on Playing, since that is when the player's
                    // current track may differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // For the shown file, the position in milliseconds updates the seek bar and time
                // text and is saved to the cache. A missing SEEK_POSITION reads as 0.
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, progress);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player to a new track only when the player holds this
                // playlist with player type 2. A missing index reads as -1, for which showTrack
                // finds no item and does nothing.
                int track = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlayingCurrentPlaylist() && audioService.getPlayerType() == 2) {
                    showTrack(track);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // A player error shows the ERROR label only while bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Downloader broadcasts for the shown file: progress text and bar, cancel, and error. Each
     * path also refreshes the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final long progressKB = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    final long totalKB = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, both counts go to formatProgress and to the progress
                    // bar, and toProgressValue converts them to int for it. The bar is hidden once
                    // progress reaches the total; for example, equal counts give GONE.
                    if (totalKB > 0) {
                        final String statusMessage = TimeFormatter.formatProgress(context, progressKB, totalKB,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);
                        final int progressInt = TimeFormatter.toProgressValue(progressKB);
                        final int totalInt = TimeFormatter.toProgressValue(totalKB);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // When the total is 0, meaning unknown, only the downloaded amount is
                        // shown and the progress bar is left as it is.
                        final String statusMessage = TimeFormatter.formatBytes(context, progressKB,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED and hides the bar.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside error_message. Otherwise the ERROR
                    // label is shown, and the progress bar is hidden in either case.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
}
