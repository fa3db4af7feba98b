/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel or delete it. onStart loads the playlist, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. showTrack fills the text views for one
 * index, then brings the seek bar, status text, menus and play/pause buttons in line with what the
 * two services report. The services push playback, position, track and download changes as
 * broadcasts, and each handler acts only when the change is for the URI or track on screen. The
 * fields audioService, audioCacheService and playlist can each be null at any moment, so nearly
 * every method checks them before use.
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

/**
 * Detail screen that starts with no episode shown (currentTrackIndex -1) and fills itself in once
 * the shared playlist is loaded and the services connect. Across recreation it keeps only the
 * shown index, saved under "Track"; everything else is rebuilt from the services.
 */
public class Podcast11628_Episode extends MivorioActivity {
    //region Fields
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 while none is shown. It is compared with
     * AudioService.currentTrackIndex to decide whether the service's position, duration and state
     * belong to this screen, and getCurrentUri resolves it to the URI that every broadcast is
     * matched against.
     */
    private int currentTrackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the toolbar with a share icon.
     */
    private boolean showShareAction = false;
    /**
     * Play mode for the play button and the context "play" entry. onStart replaces the STREAM
     * default with the user's preference on every start. In playTrack, STREAM plays from the
     * network and any other mode downloads the episode before it plays.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Static, so shared by every instance. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu leaves out both download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * Last toolbar color received from onToolbarSwatchReady that was not -1; it is also painted on
     * the music controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Phase of the time-text blink: the blink runnable shows the text when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkOn;
    /**
     * Current tint for the play and pause icons and the time, status, track and date texts.
     * applyColorScheme overwrites it with a theme color or the toolbar text color.
     */
    private int textColor = -536870913;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * The four menu items below stay null until onCreateOptionsMenu runs, so every method that
     * toggles their visibility checks them for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by onCreate and updateControls. updateControls keeps exactly one of the two
     * visible, according to whether the shown track is playing.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Container around the controls; its click listener is swapped between the pause and play
     * listeners so a tap anywhere on it toggles playback.
     */
    private View buttonsView;
    private TextView currentTimeText, statusText, totalTimeText;
    private ProgressBar downloadProgressBar;
    /**
     * Progress and max are in milliseconds, as showTrack multiplies the item duration by 1000.
     * onStop clears this reference so the next getSeekBar call looks the view up again.
     */
    private SeekBar seekBar;
    //endregion

