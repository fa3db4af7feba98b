/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * In onStart it binds to AudioService, which plays audio, and to AudioCacheService, which holds
 * download state and saved positions, and it unbinds from both in onStop. Three inner receivers
 * take local broadcasts from the audio service, the file downloader and the cache service, and
 * mostly ignore any event whose URI or track index is not the one shown. trackIndex selects the
 * shown item; loadTrack fills the views, then updateCacheMenuItems and syncPlaybackState align the
 * menus and controls. Play requests become AudioService intents or cache downloads, chosen by item
 * type, cache state and PlayMode.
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

public class Podcast13660_Episode extends MivorioActivity {
	
	/**
	 * Reacts to audio service broadcasts. Only STATE_CHANGED changes the play, pause and blink
	 * controls. POSITION_CHANGED moves the seek bar, TRACK_CHANGED follows the service to another
	 * track, and ERROR shows an error label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // The state is applied only when the sender is player type 2 (the value this
                // screen passes to the service), the playlist's current index is the shown track
                // and the broadcast item matches that playlist item. Any other state change,
                // including one from another player type or track, resets the seek bar and shows
                // the play button.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (item != null) &&
                        (playlist.getCurrentIndex() == Podcast13660_Episode.this.trackIndex) &&
                        (item.isSameAs(playlist.getCurrentItem()))) {
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name, so the service must send the exact constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                    updateControlButtons(state == AudioService.PlaybackState.Playing);

                    // resolveCacheStatus prefers the cache's own state, so a downloaded track
                    // shows its cache label while playing; only a track the cache has no state for
                    // (NONE) shows PLAYING.
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopStatusBlink();
                        String url = getCurrentTrackUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        String url = getCurrentTrackUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if ((ai != null) && ai.isRemote()) {
                                boolean checkCache = (cacheService == null) || !cacheService.isDownloaded(ai.uri);
                                if (checkCache) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once the service is playing, its current index may differ from the shown
                    // track, so the "go to current track" menu item is recomputed here.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                } else {
                    resetSeekBar();
                    updateControlButtons(false);
                    stopStatusBlink();
                }
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				// FILE carries the track URI, compared with the shown track's URI; positions for
				// other tracks are dropped.
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentTrackFile(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar() has just stored the view in the seekBar field, so the field
                        // is set here.
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (cacheService != null) {
                        // Storing each reported position in the cache lets restoreDownloadProgress
                        // show it when the track is opened again.
                        cacheService.setProgress(file, seekPos);
                    }
                }
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. loadTrack does nothing when the playlist has no item
				// at the index, so the shown track is unchanged in that case.
				int pos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				if ((pos != trackIndex) && isPlaylistActive()) {
					loadTrack(pos);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
		}
		
	}

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast13660");
        }
    }
	
	/**
	 * Shows file download progress and failures for the shown track only; each branch first
	 * requires a non-empty FROM_URI equal to getCurrentTrackUrl().
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total size, the text shows both byte counts and the progress
                    // bar is driven; with a total of 0 or less, only the downloaded byte count is
                    // shown and the bar is left as it is.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same TimeFormatter.toProgressValue
                        // conversion, so the bar's max and progress share one scale.
                        int seconds = TimeFormatter.toProgressValue(progress);
                        int totalSeconds = TimeFormatter.toProgressValue(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSeconds);
                            downloadProgress.setProgress(seconds);
                            // The bar hides itself once the converted progress reaches the
                            // converted total; while below it stays visible.
                            downloadProgress.setVisibility((seconds < totalSeconds) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are recomputed on every progress event so the cancel item shows
                    // while the download runs.
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown in the status line;
                    // without one, the generic ERROR label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
	
	/**
	 * Keeps status text, the progress bar, menu items and stored cache state in step with cache
	 * service events. LOADED matches by cache file name, namely the two files this screen selects
	 * in cacheConnection and onStart; every other action matches by the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only a reload of one of this screen's two cache files triggers a menu refresh;
				// loads of other files are ignored.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast13660_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if ((cacheService != null) && (playlist != null)) {
                        // -1 marks an audio service that is not playing or paused on this track.
                        // In that case only the DOWNLOADED state is stored and the saved playback
                        // position is left as it was.
                        int currentTime = (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) ? (audioService.getPosition()) : (-1);
                        if (currentTime != -1) {
                            cacheService.setProgressWithState(fromUri, currentTime, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                // The DELETED message stays for 4500 ms, then the runnable replaces it with the
                // live state. It reads the service fields when it runs, so if the services were
                // unbound by then it leaves the status text as it was and only refreshes the menu.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    // The live playback state wins over the cache state, because
                                    // deleting a downloaded file can happen while its track is
                                    // still playing or paused.
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null){
                                        showCacheStatus(cacheService.getState(getCurrentTrackUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentTrackUrl()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, alongside the timed status update.
                    Toast.makeText(Podcast13660_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentTrackUrl())) {
                    // A missing STATUS extra is ignored; a name that is not a CacheStatus constant
                    // makes valueOf throw.
                    String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    CacheItem.CacheStatus status = (statusStr != null) ? (CacheItem.CacheStatus.valueOf(statusStr)) : (null);
                    if (status != null) {
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
			}
		}
		
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Gates the download, cancel and delete options menu items in onPrepareOptionsMenu and the two
     * download items of the context menu. Nothing in this class assigns it.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Taken from the options menu in onCreateOptionsMenu. They stay null until the menu exists, so
     * each updater checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Tint for the player controls and header texts. applyControlColor replaces it with the
     * toolbar theme's text color or the swatch foreground color.
     */
    private int controlColor = 0xDFFFFFFF;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * -1 until onCreate looks up this podcast's index; the index is used only to get the app name
     * for the analytics event in loadTrack.
     */
    int podcastId = -1;
    private boolean shareEnabled = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * onCreateContextMenu can reach the same id from more than one branch, so an id already in the
     * menu is not added again.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers require a
     * non-empty URI before comparing, so "" never matches a broadcast.
     */
    private String getCurrentTrackUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return (item != null) ? (item.uri) : ("");
        } else {
            return "";
        }
    }

    /**
     * Gives NONE while the cache service is unbound, which resolveCacheStatus treats as "no cache
     * state".
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        return (cacheService != null) ? (cacheService.getState(url)) : (CacheItem.CacheStatus.NONE);
    }

    /**
     * Example: a cache state of DOWNLOADED is returned as is, while NONE (also the result when
     * unbound) returns the fallback, such as PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = getCacheStatus(url);
        return (cacheStatus == CacheItem.CacheStatus.NONE) ? (fallback) : (cacheStatus);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label. The view is
     * looked up again when onStop has cleared the field.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void applyControlColor(int colorHex) {
        // -1 means: derive the color from the toolbar theme
        if (colorHex == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve (0), controlColor keeps its earlier
            // value and the views are tinted with it.
            if (toolbarTheme != 0) {
                colorHex = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                controlColor = colorHex;
            }
        } else {
            controlColor = colorHex;
        }
        // Tints the same set of views whichever way controlColor was chosen; any view missing from
        // the layout is skipped.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(controlColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(controlColor);
        }
    }

    /**
     * startService keeps the audio service running after this screen unbinds. When not yet bound,
     * the seek bar is set up later in onServiceConnected; when already bound, it is refreshed here
     * right away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            // Set before bindService so onStart does not issue a second bind before the connection
            // callback arrives.
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Looks the bar up lazily, the same way the downloader receiver does, so either may run first.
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
     * Despite its name, this restores the saved playback position for the URL into the seek bar. A
     * stored value of 0 or less resets the bar to 0, so a new track never shows a position left
     * from before.
     */
    private void restoreDownloadProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if ((progress > 0) && (getSeekBar() != null)) {
                // SeekBar clamps progress to its max, so the max is raised first. Example: max 0
                // and a saved progress of 90000 make the max 90000, which lets the thumb show the
                // saved position.
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Keeps exactly one of play and pause visible and points the controls container's click at the
     * matching action, so a tap on the container toggles playback.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STREAM until onStart reads the default play mode from PodcastPreferences; the Play button
     * and context item 15 pass this to startPlayback.
     */
    private PlayMode playerMode = PlayMode.STREAM;
	private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private int swatchColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast13660_activity_title);
	}

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex.
	 */
	private static final String TRACK_PARAM = "Track";
	/**
	 * -1 means no track has been loaded; loadTrack sets it only for a position that has an item.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	/**
	 * audioBound is true between onServiceConnected and unbind. audioBindRequested marks a bind
	 * still pending so onStart does not bind twice. onStop clears both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
	/**
	 * Same pairing as audioBound and audioBindRequested, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private Playlist playlist;
	/**
	 * Created with the thread that builds the activity; it posts the delayed status refresh after
	 * a file is deleted.
	 */
	private final Handler handler = new Handler();
    /**
     * Each run flips the current time text between visible and invisible; blinkVisible keeps the
     * phase between runs. It does nothing until setCurrentTime has found the view.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service. If the reference yields null, the
			// connection is ignored and audioBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
            audioBound = true;

            // Runs before the playlist check so the seek bar reflects the service's current
            // position as soon as the service is reachable.
            setupSeekBar();

            // Three cases when this screen has a playlist: an empty service takes ours, a service
            // holding the same playlist lends us its instance, and a different playlist is
            // replaced only when the service is not preparing, playing or paused.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value AudioServiceReceiver requires before applying
                    // state changes to this screen.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Use the service's instance of the same playlist
                    playlist = svcPlaylist;
                } else if ((svcPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                        (svcPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                        (svcPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    // A service busy with another playlist keeps it, so opening this screen does
                    // not stop playback elsewhere.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The playlist used by the service may have changed, so the options menu is
                // rebuilt to refresh the go-to-track item.
                supportInvalidateOptionsMenu();

                // Reopening the screen on a paused track starts the time blink; the item check
                // makes sure the service is paused on this very item.
                if ((audioService != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }
            } else {
                // When the screen started without a playlist, it adopts the service's playlist
                // only if it holds player type 2 items and was made for this activity class. Then
                // it shows the service's current track.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) &&
                    (svcPlaylist.size() > 0) &&
                    (audioService.getPlayerType() == 2)) {
                    String classname = Podcast13660_Episode.this.getClass().getName();
                    if (classname.equals(svcPlaylist.className) || classname.contains(svcPlaylist.classNameFragment)) {
                        playlist = svcPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unlike audioConnection, a null service still sets cacheBound; every use of
			// cacheService below checks for null.
			ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
            if (cacheService != null) {
                // Selects "audio_cache.dat" as the current cache file and merges
                // "Podcast13660_cache.dat" into it, the same two names the LOADED handler accepts.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast13660_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        refreshCacheStatus(ai.uri);
                        // When the service is on this track, the live position from setupSeekBar
                        // applies; otherwise the saved position is shown.
                        boolean isPlaying = (audioService != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (!isPlaying) {
                            restoreDownloadProgress(ai.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the fields makes every cache-dependent method fall back to its unbound
			// result, such as NONE or false.
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Sets up the views and their listeners; binding, receivers and loading the playlist happen in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers and onStop unregisters the receivers through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set title
        setToolbarTitle(R.string.Podcast13660_activity_title);

        // Inflate the playback controls
        ViewStub nowPlayingStub = (ViewStub)findViewById(R.id.music_controls);
        if (nowPlayingStub != null) {
            // The stub becomes the episode controls layout; play, pause, buttons and the time
            // views are looked up from it below.
            nowPlayingStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the ids defined in their own layout. The lookups below
            // rely on those ids.
            nowPlayingStub.setInflatedId(View.NO_ID);
            View inflated = nowPlayingStub.inflate();
            if (inflated == null) {
                nowPlayingStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            // All three control views carry the context menu, so a long press on any of them
            // offers the stream, download and cache options.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
		if (controlsView != null) {
            registerForContextMenu(controlsView);
		}

        if (podcastId == -1) {
            // Resolved once per instance; the field keeps its value after that.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast13660");
        }

		if (savedInstanceState != null) {
			// onStart prefers a non-default trackIndex over the intent's TRACK_INDEX, so the
			// restored index decides which track is shown after recreation.
			trackIndex = savedInstanceState.getInt(TRACK_PARAM);
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int pos = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast13660_PlaylistManager.getSharedPlaylist();
        		loadTrack(pos);
			}
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys change the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyControlColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Without a bound cache service there is no fallback, so cancel does nothing.
            case R.id.cancel_download:
            {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
            }
            case R.id.delete:
            {
                // When bound, the service is called directly; otherwise an intent with FROM_URI is
                // sent to the service, which startService also starts. The download case below
                // follows the same pattern.
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentTrackUrl());
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentTrackUrl());
                    startService(startIntent);
                }
                return true;
            }
            case R.id.download:
            {
                if (cacheService != null) {
                    cacheService.download(getCurrentTrackUrl(), false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentTrackUrl());
                    // AUTOPLAY false: the menu download only caches the file and does not start
                    // playback when it finishes.
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            }
            case R.id.goto_current_track:
            {
				// The toast text depends on the reason: error_no_playlist without a playlist,
				// no_current_track when the playlist's current index is -1.
				int strId = R.string.error_no_playlist;
                if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        loadTrack(pos);
						return true;
                    } else {
                        strId = R.string.no_current_track;
                    }
                }
				Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.rewind:
            {
                // Runs only when the service holds this playlist. The service seeks to 0 and the
                // saved progress of the playlist's current item is cleared; the seek bar is reset
                // only if the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.share:
            {
                String msg = "";
                // The activity title is shared when there is no playlist. With an item, the text
                // is "title (artist, album, date) uri", keeping only the parts present.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String strDate = audioItem.date;
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (strDate != null) && (strDate.length() > 0);
						// Example: artist "A", no album, and a date that parses gives "T (A,
						// <date>)". A date alone gives "T (<date>)". A date that does not parse is
						// left out, so a date alone then gives "T ()".
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
                                    Date date = DateParser.parse(strDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
								}
							} else {
								if (hasAlbum) {
									title += album;
									if (hasDate) {
                                        Date date = DateParser.parse(strDate);
                                        if (date != null) {
                                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                        }
									}
								}
							}
							if (hasDate && !hasArtist && !hasAlbum) {
                                Date date = DateParser.parse(strDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
							}
							title += ")";
						}
						msg = title + " ";
						msg += audioItem.uri;
                    }
                    title = msg;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is placed into the listening_to string and offered to any app
                // that handles ACTION_SEND with plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
            case R.id.stop:
            {
                // Stop is sent as an intent to AudioService, and only when that service holds this
                // playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The shared playlist replaces the current one whenever it exists, even if the intent has
        // no TRACK_INDEX and the shown track is kept.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast13660_PlaylistManager.getSharedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate and used by onStart to show the same track again.
		savedInstanceState.putInt(TRACK_PARAM, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        // A swatch of -1 leaves the backgrounds unchanged. The foreground color goes to
        // applyControlColor in every case, and a value of -1 there means the theme color.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    private void setupSeekBar() {
        // Always looks the seek bar up again, since onStop clears the field. Nothing below runs
        // until the audio service is bound.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean playlistsRelated = (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackRelated = playlistsRelated &&
                    (audioService.currentTrackIndex == trackIndex);

            // A prepared service on the shown track supplies the max and live position, and
            // schedules progressRunnable if playing. Otherwise the position saved in the cache is
            // shown.
            if (audioService.isPrepared() &&
                    trackRelated) {
                seekBar.setMax(audioService.getDuration());

                String timeText;
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    int progress = currentTime;
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                // The service duration is read again for the total time text; 0 or less shows
                // "0:00".
                int duration = audioService.getDuration();
                timeText = (duration > 0) ? (TimeFormatter.formatTime(duration)) : ("0:00");
                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                String timeText;
                AudioItem ai = (playlist != null) ? (playlist.getItem(trackIndex)) : (null);
                if ((cacheService != null) && (ai != null)) {
                    int progress = cacheService.getProgress(ai.uri);
                    if (progress > 0) {
                        // As in restoreDownloadProgress, the max is raised so SeekBar does not
                        // clamp the saved position.
                        seekBar.setMax(Math.max(seekBar.getMax(), progress));
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the position is always saved, so the next startPlayback on this track begins
                    // there through getSeekProgress.
                    if (fromUser && (audioService != null)) {
                        boolean playlistsRelated = (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackRelated = playlistsRelated &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (trackRelated) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentTrackUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // The pause button shows only when the service plays this very track; otherwise play
            // is shown.
            boolean showPlaying = audioService.isPlaying() && trackRelated;
            updateControlButtons(showPlaying);
        }
    }

    /**
     * The null check on blinkController guards its own start and stop methods.
     */
    private void startStatusBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopStatusBlink() {
        // Stopping needs the time view to be known, so that the text can be forced back to visible
        // and never stays hidden mid-blink.
        if ((blinkController != null) && (currentTimeText != null)) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar about once a second while the service plays. Position updates apply
     * only to the shown track, and the loop ends once the service is no longer playing, such as
     * after a pause.
     */
    private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// onStop clears seekBar, so a tick that arrives after the screen stopped returns
			// without rescheduling.
			if (seekBar == null) {
				return;
			}
            if ((audioService != null) &&
                    (audioService.isPlaying() ||
                    audioService.isPaused())) {
                boolean playlistsRelated = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackRelated = playlistsRelated &&
                        (audioService.currentTrackIndex == trackIndex);
                if (trackRelated) {
                    int currentTime = audioService.getPosition();
                    if (currentTime > 0) {
                        int progress = currentTime;
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Update again in a second
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
		}

	};

	/**
	 * Compares with the playlist's own current index, not the service's; updateGotoTrackVisibility
	 * uses it.
	 */
	private boolean isCurrentPlaylistTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
    
    /**
     * True only when the bound service holds this playlist and its current index equals the shown
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Like isPlayingCurrentTrack but for any track of the playlist; stop, rewind and TRACK_CHANGED
     * use it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False while unbound. Otherwise downloading is allowed unless the track is queued,
     * downloading, downloaded or marked playing; NONE, PAUSED and STREAMING all allow it.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = cacheService.getState(url);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED) &&
                (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                (cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * The options menu and context menu use this to offer cancel while a download waits in the
     * queue or is running.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = cacheService.getState(url);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED) ||
                (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = cacheService.getState(url);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Empty or null file names never match, even when getCurrentTrackUrl() is "".
     */
    private boolean isCurrentTrackFile(String file) {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentTrackUrl()));
    }

    /**
     * The cache state is set to PAUSED before the PAUSE intent is sent, so the cache's record
     * matches the new state.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentTrackUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Gives 0 when the seek bar is missing, so playback starts at the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null) ? (seekBar.getProgress()) : (0);
    }

    /**
     * Nothing happens unless the playlist has an item at trackIndex. Resources, local files, live
     * streams and non-streamable items play directly. Streamable items that are not live streams
     * play from the cache when downloaded. Otherwise they stream in STREAM mode, or in any other
     * mode they start a download with autoplay.
     */
    private void startPlayback(PlayMode mode) {
        if ((playlist != null) &&
                playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent so that the intent's
            // TRACK_INDEX refers to it; player type 2 and autoplay are set on it too.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile() || item.isLiveStream() || !item.isRemote()) {
                    Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    // Playback resumes from the seek bar position, which is also saved in the
                    // cache as the track's progress.
                    int seekTo = getSeekProgress();
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }
                    // A remote live stream is labelled STREAMING; assets, local files and other
                    // non-remote items are labelled PLAYING.
                    showCacheStatus(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAudioService(startIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // A downloaded track is labelled STREAMING only if the service is
                            // already on it and still streaming; otherwise it is labelled PLAYING.
                            showCacheStatus((audioService != null) && isCurrentTrackFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    (CacheItem.CacheStatus.STREAMING) : (CacheItem.CacheStatus.PLAYING));
                            startAudioService(startIntent);
                        } else {
                            // In STREAM mode an undownloaded track streams at once. Any other mode
                            // starts a cache download with autoplay, after saving the start
                            // position.
                            if (mode == PlayMode.STREAM) {
                                Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                showCacheStatus((audioService != null) && isCurrentTrackFile(audioService.getCurrentItem().uri) && audioService.isCached() ?
                                        (CacheItem.CacheStatus.PLAYING) : (CacheItem.CacheStatus.STREAMING));
                                startAudioService(startIntent);
                            } else {
                                // When canDownload is false, for example for a track already
                                // queued or downloading, nothing is started and nothing is shown.
                                boolean canDownload = canDownload(item.uri);
                                if (canDownload) {
                                    String sourceStr = item.uri;
                                    if ((sourceStr != null) && (sourceStr.length() > 0)) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setProgress(item.uri, getSeekProgress());
                                            // download(..., true) asks for playback once the file
                                            // arrives; a false result shows a toast and leaves the
                                            // state unchanged.
                                            boolean result = cacheService.download(sourceStr, true);
                                            if (!result) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Unlike showCacheStatus, this leaves the status line untouched while the cache service is
     * unbound.
     */
    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getState(url));
        }
    }

    /**
     * Compares each item's wanted visibility with its current one and invalidates the menu only if
     * something changed. The invalidation runs onPrepareOptionsMenu, which recomputes the same
     * items with its own rules, including downloadsEnabled and showing cancel for queued tracks
     * too.
     */
    private void updateCacheMenuItems() {
        boolean menuChanged = false;
		
		if ((cacheService != null) && (playlist != null)) {
            String url = getCurrentTrackUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable means a remote item that is not yet in the cache; a local or downloaded
			// item never shows download or cancel.
			boolean downloadable = (item != null) && item.isRemote() && !cacheService.isDownloaded(url);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(url);
				if (isVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(url);
                if (isVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean newVisible = (item != null) && item.isRemote() && cacheService.isDownloaded(getCurrentTrackUrl());
				if (isVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		} else {
            // Without a cache service or playlist, every cache item is hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
	}

    /**
     * Positions with no item are ignored, so trackIndex changes only when a track can be shown.
     */
    private void loadTrack(int pos) {
        if ((playlist != null)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                trackIndex = pos;
                String title = item.title;
                String description = item.description;
                String dateTrackingStr = "";
                // Dates that parse are shown relative to now at minute resolution; a date that
                // does not parse is shown as the raw text.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateTrackingStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateTrackingStr = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // Positions are shown counting from one: index 0 of a 12-item playlist gives 1
                    // and 12 to the x_of_y string.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((dateTrackingStr != null) && (dateTrackingStr.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(dateTrackingStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty string is shown
                    // as is.
                    descriptionText.setText((description != null) ? (description) : (getString(R.string.no_description)));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                boolean showArtist = false;
                if (showArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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

                refreshCacheStatus(item.uri);
                // The progress bar is hidden unless this track is downloading, so a bar left from
                // another track does not stay up.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                int duration = item.duration;
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(duration));
                    if (getSeekBar() != null) {
                        // The seek bar max is the item duration times 1000; for example, a
                        // duration of 1800 gives a max of 1800000.
                        seekBar.setMax(duration * 1000);
                    }
                }

                // The saved position is set first; for a track the service is playing,
                // syncPlaybackState then replaces it with the live position through setupSeekBar.
                restoreDownloadProgress(item.uri);

                updateGotoTrackVisibility();
                updateCacheMenuItems();
                syncPlaybackState();

                // Analytics
                getActivityTitleForAnalytics();
                // The event category holds the app name for podcastId and the label is the track
                // title.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * This mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the service state
     * directly. It does not perform the receiver's player-type check; a service on another track
     * leaves the controls idle.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingCurrentTrack()) {
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopStatusBlink();
                String url = getCurrentTrackUrl();
                CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startStatusBlink();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                String url = getCurrentTrackUrl();
                CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if ((ai != null) && ai.isRemote()) {
                        boolean checkCache = (cacheService == null) || !cacheService.isDownloaded(ai.uri);
                        if (checkCache) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            // A bound service on another track leaves the play button showing and no blink. While
            // unbound, nothing changes here.
            updateControlButtons(false);
            stopStatusBlink();
        }
    }

    /**
     * The view is looked up lazily and cached in totalTimeText.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Caches currentTimeText, which stopStatusBlink and the blink runnable need before they do
     * anything.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    /**
     * Lazily looks up the view and caches it; onStop clears the field, so the view is found again
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The time text is reset even if the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shares the statusText field with showCacheStatus, so both lazy lookups see the same view.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Visible only when the service plays this playlist and its current index is not the shown
     * track. Example: showing index 3 while index 5 plays makes the item visible, and choosing it
     * loads track 5.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !isCurrentPlaylistTrack();
            if (isVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references so updateCacheMenuItems and updateGotoTrackVisibility can toggle these
        // items without a full rebuild.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share appears only when shareEnabled is set, as a toolbar action with a share icon;
        // otherwise the item is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item needs a bound service holding this playlist, a current index other than
        // -1, and one that differs from trackIndex.
        if (gotoTrackItem != null) {
            if ((playlist != null) &&
                    (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visible = samePlaylist &&
                        (currentTrack != -1) &&
                        (currentTrack != trackIndex);
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // All three cache items stay hidden unless downloadsEnabled is set, a cache service is
        // bound and a playlist is loaded.
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String url = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                // Here cancel also shows for a queued download, not only a running one.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isDownloaded(getCurrentTrackUrl()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        // Order matters: load the playlist and track, read the play mode, bind both services,
        // register the receivers, then set up the seek bar.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast13660_PlaylistManager.getSharedPlaylist();
        }
		if (playlist != null) {
			int startIndex = -1;
			// A saved or earlier trackIndex wins over the intent's TRACK_INDEX. Before the cache
			// service connects, the track shows without cache status, which cacheConnection fills
			// in later.
			if (trackIndex != -1) {
				startIndex = trackIndex;
				loadTrack(startIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					startIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (startIndex != -1) {
						loadTrack(startIndex);
					}
				}
			}
		}

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; startAudioService starts it when
		// playback is requested. Player type 2 rides along in the bind intent.
		if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // Already bound: the two cache files are selected and merged again on each start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast13660_cache.dat");
        }

        // Each receiver is registered once; onStop unregisters it and clears the field so the next
        // onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // On the first start the services are usually not yet bound, so this only finds the seek
        // bar; the connection callbacks fill it in.
        setupSeekBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Save the cache state
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbind from services
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Items appear only when a cache service is bound and a playlist is loaded. The ids 11 to
        // 19 are handled in onContextItemSelected.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isDownloaded(getCurrentTrackUrl());
            // Not downloadable means a local item or a file already cached: only play, pause and
            // stop are offered here.
            if (!downloadable) {
                if (audioService == null) {
                    // With no audio service, isPlayingCurrentTrack is false, so only Play is
                    // offered.
                    boolean paused = isPlayingCurrentTrack() && audioService.isPlaying();
                    if (!paused) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    boolean paused = isPlayingCurrentTrack() && audioService.isPlaying();
                    if (!paused) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // A downloadable track offers download options (when downloads are enabled),
                // cancel, stream, and pause or stop for the track being played.
                if (downloadsEnabled) {
                    if (canDownload(getCurrentTrackUrl())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentTrackUrl();
                boolean bStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus streamStatus = cacheService.getState(url);
                    // Stream is offered only when the track is not already streaming, downloading,
                    // downloaded, playing or paused.
                    bStream = (streamStatus != CacheItem.CacheStatus.STREAMING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (streamStatus != CacheItem.CacheStatus.PLAYING) &&
                            (streamStatus != CacheItem.CacheStatus.PAUSED);
                }
                if (bStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        
            // Rewind needs a seek bar position above 0; its handler still acts only when the
            // service holds this playlist.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentTrackUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Stream always uses STREAM mode, whatever the preferred play mode is.
			case 14: // Stream
			{
				startPlayback(PlayMode.STREAM);
				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast13660");
				return true;
			}
			case 15: // Play
			{
				// Play uses the preferred mode from onStart, so for an undownloaded track it may
				// start a download with autoplay instead of streaming.
				startPlayback(playerMode);
				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast13660");
				return true;
			}
			case 16: // Pause
			{
                // Checked here as well as in pausePlayback, so a stale menu entry does nothing
                // once the service has moved on.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
				return true;
			}
			case 17: // Stop
			{
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
				return true;
			}
			case 18: // Rewind
			{
                // Same steps as the options menu rewind: seek to 0, clear the saved progress of
                // the playlist's current item, and reset the bar only when on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
				return true;
			}
			case 19: // Delete
			{
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentTrackUrl());
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentTrackUrl());
                    startService(startIntent);
                }
				return true;
			}
			case 12: // Download
			{
                if (cacheService != null) {
                    cacheService.download(getCurrentTrackUrl(), false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentTrackUrl());
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
				return true;
			}
			case 13: // Cancel download
			{
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
			}
			case 11: // Download and play
			{
                // Builds a PendingIntent that plays this track when the download ends and hands it
                // to the cache service, directly when bound or as an intent extra otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each call takes a code from RequestCodes.next(); PendingIntents with
                        // different request codes are kept apart by the system rather than merged.
                        int intentId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast13660.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, intentId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentTrackUrl(), false, true, autoplayIntent);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentTrackUrl());
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startIntent);
                        }
                        // Analytics
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast13660");
                    }
                }
                return true;
            }
		}
		return super.onContextItemSelected(item);
	}

}
