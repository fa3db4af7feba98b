/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, stop,
 * stream, download, cancel, delete or share it. Playback runs through AudioService, and cached
 * files and saved positions run through AudioCacheService. Both services are bound in onStart and
 * unbound in onStop, and the three local receivers for player, downloader and cache broadcasts are
 * registered and removed at the same points. trackIndex picks the shown item, and showTrack fills
 * the views for it before refreshing the status, seek bar, buttons and menus. Player updates apply
 * only when the service holds this playlist and is on the shown track.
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

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

/**
 * A value of -1 in trackIndex and podcastId means "not yet known". Code that needs a track tests
 * for -1, or for a null item from the playlist, before acting.
 */
public class Podcast11658_Episode extends MivorioActivity {
	private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Set only after the bind callback delivers a non-null AudioService. Together with
     * serviceStarting, it decides in onStop whether unbindService must be called.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is requested, before the connection arrives, so onStart does not
     * bind a second time while the first bind is still pending. It is cleared only in onStop.
     */
    private boolean serviceStarting;
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection callback until onStop or a lost connection. When it is set on
     * a later onStart, the cache files are reloaded instead of binding again.
     */
    private boolean cacheBound;
    /**
     * Used to post the delayed status restore after a delete. The posted runnable reads the
     * service fields when it runs, not when it was posted.
     */
    private final Handler handler = new Handler();
    /**
     * Gates the download, cancel and delete items in onPrepareOptionsMenu and the two download
     * entries of the context menu. While it is false, those stay hidden.
     */
    private static boolean downloadEnabled;
	/**
	 * Resolved once in onCreate through AppUtils and used only to name the app in the Show Track
	 * analytics event.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen. It is set by showTrack once an item is found
	 * at that index, and restored from saved state in onCreate under the "Track" key.
	 */
	private int trackIndex = -1;
    /**
     * Set when onStart starts and binds the cache service, so a repeated onStart before the
     * connection arrives does not start it twice.
     */
    private boolean cacheStarted;
    /**
     * While false, onCreateOptionsMenu removes the share item instead of pinning it to the
     * toolbar.
     */
    private boolean showShare = false;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current time
     * text.
     */
    private boolean blinkVisible;
    /**
     * One listener instance of each kind is kept so updatePlayPauseButtons can swap which one the
     * buttons container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Written only when the swatch callback gives a value other than -1; it colours the controls
     * bar and the episode header.
     */
    private int toolbarColor;

    /**
     * Reacts to player broadcasts. State changes update the buttons, blink and status text;
     * position changes move the seek bar and store the position in the cache; track changes redraw
     * another track of this playlist; errors set the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // Player type 2 is the value this screen puts into its own start and play intents.
                // An update applies only when it comes from that player and both the playlist's
                // current index and current item match the shown track. Anything else returns the
                // controls to the idle look.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

                    // state must be the exact name of a PlaybackState constant, since valueOf
                    // accepts nothing else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    boolean isPlaying = (playbackState == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(isPlaying);

                    CacheStatus status;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        // A cache status other than NONE wins over PLAYING, so a stored file
                        // playing here can still read DOWNLOADED.
                        status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused makes the current time blink, and the status is set to PAUSED
                        // whatever the cache holds.
                        startBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the bar and time to zero, then resolves the status the
                        // same way as Playing does.
                        resetProgress();
                        stopBlink();

                        status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing shows the buffering text only when the item is downloadable
                        // and no cached copy of its URL exists.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // Returning here skips setStatusText, so the buffering message set just
                        // above stays on screen.
                        return;
                    } else {
                        // Any other playback state leaves the screen untouched.
                        return;
                    }
                    setStatusText(status);

                    // The goto-track item is rechecked only once playback has really started.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Updates for other players, playlists or tracks reset the shown track's
                    // controls to idle: zero progress, play button, no blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // The position is ignored unless the FILE extra equals the shown item's URL; an
                // empty or missing extra never matches.
                if (isCurrentItem(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
						// The bar and time text move only when the bar view exists; the position
						// is stored in the cache either way.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

                    if (audioCacheService != null) {
						// Storing the position lets restoreProgress show it again when this track
						// is revisited while the player is elsewhere.
						audioCacheService.setProgress(file, seekPosition);
					}
				}
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, which is why the comparison below names the outer
                // instance's field explicitly.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

				// Redraw only when the service has moved to a different track of this playlist.
				if (trackIndex != Podcast11658_Episode.this.trackIndex && isPlayingThisPlaylist()) {
					showTrack(trackIndex);
				}
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The error is shown only while bound to the player.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Replaced by applyToolbarTint. A call with -1 keeps this value when the theme attribute
     * cannot be resolved.
     */
    private int tintColor = 0xdfffffff;

