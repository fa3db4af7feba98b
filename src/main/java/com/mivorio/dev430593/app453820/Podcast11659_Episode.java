/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar,
 * time and status labels, a download progress bar and download, cancel and delete menu entries. In
 * onStart it binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions, and it registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. loadTrack fills the views for trackIndex, then
 * refreshes cache status, saved progress, menus and controls. Service connections and broadcasts
 * feed back into the same helpers. Nearly every method decides what to show by checking playlist
 * and trackIndex against the service's playlist and its current track index.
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast11659_Episode extends MivorioActivity
{
	// Static Fields
	private static boolean downloadEnabled;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	
	// Fields
	private boolean cacheBound, cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private View buttons;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem gotoTrackItem;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * audioBinding marks a bindService call still waiting for its connection, and audioBound marks
	 * a live connection. onStart and startAudioIntent check them so they do not bind twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean audioBinding, audioBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Index into playlist of the episode shown, or -1 when none is loaded. It is saved under the
	 * "Track" key and restored in onCreate, and most helpers compare it with the service's current
	 * track index.
	 */
	private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Resolved once in onCreate and used only to name the app in the analytics category sent by
     * loadTrack.
     */
    int podcastId = -1;
	/**
	 * Flipped on every blink tick; stopBlinking leaves the label visible no matter what value this
	 * holds.
	 */
	private boolean blinkVisible;
	/**
	 * Replaced in onStart with the play mode from preferences; the play button and the context
	 * Play entry pass it to playTrack.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status restore that runs after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint used for the play and pause icons and the labels until applyToolbarColor receives a
	 * real color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	// Toggles the current time label while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Properties
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens this one may navigate back to, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Methods
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResourceId);
        }
    }

	/**
	 * A color of -1 means use the theme: the toolbar_theme attribute is resolved and its text
	 * color becomes the accent. If that attribute is missing (id 0), accentColor keeps its
	 * previous value, the default 0xDFFFFFFF on first use. Any other color becomes the accent
	 * directly. onCreate passes -1, and onToolbarSwatchReady passes the swatch's title color.
	 */
	private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                color = toolbarThemeColor;
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the accent.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }

        TextView statusLabel = (TextView) findViewById(R.id.status_text);
        if (statusLabel != null) {
            statusLabel.setTextColor(accentColor);
        }

        TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(accentColor);
        }

        TextView trackLabel = (TextView) findViewById(R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(accentColor);
        }

        TextView dateLabel = (TextView) findViewById(R.id.date_text);
        if (dateLabel != null) {
            dateLabel.setTextColor(accentColor);
        }
	}
	
    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11659_activity_title);
	}
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
	/**
	 * Looks the seek bar up only on first use and caches it. onStop clears the field, so after a
	 * restart the next call looks the view up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

    /**
     * Ids 11 through 19 for the context menu entries. The same constants are matched in
     * onContextItemSelected.
     */
    private static final int MENU_ITEM_BASE = 10;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = MENU_ITEM_BASE + 1;
    private static final int MENU_ITEM_DOWNLOAD = MENU_ITEM_BASE + 2;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = MENU_ITEM_BASE + 3;
    private static final int MENU_ITEM_STREAM = MENU_ITEM_BASE + 4;
    private static final int MENU_ITEM_PLAY = MENU_ITEM_BASE + 5;
    private static final int MENU_ITEM_PAUSE = MENU_ITEM_BASE + 6;
    private static final int MENU_ITEM_STOP = MENU_ITEM_BASE + 7;
    private static final int MENU_ITEM_REWIND = MENU_ITEM_BASE + 8;
    private static final int MENU_ITEM_DELETE = MENU_ITEM_BASE + 9;

    /**
     * Returns the cache's state for the file unless the cache is unbound or reports NONE, in which
     * case the given default is returned. For example, a downloaded file that is playing shows
     * DOWNLOADED, while a file unknown to the cache shows the PLAYING default.
     */
    private CacheStatus resolveCacheState(String file, CacheStatus defaultStatus) {
        CacheStatus status = (audioCacheService != null)
                ? audioCacheService.getState(file) : CacheStatus.NONE;
        return (status != CacheStatus.NONE) ? status : defaultStatus;
    }

    /**
     * True only when the service is bound, holds the same playlist as this screen and has this
     * screen's trackIndex as its current track. It does not check whether audio is actually
     * playing.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Counts both QUEUED and DOWNLOADING as queued; returns false whenever the cache service is
     * not bound.
     */
    private boolean isQueued(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getState(file);
        return (status == CacheStatus.QUEUED) ||
               (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Like isPlayingCurrent but ignores the track index, so it is true while any episode of this
     * playlist is loaded in the service.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * startService delivers the command. A bind is started only when no connection exists yet, and
     * onServiceConnected then refreshes the progress views. When already bound, the views are
     * refreshed at once. Setting audioBinding makes onStop unbind later.
     */
    private void startAudioIntent(Intent Intent) {
        startService(Intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(Intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * Index values for which getItem returns null are ignored, and trackIndex keeps its old value.
     * trackIndex is assigned before anything else because getCurrentFile, isPlayingCurrent and the
     * menu helpers all read it.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                // The date label stays empty, and is hidden below, when the item carries no date
                // text.
                if ((item.date != null) && (item.date.length() > 0)) {
                    final Date parsedDate = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (parsedDate != null) {
                        // The publication date is shown relative to now with minute resolution.
                        // If the date cannot be parsed, the
                        // raw pubDate text is shown instead.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleLabel = (TextView)findViewById(R.id.title_text);
                if (titleLabel != null) {
                    titleLabel.setText(title);
                }
                TextView trackLabel = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The position is shown 1-based; for trackIndex 2 in a playlist of 5 items the
                    // string receives 3 and 5.
                    String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackLabel != null) {
                        trackLabel.setText(trackInfo);
                        trackLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackLabel != null) {
                        trackLabel.setVisibility(View.GONE);
                    }
                }
                TextView dateLabel = (TextView)findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateLabel != null) {
                        dateLabel.setText(date);
                        dateLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateLabel != null) {
                        dateLabel.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the placeholder string rather than leaving
                    // the previous episode's text.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                // The artist starts empty here, which decides whether the artist heading, line and
                // text are shown or hidden.
                String artist = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Status is refreshed first. The download bar is then hidden unless this file is
                // downloading, so a bar left over from another episode disappears.
                refreshCacheState(item.uri);
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The seek bar counts milliseconds while the item's duration is in seconds; a
                // duration of 1800 gives a maximum of 1,800,000. A duration of 0 leaves the total
                // label and the maximum at their earlier values.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restores the saved position only after the maximum is set, so the restored
                // position falls inside the range.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateDownloadMenu();
                updateControlsForState();
                getActivityTitleForAnalytics();
                // The event category names the app found for podcastId, and the label is the
                // episode title.
                Analytics.trackEvent(
                        "Podcast (" + AppUtils.getAppName(this, podcastId) + ")",
                        "Show Track",
                        title
                );
            }
        }
    }

    /**
     * This checks only the cache state, not the item: it returns false when the cache is unbound
     * or when the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and true for any other
     * state, including NONE.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getState(file);
        return (status != CacheStatus.QUEUED) &&
               (status != CacheStatus.DOWNLOADING) &&
               (status != CacheStatus.DOWNLOADED) &&
               (status != CacheStatus.PLAYING);
    }

    /**
     * True only while the cache reports DOWNLOADING for this file; a file that is only QUEUED
     * returns false.
     */
    private boolean isDownloading(String file) {
        return (audioCacheService != null) &&
               (audioCacheService.getState(file) == CacheStatus.DOWNLOADING);
    }

    /**
     * Compares against the playlist's own current index rather than the service's, so it can
     * differ from isPlayingCurrent.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Null or empty input never counts as the current file, even when no item is loaded.
     */
    private boolean isCurrentFile(String check) {
        return ((check != null) && (check.length() > 0) && check.equals(getCurrentFile()));
    }

    /**
     * Reports NONE whenever the cache service is not bound.
     */
    private CacheStatus getCacheStatus(String url) {
        return (audioCacheService != null) ? audioCacheService.getState(url) : CacheStatus.NONE;
    }

    /**
     * Acts only when the service's current track is this screen's track. The cache entry is marked
     * PAUSED before the PAUSE command is sent, so the status agrees while the service handles the
     * command.
     */
    private void pausePlayback() {
        if ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(Intent);
        }
    }

    /**
     * There are three play paths. Local or embedded items, live streams and other items that
     * can't be downloaded play directly. Downloaded items play
     * from the cache. Anything else either streams, in STREAM mode, or is queued as a download
     * that starts playing when done.
     */
    private void playTrack(PlayMode mode) {
        // An index outside the playlist makes play a no-op.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this screen's playlist to the service and sets player type 2. The state
                // receiver accepts only broadcasts of player type 2, so this keeps this screen's
                // updates flowing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local, asset, live and non-downloadable items skip the cache entirely and play
                // straight from their source.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
                    Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    Intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    Intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar currently sits, and the same position is
                    // stored in the cache so it survives a restart.
                    int playerSeekPosition = getSeekPosition();
                    Intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", playerSeekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, playerSeekPosition);
                    }
                    // Remote items are labelled STREAMING and on-device items PLAYING.
                    setStatusState(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioIntent(Intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        // Cached copy: the status shows STREAMING only if the service is already
                        // streaming this exact file; otherwise it shows PLAYING.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                            int playerSeekPosition = getSeekPosition();
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", playerSeekPosition);
                            audioCacheService.setProgress(item.uri, playerSeekPosition);
                            setStatusState(((audioService != null) &&
                                            isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isStreaming()) ?
                                            CacheStatus.STREAMING :
                                            CacheStatus.PLAYING
                            );
                            startAudioIntent(Intent);
                        } else {
                            // Not cached and in STREAM mode: plays from the network. The status
                            // shows PLAYING only if the service reports the current file as
                            // cached.
                            if (mode == PlayMode.STREAM) {
                                Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                Intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                Intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                                int playerSeekPosition = getSeekPosition();
                                Intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", playerSeekPosition);
                                audioCacheService.setProgress(item.uri, playerSeekPosition);
                                setStatusState(((audioService != null)
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isCached()) ?
                                    CacheStatus.PLAYING : CacheStatus.STREAMING
                                );
                                startAudioIntent(Intent);
                            } else if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                if ((url != null) && (url.length() > 0)) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The seek position is stored before the download starts,
                                        // so playback that begins after the download resumes from
                                        // it.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean downloadStarted = audioCacheService
                                                .download(url, true);
                                        // A download that could not be started is reported to the
                                        // user; no status or menu change is made here.
                                        if (!downloadStarted) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
	 * Loads the ad.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Fills the content ad container once the delayed load is triggered.
        AdLoader.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11659_activity_title);

		// Inflates the episode controls into the stub. NO_ID lets the inflated layout keep its own
		// id, so the play, pause and button views are found by their own ids below.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (inflatedControls == null)
				musicControls.setVisibility(View.GONE);
		}
		
		// Get the controls and register for them
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttons == null)
			buttons = findViewById(R.id.buttons);
		if (buttons != null)
			registerForContextMenu(buttons);
		
        // Resolved only once per instance; loadTrack uses it for the analytics category.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11659");
        }
        // Restores the track index saved by onSaveInstanceState under the same "Track" key.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
		// With no restored index, the index is taken from the launching intent's TRACK_INDEX
		// extra.
		if ((playlist != null) && (trackIndex == -1)) {
            Intent Intent = getIntent();
            if (Intent != null) {
                int newTrackIndex = Intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11659_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }
		
		AdLoader.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // Lets the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's text color as the accent.
        applyToolbarColor(-1);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if ((currentItem == null) || !currentItem.isDownloadable() ||
                    audioCacheService.isDownloaded(getCurrentFile())) {
                // With the service unbound isPlayingCurrent is false, so only Play is offered
                // here.
                if (audioService == null) {
                    if (!(isPlayingCurrent() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrent() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Both download entries depend on the shared downloadEnabled flag and on the cache
                // state still allowing a download.
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel appears for both QUEUED and DOWNLOADING.
                if (isQueued(getCurrentFile())) {
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while the file is streaming, downloading, downloaded, playing
                // or paused, and offered for NONE, QUEUED and any other state.
                boolean showStream;
                if (audioCacheService != null) {
                    String url = getCurrentFile();
                    CacheStatus status = audioCacheService.getState(url);
                    showStream = ((status != CacheStatus.STREAMING) &&
                                  (status != CacheStatus.DOWNLOADING) &&
                                  (status != CacheStatus.DOWNLOADED) &&
                                  (status != CacheStatus.PLAYING) &&
                                  (status != CacheStatus.PAUSED));
                } else {
                    showStream = false;
                }
                if (showStream) {
                    addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar shows a position past zero; the cached seekBar
            // field is null after onStop, which also hides it.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cache holds a copy, regardless of which branch ran
            // above.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
		}
	}

    /**
     * Each handled entry returns true. trackPlay marks the entries that start playback, so a
     * single analytics event is sent after the switch.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        boolean trackPlay = false;
        switch (item.getItemId()) {
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code gives every pending intent its own identity. The
                        // intent is handed to the cache so playback of this track can start when
                        // the download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast11659.getPlayPendingIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);
                        // A bound cache is called directly. Otherwise a DOWNLOAD intent with the
                        // same uri and autoplay data starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true,
                                    pendingIntent);
                        } else {
                            Intent Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(Intent);
                        }
                        trackPlay = true;
                    }
				}
				result = true;
                break;
			// Plain download: autoplay is false on both the direct path and the intent path.
			case MENU_ITEM_DOWNLOAD:
			     if (audioCacheService != null) {
                     audioCacheService.download(getCurrentFile(), false);
                 } else {
				     Intent Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
				     Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				     Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				     startService(Intent);
                 }
                 result = true;
                 break;
			case MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                result = true;
                break;
            case MENU_ITEM_STREAM:
                playTrack(PlayMode.STREAM);
                trackPlay = true;
                result = true;
                break;
            // Play follows the preferred mode from onStart, while Stream forces STREAM mode.
            case MENU_ITEM_PLAY:
                playTrack(streamMode);
                trackPlay = true;
                result = true;
                break;
            // Pause repeats the check that pausePlayback itself makes.
            case MENU_ITEM_PAUSE:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                result = true;
                break;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // episode.
            case MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(Intent);
                }
                result = true;
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // the one the service is playing. The seek bar is reset only when that item is the one
            // shown here.
            case MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            // A bound cache deletes directly. Otherwise a DELETE intent starts the service with
            // the uri.
            case MENU_ITEM_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
					Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(Intent);
				}
				result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
		}
        if (trackPlay) {
            getActivityTitleForAnalytics();
            Analytics.trackEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast11659"
            );
        }
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // References to the download, cancel, delete and goto items are kept so later updates can
        // change their visibility without rebuilding the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share entry is pinned to the action bar with its own icon, or removed when sharing
        // is off.
        if (showShareItem) {
            MenuItem shareItemId = menu.findItem(R.id.share);
            if (shareItemId != null) {
                shareItemId.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItemId != null) {
                    shareItemId.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItemId.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent Intent) {
		if (Intent != null) {
			setIntent(Intent);
            Playlist currentPlaylist = Podcast11659_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
			int newTrackIndex = Intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
            }
		}
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Intent Intent;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent = new Intent(this, PodcastPreferences.class);
			startActivity(Intent);
	        return true;
		// Jumps to the playlist's current track when there is one. Otherwise the message tells
		// apart a missing playlist from a playlist with no current track.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					return true;
				}
			}
			Toast.makeText(this,
                    (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	        return true;
		// Same download path as the context menu's Download entry, without autoplay.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
				Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(Intent);
			}
	        return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
				startService(Intent);
			}
	        return true;
		case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
	        return true;
		// Same rewind steps as the context menu entry.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if ((getSeekBar() != null) && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	        return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
				Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				startService(Intent);
			}
			return true;
        // Without a playlist the activity title is shared. Otherwise the text is the title, a
        // bracketed list of artist, album and parsed date, then the uri. For a title "Ep 5" with
        // artist "Host", no album and a parsable date, the result is "Ep 5 (Host, <short date>)
        // <uri>". A date that cannot be parsed is dropped but the brackets stay, and an item with
        // no artist, album or date gives "Ep 5 <uri>".
        case R.id.share: {
            String title = getTitle().toString();
            String description = "";
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    String currentTitle = currentItem.title;
                    String currentArtist = currentItem.artist;
                    String currentAlbum = currentItem.album;
                    String currentDate = currentItem.date;
                    boolean hasArtist = (currentArtist != null) && (currentArtist.length() > 0);
                    boolean hasAlbum = (currentAlbum != null) && (currentAlbum.length() > 0);
                    boolean hasDate = (currentDate != null) && (currentDate.length() > 0);
                    if (hasArtist || hasAlbum || hasDate) {
                        description = currentTitle + " (";
                        if (hasArtist) {
                            description += currentArtist;
                            if (hasAlbum) {
                                description += ", " + currentAlbum;
                            }
                            if (hasDate) {
                                Date d = DateParser.parse(currentDate);
                                if (d != null) {
                                    description += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            description += currentAlbum;
                            if (hasDate) {
                                Date d = DateParser.parse(currentDate);
                                if (d != null) {
                                    description += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date d = DateParser.parse(currentDate);
                            if (d != null) {
                                description += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        currentTitle = description + ")";
                    }
                    description = currentTitle + " " + currentItem.uri;
                }
                title = description;
            }

            // Sends plain text through the system chooser, wrapped in the listening_to string.
            Intent = new Intent(android.content.Intent.ACTION_SEND);
            Intent.setType("text/plain");
            Intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, title));
            startActivity(Intent);
            return true;
        }
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 */
	@Override 
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive &&
						(currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String url = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) &&
                    currentItem.isDownloadable() &&
                    !audioCacheService.isDownloaded(url);
			if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueued(url));
			}
			if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() &&
                        audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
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
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override 
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called to retrieve per-instance state from an activity before being killed 
	 * so that the state can be restored in onCreate or onRestoreInstanceState.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Called when the activity becomes visible; loads the track, binds the
	 * services and registers the broadcast receivers.
	 */
	@Override 
	public void onStart() {
		// Loads the playlist from the manager if none is held, then shows the kept trackIndex or
		// the intent's TRACK_INDEX. After that it reads the play mode, binds both services,
		// registers receivers and refreshes progress. Receivers are registered only while their
		// field is null; onStop nulls them, so each start registers exactly once.
		super.onStart();

		if (playlist == null) {
            playlist = Podcast11659_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int newTrackIndex = -1;
            if (trackIndex != -1) {
				newTrackIndex = trackIndex;
            } else {
                Intent Intent = getIntent();
                if (Intent != null) {
                    newTrackIndex = Intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}

		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Skipped when a bind is still pending, so repeated starts do not stack bindings.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent Intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
			Intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(Intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheStarted) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while this screen holds the binding.
			cacheStarted = true;
			Intent Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
			startService(Intent);
			bindService(Intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			// Same two cache files that cacheConnection loads; the cache receiver refreshes the
			// menus when a LOADED broadcast names either of them.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11659_cache.dat");
		}
		
		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		if (audioReceiver == null) {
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

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
		    filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Shows the saved or live position even before the services connect.
		updateProgressUi();
	}

	/**
	 * Called when the activity is no longer used and is going into the background
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Saving happens before the service reference is dropped below, which would otherwise
		// leave nothing to save.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
		// Both flags count, so a bind still waiting for its connection is also released.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;	
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;	
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;	
		}
		// Cached views are dropped so they are looked up again after a restart; a null seekBar
		// also stops progressUpdater on its next tick.
		statusText = null;
		seekBar = null;
	}

    @Override
    protected void onToolbarSwatchReady(int titleColor, int toolbarTitleColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void refreshCacheState(String url) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getState(url);
            setStatusState(status);
        }
    }

    /**
     * STOPPED and READY show an empty status line, and every other state shows its label.
     */
    private void setStatusState(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String statusValue = (status == CacheStatus.STOPPED) || (status == CacheStatus.READY) ?
                    "" : status.getLabel(this);
            statusText.setText(statusValue);
        }
    }

    /**
     * Uri of the shown episode, or an empty string when no item is loaded; every receiver compares
     * the file in a broadcast against it.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Only a positive saved position is applied. A value of 0 or less resets the bar to 0, so a
     * new track never shows a position left from before.
     */
    private void restoreProgress(String url) {
        // Only positive saved positions are restored, and the maximum is first raised to fit them;
        // for example, a saved 90000 with a maximum of 60000 raises the maximum to 90000 before
        // setting progress.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shown only when the service holds this playlist and the playlist's current track is another
     * episode. The menu is invalidated only on an actual change, to avoid rebuilding it on every
     * call.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility =
                (audioService != null) &&
                (trackIndex != -1) &&
                isPlaylistActive() &&
                !isCurrentTrack();
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Resets position and label but keeps the bar's maximum.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the same per-state rules as the STATE_CHANGED broadcast, but reads the state from
     * the bound service; loadTrack calls it so a newly shown track gets matching controls. When
     * the service is on another track, only the play button shows and blinking stops. When the
     * service is unbound, nothing changes.
     */
    private void updateControlsForState() {
        if (audioService != null && isPlayingCurrent()) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState audioState = audioService.getPlaybackState();
            if (audioState == PlaybackState.Playing) {
                updateProgressUi();
                stopBlinking();
                // The cache state wins over PLAYING when it holds one, so a downloaded file shows
                // DOWNLOADED while playing.
                setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            } else if (audioState == PlaybackState.Paused) {
                startBlinking();
                setStatusState(CacheStatus.PAUSED);
            } else if (audioState == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            } else if (audioState == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for downloadable items with no cached copy, that is,
                    // while streaming; local and cached items keep their current status.
                    if ((item != null) &&
                        item.isDownloadable() &&
                        ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            stopBlinking();
        }
    }

	private void startBlinking()
	{
		if (blinkController != null) {
            blinkController.start();
        }
	}

	private void stopBlinking()
	{
		// Stopping also forces the label visible, so a blink cycle cannot leave it hidden. Nothing
		// happens until the time label has been looked up.
		if ((blinkController != null) && (timeCurrent != null)) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
	}

	private void setStatusText(String text) {
		if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
		if (statusText != null) {
            statusText.setText(text);
        }
	}

	/**
	 * Exactly one of the two buttons is visible. The surrounding container is given the listener
	 * matching the visible button, so a tap anywhere on it does the same action.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }
        if (buttons != null) {
            buttons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Each entry changes only when its visibility differs, and the menu is invalidated once if
	 * anything changed. Cancel here requires DOWNLOADING, and download needs a downloadable item
	 * without a cached copy whose cache state still allows downloading.
	 */
	private void updateDownloadMenu() {
        // Set state of download, cancel download and delete menu items
        boolean itemsChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String url = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = (currentItem != null) &&
                    currentItem.isDownloadable() &&
                    !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloadable(url);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloading(url);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = (currentItem != null) && currentItem.isDownloadable() &&
                        audioCacheService.isDownloaded(getCurrentFile());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    itemsChanged = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }

        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * Reschedules itself every 1000 ms through the seek bar while the service is playing. A paused
	 * service gets one update and no reschedule. A null seek bar, an unbound service or a stopped
	 * player ends the loop. The position is written only when the service's current track is the
	 * one shown.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
            if ((seekBar != null) &&
                (audioService != null) &&
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrack) {
                    // Update position
                    int playerSeekPosition = audioService.getPosition();
                    // A position of 0 or less shows as 0:00.
                    if (playerSeekPosition > 0) {
                        seekBar.setProgress(playerSeekPosition);
                        setCurrentTime(TimeFormatter.formatTime(playerSeekPosition));
                    } else {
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
	 * The seek bar is looked up again on every call. If the service has this track prepared, the
	 * live duration and position are used and the updater starts when playing; otherwise the saved
	 * cache position is shown. Either way the drag listener and button state are set afterwards.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
            boolean playlistActive = (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int playerSeekPosition = audioService.getPosition();
                if (playerSeekPosition > 0) {
                    seekBar.setProgress(playerSeekPosition);
                    setCurrentTime(TimeFormatter.formatTime(playerSeekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a prepared player the bar shows the last saved position of the shown
                // item, or 0 when none is saved or the cache is unbound.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
			// Only user drags are handled. The service seeks only when it is on this track;
			// otherwise just the label and the saved progress change, and playTrack later starts
			// from that position through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	                if (fromTouch && (audioService != null)) {
                        boolean playlistActive = (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
	                	boolean isCurrentTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
	                	if (isCurrentTrack)
	                		audioService.seekTo(progress);
	                	setCurrentTime(TimeFormatter.formatTime(progress));
	                	if (audioCacheService != null)
	                		audioCacheService.setProgress(getCurrentFile(), progress);
	                }
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
 
	// Inner and Anonymous Classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent Intent) {
			String Action = Intent.getAction();
			// Either of the two cache files finishing loading can change which download entries
			// apply.
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(Action)) {
				String filename = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if ((filename != null) &&
					(
						filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11659_cache.dat")
					)
				) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(Action)) {
                String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(Action) ||
					   "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					hideDownloadProgress();
	            	updateDownloadMenu();
					setStatusState(CacheStatus.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 marks that this track is not the one playing, so no position is
                        // stored.
                        int playerSeekPosition = isPlayingCurrent() ?
                                                 audioService.getPosition() :
                                                 -1;
                        if (playerSeekPosition != -1) {
                            audioCacheService.setProgressWithState(file, playerSeekPosition,
                                      CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(file, CacheStatus.DOWNLOADED);
                        }
                    }
                }
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
                        handler.postDelayed(new Runnable() {
						    public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getState(getCurrentFile()));
                                }
                                updateDownloadMenu();
						    }
					    }, 4500);
                    }
					Toast.makeText(Podcast11659_Episode.this,
								   context.getString(R.string.downloaded_file_deleted),
								   Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					setStatusState(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
		            // A non-empty message from the broadcast is shown; otherwise the generic ERROR
		            // label is used.
		            String failureMessage = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
		            if ((failureMessage != null) && (failureMessage.length() > 0)) {
		                setStatusText(context.getString(R.string.error_message, failureMessage));
		            } else {
		                setStatusState(CacheStatus.ERROR);
		            }
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
	            	// The STATUS extra must be the exact name of a CacheStatus constant, because
	            	// valueOf throws for any other text.
	            	String statusName = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
	            	if (statusName != null) {
	            		CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusState(status);
						updateDownloadMenu();
					}
				}
			}
		}
    	
    }

    /**
     * Download progress broadcasts are matched against the shown episode by the FROM_URI extra.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent Intent) {
			String Action = Intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
		            // With a known total the status reads "x of y" and the bar is updated. With a
		            // total of 0 only the bytes received so far are shown, and the bar keeps its
		            // earlier state.
		            long current = Intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
		            long total = Intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
		            if (total > 0) {
			            setStatusText(TimeFormatter.formatProgress(
                                context,
                                current,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize))
                            );
                        // Byte counts are longs, while ProgressBar takes ints, so both are
                        // converted by toProgressValue.
                        setDownloadProgress(TimeFormatter.toProgressValue(current),
                                            TimeFormatter.toProgressValue(total));
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, current,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					setStatusState(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(Action)) {
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
	            if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
		            String failureMessage = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
		            if ((failureMessage != null) && (failureMessage.length() > 0)) {
		                setStatusText(context.getString(R.string.error_message, failureMessage));
		            } else {
		                setStatusState(CacheStatus.ERROR);
		            }
					// A failed download also hides the bar so a partial progress value is not left
					// on screen.
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
    	
	}

	/**
	 * The bar stays visible only while current is below total; for example 500 of 1000 shows it,
	 * and 1000 of 1000 hides it.
	 */
	private void setDownloadProgress(int current, int total)
	{
		if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(current);
			downloadProgress.setVisibility((current < total) ? View.VISIBLE : View.GONE);
		}
	}
		    	
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
        public void onClick(View v) {
		    // Uses the play mode read from preferences in onStart and records the same analytics
		    // event as the context Play entry.
		    PlayMode playMode = streamMode;
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast11659"
            );
        }
	};
	
	private View.OnClickListener pauseClickListener = new View.OnClickListener()
	{
        public void onClick(View v) {
            // pausePlayback checks on its own that the service is on this track.
            pausePlayback();
        }
	};
	
	/**
	 * Looked up lazily in onCreate and updatePlayPauseButtons, since the controls come from the
	 * inflated stub.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playback broadcasts: state changes update buttons, blinking and status; position changes
	 * move the bar and save progress; track changes follow the service to another episode; errors
	 * set the ERROR status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent Intent) {
			String Action = Intent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(Action)) {
				String stateName = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = Intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem item = Intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// The broadcast applies only when it comes from player type 2, this playlist's
				// current index is the shown track, and the broadcast item matches that playlist
				// entry. For example, while the service plays a different episode the else branch
				// below resets the bar and shows the play button.
				if ((playerType == 2) &&
                    (playlist != null) &&
                    (item != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant.
					PlaybackState audioState = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(audioState == PlaybackState.Playing);
					if (audioState == PlaybackState.Playing) {
						updateProgressUi();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (audioState == PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheStatus.PAUSED);
					} else if (audioState == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (audioState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) &&
                                currentItem.isDownloadable() &&
                                ((audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.uri))) {
								setStatusText(getString(R.string.buffering));
                            }
						}
					}
					// Entering Playing can change which track is current, so the goto entry is
					// refreshed.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
            } else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(Action)) {
	            // Matched by the FILE extra; the new position moves the bar and is saved to the
	            // cache so it is restored later.
	            String file = Intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
	            if (isCurrentFile(file)) {
					int playerSeekPosition = Intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
		            if (getSeekBar() != null) {
						seekBar.setProgress(playerSeekPosition);
						setCurrentTime(TimeFormatter.formatTime(playerSeekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(file, playerSeekPosition);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(Action)) {
				// Follows the service to its new track only while it holds this playlist and the
				// index actually changed.
				int newTrackIndex = Intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				if ((newTrackIndex != trackIndex) && isPlaylistActive())
					loadTrack(newTrackIndex);
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(Action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null)
					setStatusState(CacheStatus.ERROR);
			}
		}
    	
    }
	
    private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A null reference leaves the connection unmarked, so audioBound stays false.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			
			audioBound = true;
			updateProgressUi();
			
			// Three cases. A service with an empty playlist takes this one. A service with the
			// same playlist lends its instance, so index and state are shared. A different
			// playlist is replaced only when it is not preparing, playing or paused, so playback
			// of another playlist is not cut off.
			if (playlist != null) {
                Playlist accessPlaylist = audioService.getPlaylist();
                if ((accessPlaylist == null) || (accessPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(accessPlaylist)) {
                    playlist = accessPlaylist;
                } else {
                    if ((accessPlaylist.playbackState != PlaybackState.Preparing) &&
                        (accessPlaylist.playbackState != PlaybackState.Playing) &&
                        (accessPlaylist.playbackState != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
				if (audioService != null) {
                    // Restarts the blink when the service is paused on the shown episode, since
                    // the pause happened while this screen was not bound.
                    if ((playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == PlaybackState.Paused)) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
                // With no playlist of its own, the screen adopts the service's playlist when it is
                // of player type 2 and was made for this activity class (exact name or fragment
                // match), then shows its current track.
                Playlist accessPlaylist = audioService.getPlaylist();
                if ((accessPlaylist != null) && (accessPlaylist.size() > 0) &&
                    (audioService.getPlayerType() == 2)) {
                    String activityClassName = Podcast11659_Episode.this.getClass().getName();
                    if (activityClassName.equals(accessPlaylist.className) ||
                        activityClassName.contains(accessPlaylist.classNameFragment)) {
                        playlist = accessPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes the helpers treat playback as absent until a new
			// connection arrives.
			audioBound = false;
			audioService = null;
		}
    };	
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference is null, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Loads this podcast's cache file and merges it into the shared one before any
				// state is read for the shown track.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11659_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheState(item.uri);
                        // Saved progress is restored only when the service is not on this track;
                        // otherwise updateProgressUi already shows the live position.
                        if ((audioService == null) ||
                            !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex))) {
                            restoreProgress(item.uri);
                        }
                    }
					updateDownloadMenu();
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes status and menu helpers fall back to their no-cache
			// results.
			cacheBound = false;
			audioCacheService = null;
		}
    };

}