    private boolean audioServiceBindStarted;
    private boolean audioServiceBound;
    /**
     * Taken from the binder in onServiceConnected; null before the connection, after a disconnect,
     * and after onStop.
     */
    private AudioService audioService;
    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null,
     * and onStop unregisters it and sets it back to null, so each is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cache service taken from the binder; answers download state, saved progress and downloaded
     * status per URI. Null outside a live connection.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBindStarted;
    private boolean cacheServiceBound;
    /**
     * All three receivers are registered here, so they only hear broadcasts sent through this
     * process's LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound to the thread that creates the activity; used to refresh the status text some seconds
     * after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * The episode list being shown. It comes from Podcast11628_PlaylistManager, or it is replaced
     * by the AudioService's own instance when that holds the same playlist, so both sides then
     * share one current index.
     */
    private Playlist playlist;
    /**
     * Created once and reused, so updateControls can swap the container's listener without making
     * new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Passes this activity and the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
     * Parent class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls, wires click and long-press handling, and restores the shown index.
     * Services are not touched here; binding happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11628_activity_title);
        // Inflates the episode controls into the stub when the layout has one; if inflation yields
        // no view, the stub is hidden so no empty space remains.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Views may already be set by an earlier lookup. Registering them for a context menu makes
        // a long press open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // Resolved once per instance; the guard keeps a later call from looking the index up
        // again.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11628");
        }

        // The restored index is shown here only if a playlist is already held; otherwise onStart
        // shows it after loading the playlist, since currentTrackIndex is no longer -1.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        // Without a restored index, the TRACK_INDEX extra of the launching intent picks the
        // episode, and the shared playlist is fetched again before it is shown.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11628_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyColorScheme to take the text color from the toolbar theme;
        // onToolbarSwatchReady applies the real color later.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Loads the ad into the same layout used in onCreate once the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores -1 when no episode is shown, which onStart treats as "take the index from the
     * intent".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows item i and brings every part of the screen in line with it. It returns without changes
     * when there is no playlist or getItem(i) gives null, so currentTrackIndex only ever takes the
     * index of an item that exists. After the texts it reads cache status and saved progress,
     * updates both menus and finally applies the live service state, which overrides what the
     * cache said.
     */
    private void showTrack(int i) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(i);
        if (item == null) return;
        currentTrackIndex = i;
        String title = item.title;
        String desc = item.description;
        String artist = "";
        String dateText = "";
        // A parseable date is shown relative to now at minute resolution with abbreviated units
        // and month; a date DateParser cannot read is shown as the raw string; a null or empty
        // date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);
        textView = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // Display numbering is one-based: index 0 in a playlist of 12 passes 1 and 12 to the
            // x_of_y format.
            String trackOf = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackOf);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description is replaced by the no_description string; an empty string is
            // shown as it is.
            if (desc == null) {
                desc = getString(R.string.no_description);
            }
            textView.setText(desc);
        }
        TextView textHeading = (TextView) findViewById(R.id.artist_heading);
        View textLine = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown together or hidden together, depending on
        // whether artist is non-empty.
        if (artist.length() > 0) {
            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
            if (textLine != null) textLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textHeading != null) textHeading.setVisibility(View.GONE);
            if (textLine != null) textLine.setVisibility(View.GONE);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        // The status text comes from the cache state. The download bar is kept only while this URI
        // is DOWNLOADING; without a cache service getCacheStatus reports NONE, so the bar is
        // hidden.
        updateCacheStatus(item.uri);
        CacheItem.CacheStatus status = getCacheStatus(item.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Item durations are in seconds and the seek bar in milliseconds: a 90-second item gives a
        // total of "1:30"-style text and a max of 90000. A zero or negative duration leaves both
        // the total text and the max as they were.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Order matters: cached progress is applied first, then menus, then updatePlaybackState,
        // which can replace the cached position with the service's live one when the service holds
        // this track.
        restoreCachedProgress(item.uri);
        updateMenuVisibility();
        updateMenuItems();
        updatePlaybackState();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * "Go to current track" should show only when the service holds this playlist and the
     * playlist's current index differs from the shown one. The menu is invalidated only when the
     * visibility actually flips, avoiding needless rebuilds.
     */
    private void updateMenuVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state and invalidates the
     * menu only if at least one item changed. Without a cache service or playlist all three are
     * hidden. Cancel here shows only for DOWNLOADING, while onPrepareOptionsMenu also shows it for
     * QUEUED.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // An item counts as downloadable only when it is not already downloaded. Delete
            // shows for a downloadable item once it is downloaded.
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(currentUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False without a cache service. Otherwise every state except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download, so NONE, CANCELLED, ERROR or PAUSED all return true.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getState(uri);
        return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Compares the playlist's own current index with the shown one; it does not ask the service,
     * so it relies on playlist being the instance the service also holds.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True only while bound and the service's playlist is the same as the one on screen, whatever
     * track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Used where both waiting and running downloads may be cancelled; false without a cache
     * service.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getState(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED URI returns false.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getState(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and is on the shown index, whether it is playing,
     * paused or stopped; callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * A null or empty URI never matches, so the "" that getCurrentUri returns when nothing is
     * shown cannot count as playing.
     */
    private boolean isNowPlaying(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Without a cache service the state is reported as NONE rather than null, so callers can
     * compare it without a null check.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Returns "" when there is no playlist or the shown index has no item, including the -1 case.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Recomputes every item from scratch each time the menu is prepared, so it overrides whatever
     * updateMenuVisibility and updateMenuItems set. The local currentTrackIndex is the playlist's
     * current index; the shown one is read as this.currentTrackIndex.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean isVisible = isSamePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != this.currentTrackIndex);
                goToCurrentTrackItem.setVisible(isVisible);
            }
        }

        // All three download items are hidden unless downloads are enabled, the cache service is
        // bound and a playlist is loaded.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) downloadItem.setVisible(downloadable && canDownload(currentUri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item returns true; anything else goes to the base class. Download and delete
     * call the cache service directly when bound, and otherwise send an intent to start it with
     * the action and the URI, so they work before the connection exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.rewind:
            {
                // Rewind acts on the service's track: the service seeks to 0 and progress 0 is
                // stored for the playlist's current item. The seek bar and time text are reset
                // only if that track is also the one on screen.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;
            case R.id.stop:
            {
                if (isPlaylistActive()) {
                    // Stop goes through startService with the STOP action instead of a direct
                    // call, so it reaches the service whether or not the activity is bound.
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;
            case R.id.download:
            {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
                    // AUTOPLAY false asks the cache service only to fetch the file, not to play it
                    // when done.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
            case R.id.cancel_download:
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            return true;
            case R.id.delete:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            return true;
            case R.id.goto_current_track:
            {
                int messageId;
                // Shows the track the playlist marks as current. With no current index, or no
                // playlist, a long toast explains why nothing changed.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            return true;
            case R.id.share:
            {
                // Share text is "title (author, album, date) link", built from whichever of the
                // three parts are non-empty. With author and album but an unreadable date it gives
                // "title (author, album) link"; with only a date that does not parse it gives
                // "title () link". With a playlist but no item the message stays empty; without a
                // playlist the activity title is used. The result is wrapped in listening_to and
                // sent as plain text.
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String trackAuthor = item.artist;
                        String trackAlbum = item.album;
                        String trackDate = item.date;
                        boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasPubDate = trackDate != null && trackDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasPubDate) {
                            trackTitle += " (";
                            if (hasAuthor) {
                                trackTitle += trackAuthor;
                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        String trackLink = item.uri;
                        message = trackTitle + " " + trackLink;
                    }
                    title = message;
                }
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                String shareBody = getString(R.string.listening_to, title);
                myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(myIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Looks the views up on demand because they may not exist yet. Playing shows pause and makes
     * the container pause on tap; otherwise play shows and the container plays on tap.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazy lookup; callers use the returned value or the seekBar field afterwards, and both refer
     * to the same view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Only acts with a cache service; without one the bar keeps whatever it showed. A stored
     * position larger than the max first raises the max so setProgress is not clamped: max 60000
     * and a saved 75000 give max 75000 and progress 75000. A zero saved position resets the bar to
     * 0 and the text to "0:00".
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                String timeString = TimeFormatter.formatTime(position);
                setCurrentTimeText(timeString);
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Does nothing until the cache service is bound; onServiceConnected of the cache connection
     * calls it again then.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(uri);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label that
     * CacheStatus.getLabel gives for this context.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Lazy lookup shared with the downloader receiver, which sets the same field.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the seek bar up again on every call and does nothing until both the bar and the audio
     * service exist. When the service is prepared on the shown track, duration and position come
     * from the service and, while playing, progressUpdater is posted for one second later.
     * Otherwise the position saved in the cache is shown.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackSame = isPlaylistSame && audioService.currentTrackIndex == currentTrackIndex;

            if (audioService.isPrepared() && isTrackSame) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String timeString;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    timeString = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                int duration = audioService.getDuration();
                String durationString = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTimeText(durationString);
                // Starts the once-per-second polling; progressUpdater reposts itself only while
                // the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    String timeString;
                    if (position > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags count. The service seeks only when it holds the shown track, but the
            // time text and the cached progress are updated in either case, so a later play starts
            // from the dragged point through getSeekPosition.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    if (audioService != null) {
                        boolean isPlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isTrackSame = isPlaylistSame && audioService.currentTrackIndex == currentTrackIndex;
                        if (isTrackSame) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(timeString);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // The pause button shows only if the service is playing and it is playing the shown
            // track; playing another track still shows play.
            boolean isControlsPlaying = audioService.isPlaying();
            if (isControlsPlaying) {
                isControlsPlaying = isTrackSame;
            }
            updateControls(isControlsPlaying);
        }
    }

    /**
     * Polls the service for the position while it plays or is paused. The bar moves only when the
     * service holds the shown track; a position of 0 or less shows "0:00". The runnable reposts
     * itself after one second only while playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isPlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isTrackSame = isPlaylistSame && audioService.currentTrackIndex == currentTrackIndex;
                    if (isTrackSame) {
                        int progress = audioService.getPosition();
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String timeString = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(timeString);
                        } else {
                            seekBar.setProgress(0);
                            String timeString = "0:00";
                            setCurrentTimeText(timeString);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays the shown track in the mode held in playerType, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11628");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reacts to the audio service's broadcasts. STATE_CHANGED updates controls, blinking and
     * status only when the player type is 2, the playlist's current index is the shown one and the
     * broadcast item is that same item; in every other case the screen is shown as not playing.
     * POSITION_CHANGED moves the bar and stores the position for the shown URI. The state extra
     * must name a PlaybackState constant, or valueOf throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                if (type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    boolean updateStatus = false;
                    CacheItem.CacheStatus currentStatus = CacheItem.CacheStatus.NONE;
                    updateControls(AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        updateStatus = true;
                        // While playing, the status shows the cache state, so a downloaded file
                        // can read DOWNLOADED; only when the cache reports NONE, or is unbound,
                        // does it read PLAYING.
                        currentStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                    } else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatus = true;
                        currentStatus = CacheItem.CacheStatus.PAUSED;
                    } else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        updateStatus = true;
                        currentStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                    } else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Preparing) {
                        // Preparing shows "buffering" only for a downloadable item that has to
                        // come over the network: not downloaded, or with no cache service to say
                        // so.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                boolean download = audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri);
                                if (download) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (updateStatus) {
                        updateStatusText(currentStatus);
                    }
                    if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    resetSeekBar();
                    updateControls(false);
                    startBlinking();
                }
                return;
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isNowPlaying(uri)) {
                    // The position is stored in the cache as well, so the shown point survives
                    // when the screen is rebuilt.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTimeText(timeString);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for this action
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // A track change is shown only when the service plays this playlist and the new
                // index differs from the one on screen.
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
                return;
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. Apart from LOADED, which is matched on the two
     * cache file names opened when connecting, each branch acts only when the broadcast URI equals
     * the shown one, then refreshes the status text and download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast11628_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or a file that was already cached, hides the progress bar,
                // marks the status DOWNLOADED and records that state for the URI.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (audioService != null && isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }
                        // A position of -1 means there is no audio service, or it holds another
                        // track. In that case only the
                        // DOWNLOADED state is stored, and the saved progress is left as it was.
                        if (position != -1) {
                            audioCacheService.setProgressWithState(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The status string must name a CacheStatus constant, or valueOf throws; a
                    // missing status is ignored.
                    String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        updateStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The "deleted" text stays for 4.5 seconds (4 × 1000 + 1000 / 2 = 4500 ms)
                    // before the runnable replaces it with the live state: PLAYING or PAUSED from
                    // the audio service, otherwise the cache state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentUri()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, DateUtils.SECOND_IN_MILLIS * 4 + DateUtils.SECOND_IN_MILLIS / 2);
                    }
                    // The toast is shown right away, while the status text is refreshed only after
                    // the delay.
                    Toast.makeText(Podcast11628_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Shows download progress for the shown URI. When the total size is known, a "x of y" text is
     * shown and the bar is scaled through TimeFormatter.toProgressValue; the bar hides once
     * progress reaches the total. A total of 0 means unknown and shows only the downloaded size.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int cProgress = TimeFormatter.toProgressValue(progress);
                        int cTotal = TimeFormatter.toProgressValue(total);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(cTotal);
                            downloadProgressBar.setProgress(cProgress);
                            // Comparing the converted values: if progress and total map to the
                            // same value, the bar is hidden even if a few bytes remain.
                            downloadProgressBar.setVisibility(cProgress < cTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives the audio service. If the binder yields null, audioServiceBound stays false and
     * nothing else runs. Then it reconciles playlists: an empty player takes this playlist; the
     * same playlist makes this screen adopt the player's instance; a different playlist is
     * replaced only while the player is idle.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                } else {
                    // only take over the player when it is not busy with another playlist
                    AudioService.PlaybackState state = playerPlaylist.playbackState;
                    if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing
                            && state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the menu because the "go to current track" visibility depends on the
                // service that just arrived.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        // When the shown track is the service's paused item, blinking is stopped
                        // so the paused time text does not keep flashing.
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen takes over the player's playlist if it
                // has items, player type 2, and a class name that equals this class or a fragment
                // this class name contains; it then shows the player's current index.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast11628_Episode.this.getClass().getName();
                    if (thisClassName.equals(playerPlaylist.className) || thisClassName.contains(playerPlaylist.classNameFragment)) {
                        playlist = playerPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Receives the cache service and points it at the shared "audio_cache.dat" file, merging in
     * this podcast's own cache file. The cached position is shown only when the audio service is
     * not on the shown track; otherwise the service's live position from setupSeekBar wins.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11628_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isProgressSet = false;
                        if (audioService != null) {
                            boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isPlaylistSame && audioService.currentTrackIndex == currentTrackIndex) {
                                isProgressSet = true;
                            }
                        }
                        if (!isProgressSet) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, giving a flashing time
     * while the controller runs.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Needs currentTimeText already looked up; until setCurrentTimeText or applyColorScheme has
     * found it, blinking does not start. The text is made visible at the start so the first phase
     * begins from a shown state.
     */
    private void startBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Sets progress only; the max is kept, so a later position still fits the same range.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the playback state straight from the service, giving the same result a STATE_CHANGED
     * broadcast would, for use right after showTrack. When the service is on another track the
     * screen shows play and a blinking time; while unbound nothing changes.
     */
    private void updatePlaybackState() {
        if (audioService != null && isCurrentTrackPlaying()) {
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState playState = audioService.getPlaybackState();
            CacheItem.CacheStatus status = null;
            if (playState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            } else if (playState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (playState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            } else if (playState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        boolean download = audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri);
                        if (download) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
            if (status != null) {
                updateStatusText(status);
            }
            return;
        } else if (audioService != null) {
            updateControls(false);
            startBlinking();
        }
    }

    /**
     * Lets the cache state win over the playback label: a URI the cache reports as DOWNLOADED
     * stays DOWNLOADED while playing, and only NONE, or no cache service, falls back to the given
     * status.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * startService keeps the service running after this screen unbinds; bindService is called only
     * if not already bound, otherwise the seek bar is refreshed against the bound service.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * -1 means no toolbar color: backgrounds are left alone, but the text color is still applied,
     * and a text color of -1 makes applyColorScheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout musicHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (musicHeader != null) {
                musicHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorScheme(toolbarTextColor);
    }

    /**
     * With -1 the color is taken from the toolbar theme attribute; if that attribute resolves to
     * 0, the previous textColor is kept. The chosen color tints both icons and the time, status,
     * total, track and date texts.
     */
    private void applyColorScheme(int textColor) {
        if (textColor == -1) {
            int colorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Keeps the four toggled items for later visibility changes; the share item is either forced
     * into the toolbar or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Acts only when the service is on the shown track. The cache state is set to PAUSED before
     * the PAUSE intent is sent, so status reads that follow already see the paused state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackSame = isPlaylistSame && audioService.currentTrackIndex == currentTrackIndex;
            if (isTrackSame) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Builds the long-press menu with ids 11 to 19, handled in onContextItemSelected. Without a
     * cache service or playlist only the header is set. addMenuItemIfAbsent keeps an id from being
     * added twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        // For a downloadable item not yet downloaded, the menu offers download, cancel, stream,
        // pause and stop as the states allow; every other item gets play, pause and stop only.
        if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = false;
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                CacheItem.CacheStatus cacheStatus = audioCacheService.getState(uri);
                // Streaming is offered only when the cache state is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED or ERROR.
                if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                    canStream = true;
                }
            }
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no audio service, isCurrentTrackPlaying returns false, so the condition
            // short-circuits before isPlaying is called and play is always added.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered whenever the bar is past 0, whichever track the service holds.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * findItem by id decides presence, so an entry already added by the base class is not
     * repeated.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, Menu.NONE, titleId);
        }
    }

    /**
     * Handles ids 11 to 19 from onCreateContextMenu and returns true for each; other ids go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        // A fresh request code from RequestCodes.next keeps this pending intent
                        // distinct from earlier ones, as pending intents with equal intents and
                        // codes would otherwise be reused. The cache service fires it to start
                        // playback once the download ends.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast11628.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, intent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast11628");
                    }
                }
                break;
            case 12:
            {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
            case 13:
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            break;
            case 14:
            {
                // Stream always streams, ignoring the preferred mode; "play" (15) uses the
                // preferred mode.
                PlayMode playerType = PlayMode.STREAM;
                playTrack(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11628");
            }
            break;
            case 15:
            {
                PlayMode playerType = this.playerType;
                playTrack(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11628");
            }
            break;
            case 16:
            {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            break;
            case 17:
            {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            break;
            case 18:
            {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            break;
            case 19:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Loads the shared playlist if none is held and shows the restored index or, failing that, the
     * intent's TRACK_INDEX. Then it reads the play mode, binds both services, registers the three
     * receivers, and calls setupSeekBar, which does nothing until the audio service is bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast11628_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBindStarted) {

            audioServiceBindStarted = true;

            // The audio service is only bound here, not started; its extras reach it only through
            // onBind, since this intent is not passed to startService.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindStarted) {
            cacheServiceBindStarted = true;
            // The cache service is started and bound, so it keeps running after unbinding;
            // BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: point the service at the cache files again, as onServiceConnected
            // will not run a second time.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11628_cache.dat");
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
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
        setupSeekBar();
    }

    /**
     * Requires a valid shown index. When bound, it hands this playlist to the service with
     * autoplay on. Each play path reads the seek bar position in milliseconds, stores it in the
     * cache and sends it as SEEK_TO, so playback resumes where the bar stands.
     */
    private void playTrack(PlayMode playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) return;
        // Local and bundled files and live streams play directly. Remote items need the cache
        // service to decide between playing a downloaded copy, streaming, or downloading first.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            updateStatusText(item.isLiveStream() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindService(intent);
            return;
        }
        // Items that cannot be downloaded stop here; all remaining paths need the cache service.
        if (item.isLiveStream() || !item.isDownloadable()) return;
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A downloaded file plays from the cache. The status reads STREAMING only if the service's
        // current item is this URI and reports streaming.
        if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            updateStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindService(intent);
            return;
        }
        // In STREAM mode the status reads PLAYING only if the service is already on this URI and
        // reports a cached copy; otherwise it reads STREAMING.
        if (playerType == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            updateStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isCached()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAndBindService(intent);
            return;
        }
        // any other play mode downloads the episode first
        if (canDownload(item.uri)) {
            // The download needs a non-empty URI and external storage; the saved position is
            // stored first so playback, started by the true flag, begins there. A false return
            // from download shows an error toast.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.download(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the position in milliseconds from the bar, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = getSeekBar().getProgress();
        }
        return seekPosition;
    }

    /**
     * Saves the cache before the reference is cleared, then unbinds both services, unregisters the
     * receivers and resets the flags so the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioServiceBound || audioServiceBindStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindStarted = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindStarted) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindStarted = false;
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
        // These two views are looked up again on demand; the other cached views are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras. The shared playlist
     * is taken when loaded, and the new TRACK_INDEX is shown only if the extra is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast11628_PlaylistManager.getLoadedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * finish is called before the base handling, so the screen always closes on back.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