    /**
     * A tintColor of -1 means "take it from the theme": the toolbar_theme attribute is resolved to
     * a themed context and that context's text colour is used. The resulting colour, or the
     * previous one when the attribute resolves to 0, goes to the play and pause icons and five
     * text views. Views missing from the layout are skipped.
     */
    private void applyToolbarTint(int tintColor) {
        if (tintColor == -1) {
            final int iconTintAttributeResourceId = ThemeUtils.resolveAttribute(Podcast11658_Episode.this, R.attr.toolbar_theme);
            if (iconTintAttributeResourceId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast11658_Episode.this, iconTintAttributeResourceId));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its colour with the tint.
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }
        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }
        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }
        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textTintColor) {
        // -1 stands for no swatch colour, so the backgrounds keep their current colour while the
        // text tint is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // textTintColor may itself be -1, which makes applyToolbarTint fall back to the theme
        // colour.
        applyToolbarTint(textTintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays the shown track in the play mode read from preferences in onStart, then logs a Play
     * event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);

            // Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11658");
        }
    }

    /**
     * Pauses only if the player is on this playlist and track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Holds either the playlist manager's loaded playlist or, when it is the same playlist, the
     * instance the player holds, so both sides then see the same current index.
     */
    private Playlist playlist;
	/**
	 * Overwritten from the preferences on each onStart, so STREAM applies only before the first
	 * start.
	 */
	private PlayMode playMode = PlayMode.STREAM;
    /**
     * seekBar and statusText are cleared in onStop and looked up again on next use; the other text
     * views keep their first lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * These four stay null until onCreateOptionsMenu runs, and every method that changes their
     * visibility skips them while null.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

        // Broadcasts between this screen and the services travel in-process through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11658_activity_title);

		// The controls bar is inflated from a stub, so the play, pause and buttons views exist
		// only after inflate returns.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep its own ids, so the play, pause and
			// buttons lookups below find their views.
			stub.setInflatedId(View.NO_ID);
			View contentView = stub.inflate();
			if (contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Each view is looked up once here. updatePlayPauseButtons repeats the same lazy lookup in
        // case this ran before the views existed.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the menu built in
			// onCreateContextMenu.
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


        // Stays -1 only until the first creation resolves it.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11658");
        }

		// Restore the state
		if (state != null) {
			// getInt returns 0 when the key is absent, so a bundle without "Track" leaves
			// trackIndex at 0, the first item, rather than -1.
			trackIndex = state.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
		}

		if (playlist != null && trackIndex == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);

				Playlist loadedPlaylist = Podcast11658_PlaylistManager.getLoadedPlaylist();
				playlist = loadedPlaylist;

				showTrack(trackIndex);
            }
		}

		// Fills the contentAdLayout slot; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Called with -1, so the first tint comes from the theme until the swatch callback
        // supplies one.
        applyToolbarTint(-1);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleResourceId = R.string.Podcast11658_activity_title;
        return getString(titleResourceId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the names from the activity_000_classes array resource on each call.
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		return names;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static checker with the "material" key.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

	@Override
	protected boolean isDetailActivity() {
    	return true;
    }

    /**
     * Adds the item only if no item with that id exists yet, so branches that offer the same id
     * cannot produce duplicates.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        // Item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A file counts as cached by its URL, so this whole branch stops applying once the
            // download finishes.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                // Download entries need the downloadEnabled switch and a status that is not
                // queued, downloading, downloaded or playing.
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileUrl = getCurrentFileUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getState(fileUrl);
                    // Streaming is offered only from an idle status. For example, a file in
                    // DOWNLOADING gets no stream entry.
                    canStream = status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is true only with a bound player, so audioService is
                // non-null when the second test runs.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this very track is already playing. Pause is offered only
                // while it plays, and stop while it plays or is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file of the shown item, whichever playback branch
            // ran above.
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 are the ones added in onCreateContextMenu; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
			case 11: {
                // Download and play.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones.
                        // It is handed to the cache service along with the download request.
                        int reservedResultCode = RequestCodes.next();
                        PendingIntent reservedIntent = Podcast11658.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, reservedResultCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(),
                                    false, true, reservedIntent);
                        } else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent carrying the URL, the autoplay flag and the play
                            // PendingIntent.
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", reservedIntent);
                            startService(intent);
                        }
                        // break leads to the analytics event after the switch. When the playlist
                        // or item is missing, the case returns true without logging.
                        break;
                    }
                }
                return true;
			}

			case 12: {
                // Download.
                if (audioCacheService != null) {
                    // Unlike case 11, no play PendingIntent is passed, and the unbound intent sets
                    // AUTOPLAY to false.
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                startService(intent);
				return true;
			}

			case 13:
                // Cancel download.
                if (audioCacheService != null) {
                    // With no bound cache service there is nothing to cancel, and the selection is
                    // simply consumed.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
				return true;

			// 14 forces streaming and 15 uses the preference mode. Both break, so the Play event
			// is logged below.
			case 14:
                // Stream.
				playWithMode(PlayMode.STREAM);
				break;

			case 15:
                // Play with the default mode.
				playWithMode(playMode);
				break;

			case 16:
				// Pause playback, if this track is currently playing.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case 17: {
				// Stop playback of this playlist.
				if (isPlayingThisPlaylist()) {
					// STOP is sent whenever the player holds this playlist, even if it is on
					// another track of it.
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case 18:
				// Rewind the track to the beginning if this playlist is playing.
				if (isPlayingThisPlaylist()) {
					// The player is rewound whatever track it is on. The cleared progress belongs
					// to the playlist's current item, and the bar resets only when that item is
					// the shown track.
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

			case 19: {
                // Delete.
                if (audioCacheService != null) {
                    // A bound service deletes directly; otherwise a DELETE intent carries the URL
                    // to the service.
                    audioCacheService.deleteFile(getCurrentFileUrl());
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

        // Analytics
        getActivityTitleForAnalytics();
        // Reached only by cases 11, 14 and 15; every other case returns earlier.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast11658");
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // See if we still have a playlist from the service.
        if (playlist == null) {
            // The manager may still hold a playlist from an earlier screen or a running player.
            playlist = Podcast11658_PlaylistManager.getLoadedPlaylist();
        }

        // A remembered trackIndex takes priority over the launch intent's TRACK_INDEX extra.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Reading the preference on each start means a change made on the preferences screen
        // applies when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStarting) {
            // Marked before bindService so a second onStart, or startAudioService, during the
            // pending bind does not bind again.
            serviceStarting = true;

        // Player type 2 tags this screen's player; the receivers and the connection callback
        // compare against the same value.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
	    	bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

		// Start the audio cache service.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            // startService keeps the cache service running independently of this binding, while
            // bindService gives direct access. BIND_IMPORTANT asks the system to treat the service
            // as important to this client.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                // When already bound, the shared cache file is reloaded and this podcast's file is
                // merged into it, in the same order the connection callback uses.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11658_cache.dat");
            }
        }

        // Each receiver is created and registered once per start, then unregistered and nulled in
        // onStop, so a later onStart registers it again.
        if (audioServiceReceiver == null) {

            // Specify the action we are interested in
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Register the broadcast receiver
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
        	intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
            	localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        
        if (audioCacheReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
            	localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Does nothing until the player is bound, since it needs audioService; the player
        // connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Reacts to cache broadcasts for the shown item's URL by updating the status text, the
     * download progress bar and the menu items. LOADED instead refreshes the menus when one of the
     * two cache files this screen loads has been read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null) {
					// These are the two file names passed to setCurrentFile and loadAndMerge.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11658_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// The empty test matters because getCurrentFileUrl returns "" when no track is
				// shown, and an empty extra would otherwise match it.
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// A finished or already cached download no longer needs the progress bar.
						hideDownloadProgress();
						updateMenuItems();
                        // The status is shown first and then stored, with the player position when
                        // the player is on this track.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Update the current state.
                        saveCacheState(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                    }
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
                        // The deletion message stays for 4500 ms before the real status replaces
                        // it.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {

                            // Delay so the user can see the message.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Fields are read when this runs, so if the screen stopped in
                                    // the meantime, both services are null and only the menus
                                    // refresh. Otherwise the player state wins over the cache
                                    // state: PLAYING first, then PAUSED, then whatever the cache
                                    // reports.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, alongside the temporary status message.
                        String message = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast11658_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUrl())) {
                        // A non-empty ERROR_MESSAGE is shown inside the error_message format;
                        // without one, the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);

                            setStatusMessage(message);
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in FILE, not FROM_URI, and its STATUS extra must be
                // an exact CacheStatus constant name.
                String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUrl())) {
                        String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (statusText != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
		}
    }

    /**
     * Handles progress, cancel and error events from the file downloader, for the shown item's URL
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	// Each progress event updates the status text, the progress bar and the menu items.
        	if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
        		
		        if (fromUri != null && fromUri.length() > 0) {
		        	if (fromUri.equals(getCurrentFileUrl())) {
				        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
				        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);

                        // A total of 0 means the size is unknown. Only the downloaded byte count
                        // is shown, and the progress bar is left as it was.
                        if (totalBytes > 0) {
                            String formattedText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(formattedText);

                            // ProgressBar takes ints, so both byte counts go through toProgressValue.
                            // The bar hides once currentK reaches totalK.
                            int currentK = TimeFormatter.toProgressValue(progressBytes);
                            int totalK = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalK);
                                downloadProgress.setProgress(currentK);
                                // For example, when both converted values are equal, the bar goes
                                // to GONE.
                                downloadProgress.setVisibility(currentK < totalK ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String formattedText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(formattedText);
                        }

                        // Refreshing on each progress event lets the cancel item appear once the
                        // cache status turns DOWNLOADING.
                        updateMenuItems();
                    }
		        }
        	} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
		        if (fromUri != null && fromUri.length() > 0) {
		        	if (fromUri.equals(getCurrentFileUrl())) {
                        // The cancelled status and a hidden bar replace the last progress text.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
		        }
        	} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);

                            setStatusMessage(message);
                        } else {
                            // Same message rule as the cache receiver's ERROR branch, with the
                            // progress bar hidden as well.
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
	        }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved while audioCacheService is still set, since it is cleared just below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        
    	// Either flag forces an unbind, so a bind that was requested but never connected is
    	// released too. Clearing both lets the next onStart bind again.
    	if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
	        serviceBound = false;
            serviceStarting = false;
	        audioService = null;
        }

        // Clearing cacheStarted lets the next onStart start and bind the cache service again.
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregistering here pairs with registration in onStart, so no broadcast reaches this
        // screen while it is stopped.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        
        if (audioCacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }

        // Clearing seekBar also ends a pending progress tick: the tick does nothing once seekBar
        // is null and then does not reschedule itself.
        statusText = null;
        seekBar = null;    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

		// Read back in onCreate when the screen is recreated.
		state.putInt("Track", trackIndex);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so later getIntent calls, such as in onStart,
        // see its TRACK_INDEX.
        if (intent != null) {
        	setIntent(intent);
			
			// The playlist is swapped only when the manager has one; otherwise the current one is
			// kept.
			Playlist loadedPlaylist = Podcast11658_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			
            // -1 means no track was requested, and the current one stays on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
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
    public void onBackPressed() {
		// finish is called before the default back handling.
		this.finish();
		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so updateMenuItems and updateGotoTrackItem can change visibility
        // without waiting for a menu rebuild.
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem action_item = menu.findItem(R.id.share);
            if (action_item != null) {
                action_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (action_item != null) {
                    action_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action_item.setIcon(R.drawable.ic_share_black_24dp);

            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Goto is visible when the player holds this playlist, the playlist has a current index,
        // and that index differs from the shown track. For example, current 4 with shown 2 makes
        // it visible.
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                boolean trackCanBePlayed = currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex;

                gotoTrackMenuItem.setVisible(isThisPlaylist && trackCanBePlayed);

            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // downloadEnabled is applied here. updateMenuItems does not check it, but every change it
        // makes triggers this method through supportInvalidateOptionsMenu.
        if (downloadEnabled) {
            if (audioCacheService != null && playlist != null) {
                String fileUrl = getCurrentFileUrl();

                AudioItem item = playlist.getItem(trackIndex);
                boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUrl);

                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(canDownload && canDownload(fileUrl));
                }

                if (cancelDownloadMenuItem != null) {
                    // Here cancel shows for QUEUED as well as DOWNLOADING, while updateMenuItems
                    // tests DOWNLOADING alone.
                    cancelDownloadMenuItem.setVisible(canDownload && isQueuedOrDownloading(fileUrl));
                }

                if (deleteMenuItem != null) {
                    // Delete needs a downloadable item whose URL is cached.
                    deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl()));
                }
            } else {
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(false);
                }
                if (cancelDownloadMenuItem != null) {
                    cancelDownloadMenuItem.setVisible(false);
                }
                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(false);
                }
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
            // Same handling as context item 12.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            // Cancel needs a bound cache service.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            // Same handling as context item 18.
            case R.id.rewind:
				// Rewind the track to the beginning if this playlist is playing.
				if (isPlayingThisPlaylist()) {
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
				break;

			// Same handling as context item 17.
			case R.id.stop:
				// Stop playback of this playlist.
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			// Same handling as context item 19.
			case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;

			case R.id.goto_current_track:
                if (playlist != null) {
					// Jumps to the playlist's own current index, which the player shares once its
					// playlist instance has been adopted.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(Podcast11658_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG)
                                .show();
					}
				} else {
					Toast.makeText(Podcast11658_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

            // Builds "title (author, source, date) uri", leaving out each missing part. For
            // example, author A, no source and a parseable date give "T (A, <date>) <uri>". A date
            // that fails to parse is dropped; if it was the only part, "T () <uri>" results.
            case R.id.share: {
                String title = "";
                // Without a playlist, the share text uses the screen title. With a playlist but no
                // item at trackIndex, it uses the empty title.
                String header = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.title;

                        String author = currentItem.artist;
                        String source = currentItem.album;
                        String date = currentItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSource = source != null && source.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasAuthor || hasSource || hasDate) {
                            title += " (";

                            if (hasAuthor) {
                                title += author;

                                if (hasSource) {
                                    title += ", " + source;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast11658_Episode.this,
                                                d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSource) {
                                title += source;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast11658_Episode.this,
                                                d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(Podcast11658_Episode.this,
                                            d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;
                    }
                    header = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The header is passed as the argument of the listening_to format string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, header));
                startActivity(intent);
                break;
            }

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the ad into the same slot that onCreate filled.
		AdLoader.loadAd(this,  (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * An index with no item is ignored and leaves trackIndex and the views unchanged. trackIndex
     * is set first because helpers used later, such as getCurrentFileUrl, updateMenuItems and
     * refreshPlaybackState, read it.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String episodeTitle = item.title;
				String description = item.description;
				String dateString = "";

				// A parseable date becomes a relative span at minute resolution with abbreviated
				// units; an unparseable one is shown as stored.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);

					Date now = new Date();
					if (date != null) {
						// Minute resolution reports nothing finer than minutes, so a time
						// under a minute old counts as zero minutes.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(episodeTitle);
                }

                String statusString = "";
                textView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position is one-based: trackIndex 2 in a playlist of 10 gives the
					// arguments 3 and 10.
					statusString = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());

					if (textView != null) {
                        textView.setText(statusString);
						textView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                textView = (TextView)findViewById(R.id.date_text);
				// The date line is hidden when there is no date text.
				if (dateString != null && dateString.length() > 0) {
					if (textView != null) {
                        textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string instead.
					if (description != null) {
                        textView.setText(description);
                    }
					else {
                        textView.setText(getString(R.string.no_description));
                    }
				}

				String artistText = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

                // The status comes from the cache alone here; refreshPlaybackState below overrides
                // it when the player is on this track.
                updateStatusFor(item.uri);

                // Hides a bar that may still show another track's download, unless this one is
                // downloading.
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set initial total time.
                if (item.duration > 0) {
                    // item.duration is multiplied by 1000 for the bar's max, so 90 gives 90000. A
                    // duration of 0 keeps the previous max.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Shows the saved position first; if the player is on this track,
                // refreshPlaybackState then replaces it with the live one.
                restoreProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                refreshPlaybackState();

                // Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track",
                		episodeTitle);
            }
        }
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
		}
    	
    }

    /**
     * Stores the status for fileUrl, with the playback position when the audio service is on this
     * track. A position of -1 stores the status alone.
     */
    private void saveCacheState(String fileUrl, CacheStatus status) {
        // Nothing is stored without a URL, a bound cache service and a playlist.
        if (fileUrl != null && audioCacheService != null && playlist != null) {
            int position;
            // The position is taken only when the player is on this playlist and track.
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressWithState(fileUrl, position, status);
                return;
            }
            audioCacheService.setState(fileUrl, status);
        }
    }

    /**
     * Returns the cache's status for the URL, or defaultStatus when the cache has none or is
     * unbound. For example, cache DOWNLOADED with default PLAYING gives DOWNLOADED, and cache NONE
     * gives PLAYING.
     */
    private CacheStatus resolveCacheStatus(String fileUrl, CacheStatus defaultStatus) {
        CacheStatus itemStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            itemStatus = audioCacheService.getState(fileUrl);
        }
        if (itemStatus == CacheStatus.NONE) {
            itemStatus = defaultStatus;
        }

        return itemStatus;
    }

    /**
     * Only a positive saved position is applied. 0 resets the bar to 0.
     */
    private void restoreProgress(String fileUrl) {
        // Without a bound cache service, the bar is left as it is.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fileUrl);

            if (seekPosition > 0 && getSeekBar() != null) {
                // Raising the max keeps the saved position inside the range. For example, a max of
                // 0 and a saved 5000 set the max to 5000.
                seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Visible only with a bound player on this playlist, a shown track, and a playlist current
     * index other than the shown one. The menu is rebuilt only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackMenuItem != null) {
            boolean isVisible = gotoTrackMenuItem.isVisible();
            boolean shouldBeVisible = true;

            if (audioService == null || trackIndex == -1 || !isPlayingThisPlaylist() || isCurrentTrack()) {
                shouldBeVisible = false;
            }
            if (isVisible != shouldBeVisible) {
                gotoTrackMenuItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache status, and rebuilds the
     * menu once, only if at least one item changed. Without a cache service or playlist, all three
     * are hidden.
     */
    private void updateMenuItems() {
    	boolean invalidateOptionsMenu = false;
    	
        if (audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();

	        AudioItem item = playlist.getItem(trackIndex);
            // This local means a downloadable item that is not yet cached; the method canDownload
            // adds the status test below.
            boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUrl));
	        if (downloadMenuItem != null) {
	        	boolean isVisible = downloadMenuItem.isVisible();
	        	boolean shouldBeVisible = true;
	        	
                if (!canDownload || !canDownload(fileUrl)) {
	        		shouldBeVisible = false;
                }

                if (isVisible != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean shouldBeVisible = true;
	        	
				// Cancel appears only while the status is DOWNLOADING.
				if (!canDownload || !isDownloading(fileUrl)) {
	        		shouldBeVisible = false;
	        	}
				if (isVisible != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean isVisible = deleteMenuItem.isVisible();
				boolean isDeleteable = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl());
		    	
				if (isVisible != isDeleteable) {
                    deleteMenuItem.setVisible(isDeleteable);
                    invalidateOptionsMenu = true;
				}
			}
		} else {
	        // Visibility is touched only when it would change, so no needless rebuild happens.
	        if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }
        
        if (invalidateOptionsMenu) {
        	supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the state directly from the bound player and applies the same rules as the
     * STATE_CHANGED broadcast, so a freshly shown track looks right without waiting for a
     * broadcast. With a player on another track, the idle look is applied; with no player, nothing
     * changes.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingCurrentTrack()) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            CacheStatus status;
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                // The cache status wins over PLAYING, as in the receiver.
                status = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheStatus.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                status = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
            } else {
                if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()
                                && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Preparing and any other state return before setStatusText, keeping the buffering
                // text or the existing status.
                return;
            }
            setStatusText(status);
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            stopBlink();
        }
    }

    /**
     * False when the cache service is unbound. Otherwise true unless the status is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING; for example, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String fileUrl) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheStatus state = audioCacheService.getState(fileUrl);
            result = state != CacheItem.CacheStatus.QUEUED &&
                    state != CacheStatus.DOWNLOADING &&
                    state != CacheStatus.DOWNLOADED &&
                    state != CacheStatus.PLAYING;
        }

        return result;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when unbound.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheStatus state = audioCacheService.getState(fileUrl);
            result = state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
        }

        return result;
    }

	/**
	 * Compares playlists with isSamePlaylist rather than by reference, so a separate instance of
	 * the same playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;
		
		if (audioService != null && playlist != null) {
			isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isThisPlaylist;
	}
	
	/**
	 * Uses the playlist's own current index, not the player's, to tell whether the shown track is
	 * the current one.
	 */
	private boolean isCurrentTrack() {
		boolean isCurrentTrackIndex = false;
		
		if (playlist != null) {
			isCurrentTrackIndex = playlist.getCurrentIndex() == trackIndex;
		}
		
		return isCurrentTrackIndex;
	}
	
	/**
	 * True only for DOWNLOADING; queued files do not count.
	 */
	private boolean isDownloading(String fileUrl) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheStatus state = audioCacheService.getState(fileUrl);
            result = state == CacheStatus.DOWNLOADING;
        }

        return result;
	}

    /**
     * True when the player holds this playlist and its current index equals trackIndex, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    result = true;
                }
            }
        }

        return result;
    }

	/**
	 * Returns "" rather than null when there is no item, so callers can call equals on the result.
	 */
	private String getCurrentFileUrl() {
    	String fileUrl = "";
    	
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			fileUrl = item.uri;
    		}
    	}

        return fileUrl;
    }

    private boolean isCurrentItem(String fileUrl) {
        boolean result = false;

        // A null or empty URL never counts as the current item, even when no track is shown.
        if (fileUrl != null && fileUrl.length() > 0) {
            String currentItemUrl = getCurrentFileUrl();
            if (fileUrl.equals(currentItemUrl)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * When both buttons exist, exactly one is visible, and a tap on the buttons container does the
     * matching action: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackIndex = audioService.currentTrackIndex == trackIndex;

            // The cache status is marked PAUSED before the PAUSE intent is sent, so status lookups
            // already read paused.
            if (isThisPlaylist && isCurrentTrackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFileUrl(), CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

	/**
	 * Returns 0 when no seek bar exists.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

        return seekPosition;
    }

    /**
     * Requires a playlist with a valid trackIndex. A bound player first gets this playlist, the
     * player type and autoplay. The item then decides the route: local files, assets and live
     * streams play directly. Downloadable items play from the cache if stored, stream in STREAM
     * mode, or otherwise start a download when the status allows one.
     */
    private void playWithMode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

					// The bar position becomes the start position, so a drag made while the track
					// was not playing decides where playback begins. It is also stored in the
					// cache.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}

					// Live streams are labelled STREAMING, and everything else on this route
					// PLAYING.
					setStatusText(item.isLiveStream() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					// If the file has been downloaded, play it from the cache.
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {

							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(item.uri, seekPosition);

							// PLAYING by default; STREAMING only if the player is already on this
							// item and reports streaming.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
								if (audioService.isStreaming()) {
									status = CacheItem.CacheStatus.STREAMING;
								}
							}
							setStatusText(status);

							startAudioService(intent);
						} else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            // STREAMING by default; PLAYING if the player is already on this item
                            // and reports it as cached.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
                                if (audioService.isCached()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            setStatusText(status);

                            startAudioService(intent);
						} else if (canDownload(item.uri)) {
							// Download the file before playing it.
							String fileUrl = item.uri;
                            // Reached only when canDownload allows it, so a QUEUED or DOWNLOADING
                            // file falls through every branch and nothing happens. An empty URL
                            // starts nothing either.
                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The bar position is stored for this URL before the download
                                    // begins.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                	// Unlike the menu download, this passes true; a false return
                                	// shows the unable-to-start toast.
                                	if (!audioCacheService.download(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
					} else {
						// Without a bound cache service, a downloadable item cannot be played at
						// all.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
            }
        }
    }

    private void startAudioService(Intent intent) {
        // startService keeps the player running even after this screen unbinds in onStop.
        startService(intent);
        // Binding happens only if not yet bound, and serviceStarting makes onStop unbind even if
        // the connection never arrives.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, only the seek bar is brought up to date.
            updateSeekBar();
	    }
    }

    /**
     * On connect, the shared and podcast cache files are loaded, the shown track's status and
     * saved position are applied, and the menus are refreshed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to Service, cast the IBinder and get AudioCacheService reference
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Set even if the reference turns out null, so onStart will not start and bind again.
            cacheBound = true;

            if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11658_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        boolean isLoadedFromService = false;
                        if (audioService != null) {
                            isLoadedFromService = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        // When the player is on this track, updateSeekBar owns the bar, and the
                        // saved position would be stale.
                        if (!isLoadedFromService) {
                            // Not the track the service is on, so show the saved progress.
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even without an item at trackIndex, in
                    // which case the download items are hidden.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost. An unbind in onStop does not trigger it, which
            // is why onStop clears the same fields itself.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * With a playlist, this screen adopts the player's instance when it is the same playlist, and
     * takes the player over when the player is idle or empty. It starts the blink if the player is
     * paused on the shown item. Without a playlist, it adopts the player's playlist if that
     * belongs to this player type and class, then shows its current track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to Service, cast the IBinder and get AudioService reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // A null reference leaves serviceBound false, so onStop still unbinds through
            // serviceStarting.
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Update the progress bar and total track length text fields
            updateSeekBar();

            if (playlist != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // Using the player's instance shares its current index with this screen.
                        playlist = loadedPlaylist;
                    } else if ((loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (loadedPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (loadedPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        // Only take over the service when the other playlist is idle.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A missing or empty player playlist is replaced by this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // Rebuilds the menu so the goto item reflects the new player state.
                supportInvalidateOptionsMenu();
                
                if (audioService != null) {
	                if (playlist.getCurrentIndex() == trackIndex) {
		        		if (audioService.state == AudioService.PlaybackState.Paused) {
	                		AudioItem item = playlist.getCurrentItem();
	                		if (item != null) {
	                			AudioItem serviceItem = audioService.getCurrentItem();
                                if (item.isSameAs(serviceItem)) {
	                				startBlink();
	                			}
                            }
                        }
                    }
                }
            } else {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClass = getClass().getName();
                        // The playlist belongs to this screen if its stored class name matches
                        // exactly, or if this class name contains its stored fragment.
                        if (thisClass.equals(loadedPlaylist.className) || thisClass.contains(loadedPlaylist.classNameFragment)) {
                            playlist = loadedPlaylist;
                            // The player's current index becomes the shown track.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onStop clears these too, since an unbind does not lead here.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * NONE when the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileUrl) {
        CacheItem.CacheStatus state = CacheStatus.NONE;

        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUrl);
        }

        return state;
    }

    /**
     * Leaves the status text unchanged when the cache service is unbound.
     */
    private void updateStatusFor(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getState(fileUrl);

            setStatusText(state);
        }
    }

    private void setStatusText(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; every other status shows its label.
            if (state == CacheItem.CacheStatus.STOPPED ||
                    state == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Looks the bar up only when the field is null, such as after onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Runs only with a bound player and an existing bar. If the player is prepared on this track,
     * the bar and both times follow it, and a one-second refresh starts while playing. Otherwise
     * the cached position for the shown item is shown. A fresh change listener is installed, and
     * the buttons are updated at the end.
     */
    private void updateSeekBar() {
		boolean isCurrentTrack = false;
		
    	// Unlike getSeekBar, the view is looked up on every call.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			isCurrentTrack = (isThisPlaylist && audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isCurrentTrack) {
				// The player's duration replaces the max set from item.duration in showTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
	        	
	        	if (position > 0) {
	        		seekBar.setProgress(position);
	        		setCurrentTime(TimeFormatter.formatTime(position));
	        	} else {
	        		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	        	}
	            
	            // Update total time text view.
	            int duration = audioService.getDuration();
	            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
	        	
	            // Make sure we only start updating the progress bar when the track is playing
	            if(audioService.isPlaying()) {
	            	// progressRunnable reschedules itself while playing, so one post keeps the bar
	            	// moving.
	            	seekBar.postDelayed(progressRunnable, 1000);
	            }
	        } else {
				// The player is elsewhere or not prepared, so the cached position for the shown
				// item is used instead.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						// Same max rule as restoreProgress.
						seekBar.setMax(Math.max(seekBar.getMax(), position));
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the cache or an item, only the bar is reset; the time text is left
					// as it was.
					seekBar.setProgress(0);
				}
	        }
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            	// When manually seeking within the progress bar, notify the player.
	            	if (fromUser && audioService != null) {
	            		// Only user drags count. The player moves only when it is on this track,
	            		// but the time text and stored progress follow the drag in every case.
	            		boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	            		boolean isCurrentTrack = (isThisPlaylist && audioService.currentTrackIndex == trackIndex);
	            		if (isCurrentTrack) {
	                		audioService.seekTo(progress);
	               		 }
	            		
	            		setCurrentTime(TimeFormatter.formatTime(progress));
	            		if (audioCacheService != null) {
	            			audioCacheService.setProgress(getCurrentFileUrl(), progress);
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
			
			// Pause shows only if the player is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	/**
	 * Update the playback position and schedule next runnable.
	 */
	private Runnable progressRunnable = new Runnable() {
	    @Override
	    public void run() {
        	// Each tick updates the bar only while the bar exists, the player is playing or
        	// paused, and it is on this track. The next tick is posted only while playing, so
        	// pausing or stopping ends the chain.
        	if (seekBar != null) {
        		if ( audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
			        boolean isThisPlaylist = false;
			        
			        if (playlist != null) {
	        			isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			        }
			        
			        boolean isCurrentTrack = (isThisPlaylist && audioService.currentTrackIndex == trackIndex);
			        
	        		if (isCurrentTrack) {
			        	int position = audioService.getPosition();
			        	
			        	if (position > 0) {
					    	seekBar.setProgress(position);
					    	setCurrentTime(TimeFormatter.formatTime(position));
			        	} else {
					    	seekBar.setProgress(0);
					    	setCurrentTime("0:00");
					    }
	        		}
				    
	        		if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressRunnable, 1000);
					}
		        }
        	}
	    }
	};

    /**
     * Free text overrides the status label until the next setStatusText call.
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
	 * Looked up lazily and kept for the blink runnable, which acts only once this lookup has
	 * happened.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Resets the bar and time text to zero but leaves the max and the total time.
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

	// Toggles the current time text on every tick, making it blink.
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Nothing blinks until currentTimeText has been looked up.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Used for the paused state; stopBlink ends it.
	 */
	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up. Otherwise it stops the task and makes
	 * the text visible again, since a tick may have left it INVISIBLE.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
