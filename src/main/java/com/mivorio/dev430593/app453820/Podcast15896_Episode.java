/*
 * Runs the detail screen for one podcast episode. It shows the track's title, its place in the
 * list, date and description, offers play and pause, a seek bar and download status, and drives
 * AudioService for playback and AudioCacheService for downloads and saved positions. onStart takes
 * the playlist from Podcast15896_PlaylistManager, loads the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so service calls and broadcasts reach the screen only between the two. The playlist and
 * trackIndex fields are the shared state: the service connections reconcile them with the
 * service's own playlist, and most receiver branches act only when a broadcast names the shown
 * file or the service is on the shown track.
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

/**
 * Screen hooks inherited from MivorioActivity (toolbar, parent reachability, swatch colours,
 * content view, analytics names) are answered by the small overrides; the rest of the class is the
 * playback and cache logic.
 */
public class Podcast15896_Episode extends MivorioActivity {

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack uses it
	 * only to build the app name in the analytics category.
	 */
	int podcastId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;

	private TextView statusText;
	/**
	 * Flag read and flipped by the blink runnable; it decides whether timeCurrent is made visible
	 * or invisible on the next blink tick, so successive ticks alternate the two.
	 */
	private boolean statusTextVisible;
	private TextView timeCurrent;
	private TextView timeTotal;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	/**
	 * The four menu item fields stay null until onCreateOptionsMenu runs, which is why every
	 * method that touches them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Index of the shown item in playlist, or -1 while no track is loaded; it is saved under
	 * "Track" and compared with the service's currentTrackIndex throughout.
	 */
	private int trackIndex = -1;

	/**
	 * Static flag shared by every instance of this screen; when false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items and the context menu offers no download entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept with an icon or removed from
	 * the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Play mode used by the play button and context item 15; onStart replaces the STREAM default
	 * with the user's preference each time the screen starts.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Last toolbar background colour from onToolbarSwatchReady, also painted behind the controls
	 * and the episode header.
	 */
	private int toolbarColor;

	/**
	 * The bound and binding flag pairs keep onStart from binding twice while a connection is still
	 * pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;

	private boolean serviceBound;
	private boolean serviceBinding;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private Playlist playlist;

	/**
	 * One ParentChecker shared by all instances; isParentReachable asks it with the key
	 * "material".
	 */
	private static ParentChecker materialThemeHelper = new ParentChecker();

    /**
     * Created when the activity is constructed, so posted runnables such as the delayed status
     * restore after a deletion run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for icons and texts until applyIconColor replaces it with the theme or swatch
     * colour.
     */
    private int iconColor = 0xdfffffff;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return materialThemeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Looks the seek bar up only when the cached field is empty; onStop clears the field so a
	 * restarted screen finds its view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Starts playback in the current default mode and records a play event for analytics.
	 */
	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15896");
		}

	}

	/**
	 * Single shared instances, so updatePlayButtons can swap the click listener on the buttons
	 * container between play and pause without allocating.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();

	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
	}

	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service connects and reconciles the playlist the screen shows with the
	 * one the service holds, then refreshes the seek bar and menus.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className,
		                               final IBinder service) {
			// The binder carries a reference to the service instance; if that reference is empty
			// the connection is ignored and serviceBound stays false.
			final ServiceBinder localBinder = (ServiceBinder) service;
			audioService = (AudioService) localBinder.serviceReference.get();

			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// Syncs seek bar, times and buttons with the service at once, since no position
			// broadcast may arrive while playback is paused.
			updateSeekBar();

			// With its own playlist the screen adopts the service's list object when both describe
			// the same playlist, so indexes and state are shared, and installs its own list when
			// the service has none.
			if (playlist != null) {
				final Playlist serviceList = audioService.getPlaylist();

				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else {
						// A different playlist in the service replaces it only when that playlist
						// is not preparing, playing or paused, so connecting to this screen never
						// cuts off another playlist's playback.
						final PlaybackState playbackState = serviceList.playbackState;

						if ((playbackState != PlaybackState.Preparing)
								&& (playbackState != PlaybackState.Playing)
								&& (playbackState != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects
				// the reconciled playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly the shown item, stopStatusBlink starts the
				// blink controller so the current time flashes as it does for a pause broadcast.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.state == PlaybackState.Paused)) {
					final AudioItem item = playlist.getCurrentItem();

					if (item != null) {
						if (item.isSameAs(audioService.getCurrentItem())) {
							stopStatusBlink();
						}
					}
				}
			} else {
				// Get the service's active playlist (if any)
				final Playlist serviceList = audioService.getPlaylist();

				// With no playlist of its own (for example after recreation), the screen adopts
				// the service's playlist only if the service player type is 2 and the list names
				// this class as owner, by exact class name or by class name containing classNameFragment.
				if ((serviceList != null) && (serviceList.size() > 0)
						&& (audioService.getPlayerType() == 2)) {
					// See if the service's active playlist is for this activity.
					final String activityClassName = getClass().getName();

					if (activityClassName.equals(serviceList.className)
							|| activityClassName.contains(serviceList.classNameFragment)) {
						// Adopting the list and loading its current index makes the screen show
						// whatever track the service is on, for example index 4 of a twelve-item
						// list after the activity was recreated.
						playlist = serviceList;

						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only clears the bound state and the reference; the next onStart binds again because both
		// binding flags are then checked.
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service connects: selects the shared cache file, merges this podcast's
	 * cache file into it, then shows the cached state of the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className,
		                               final IBinder service) {
			final ServiceBinder localBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast15896_cache.dat");

				if (playlist != null) {
					// getItem with trackIndex -1 or out of range yields no item, in which case
					// only the menu items are refreshed.
					final AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateCacheState(item.uri);

						// The saved position is restored only when the service is not on this
						// track; otherwise updateSeekBar already shows the live position and the
						// saved one would overwrite it.
						if ((audioService == null)
								|| (!playlist.isSamePlaylist(audioService.getPlaylist()))
								|| (audioService.currentTrackIndex != trackIndex)) {
							restoreDownloadProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Prefers any cache status other than NONE over the given fallback; for example a DOWNLOADED
	 * file that is playing shows DOWNLOADED, while an uncached stream shows the fallback PLAYING.
	 * With no cache service the fallback is used.
	 */
	private CacheStatus resolveCacheState(final String fileUrl, final CacheStatus fallbackStatus) {
		final CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getState(fileUrl) : CacheStatus.NONE;

		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		}

		return fallbackStatus;
	}

	/**
	 * Picks the tint for the control icons and texts: -1 asks for the toolbar theme's text colour,
	 * any other value is used directly. If the theme attribute does not resolve, the previous
	 * iconColor is kept.
	 */
	private void applyIconColor(final int requestedColor) {
		if (requestedColor == -1) {
			final int themeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);

			if (themeId != 0) {
				final int actionBarColor = ThemeUtils
						.getTextColor(ThemeUtils.createThemedContext(this, themeId));

				iconColor = actionBarColor;
			}
		} else {
            iconColor = requestedColor;
		}

		final ImageView playImageView = findViewById(R.id.play);

		if (playImageView != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colour with iconColor.
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		final TextView statusTextView = findViewById(R.id.status_text);

		if (statusTextView != null) {
			statusTextView.setTextColor(iconColor);
		}

		final TextView timeTotalView = findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setTextColor(iconColor);
		}

		final TextView trackTextView = findViewById(R.id.track_text);

		if (trackTextView != null) {
			trackTextView.setTextColor(iconColor);
		}

		final TextView dateTextView = findViewById(R.id.date_text);

		if (dateTextView != null) {
			dateTextView.setTextColor(iconColor);
		}
	}

	/**
	 * startService comes before bindService so the service keeps running after this screen unbinds
	 * in onStop. When already bound, only the seek bar is
	 * resynced.
	 */
	private void startAudioService(final Intent serviceIntent) {
		startService(serviceIntent);

		// When already bound, the connection callback will not fire again, so the seek bar is
		// resynced here instead.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if its id is not yet in the menu, so branches that offer the same action
	 * twice add it once.
	 */
	private static void addMenuItem(final ContextMenu contextMenu,
			final int itemId, final int textResId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, textResId);
		}
	}

	/**
	 * Reacts to playback broadcasts from the audio service: state changes, positions, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent
						.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

				// The full state handling applies only to player type 2, with the playlist's
				// current index on the shown track and the broadcast item matching it; any other
				// state change resets the bar, shows the play button and keeps the time steady.
				if ((playerType == 2) && (playlist != null)
						&& (audioItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must hold the exact name of a PlaybackState constant; enum
					// valueOf throws on null or on any other text.
					PlaybackState playbackState = PlaybackState
							.valueOf(state);
					// The pause button appears only in the Playing state; Preparing, Paused and
					// Stopped all show play.
					updatePlayButtons(playbackState == PlaybackState.Playing);

					// Playing starts the once-per-second updater through updateSeekBar and shows
					// the cache label; Paused makes the time blink; Stopped rewinds the display to
					// 0:00.
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();

						startStatusBlink();
						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopStatusBlink();
						showCacheState(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startStatusBlink();
						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startStatusBlink();

						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);

							if (item != null) {
								// Only remote files that are not cached yet need buffering.
								if (item.isRemote()
										&& ((audioCacheService == null) || (!audioCacheService
										.isDownloaded(item.uri)))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Once playing, the go-to-current-track item is re-evaluated because the
					// service's current index may now differ from the shown one.
					playbackState = PlaybackState.valueOf(state);

					if (playbackState == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayButtons(false);
					startStatusBlink();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates count only for the file shown; each is mirrored into the cache
				// so a later restoreDownloadProgress resumes from the same point.
				final String filename = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

				if (isCurrentFile(filename)) {
					final int seekPos = intent
							.getIntExtra(
									"com.mivorio.dev430593.app453820.extra.SEEK_POSITION",
									0);

					// getSeekBar fills the seekBar field, which the next line then uses directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPos);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update for this action
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED"
					.equals(action)) {
				final int index = intent
						.getIntExtra(
								"com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
								-1);

				// Follows the service to a new track only when it plays this playlist and the
				// track differs from the one already shown.
				if (index != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
					// isPlaylistPlaying is true only with a bound service, so the getPlayerType
					// call in the condition cannot run without one; the missing-index default -1
					// differs from any loaded index.
					loadTrack(index);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheState(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void showCacheState(final CacheStatus cacheStatus) {
		if (statusText == null) {
            statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((cacheStatus == CacheStatus.STOPPED)
					|| (cacheStatus == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Free text such as buffering or byte progress; the next showCacheState call replaces it.
	 */
	private void setStatusMessage(final String statusMessage) {
		if (statusText == null) {
            statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * A null or empty URL never counts as the shown file, even when no track is loaded.
	 */
	private boolean isCurrentFile(final String fromUrl) {
		return (fromUrl != null) && (fromUrl.length() > 0)
				&& fromUrl.equals(getCurrentFileUrl());
	}

	/**
	 * Chooses how to start the shown track. Local files and resources play directly, and live
	 * streams are streamed at once the same way. A remote, non-live file plays from the cache when
	 * cached, streams when the mode is STREAM, and otherwise is queued for download with autoplay.
	 */
	private void playTrack(final PlayMode playerType) {
		// Nothing plays without a playlist and a valid shown index.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist first, so the TRACK_INDEX sent with the play intent
		// indexes this list, and autoplay is switched on for it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setAutoPlay(true);
		}

		final AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem == null) {
			return;
		}
		// Local files, assets, live streams and any non-remote item take this direct path; only a
		// remote, non-live file reaches the cache branch below.
		if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()
				|| !audioItem.isRemote()) {
			final Intent serviceIntent = new Intent(
					"com.mivorio.dev430593.app453820.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			serviceIntent
					.putExtra(
							"com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
							trackIndex);
			serviceIntent.putExtra(
					"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",
					2);

			// Playback starts where the seek bar stands, in its units; for example a bar at 65000
			// sends SEEK_TO 65000 and stores the same progress in the cache.
			final int seekTo = getSeekPosition();

			// Tell the service to start playing the track at the current
			// seek position

			serviceIntent
					.putExtra(
							"com.mivorio.dev430593.app453820.extra.SEEK_TO",
							seekTo);

			// And tell the cache service too

			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri,
						seekTo);
			}

			// A remote live stream is labelled STREAMING, any local source PLAYING.
			showCacheState(audioItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

			startAudioService(serviceIntent);
		} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
			if (audioCacheService != null) {
				// A downloaded copy plays through the same play intent; the service decides
				// whether it reads the cached file.
				if (audioCacheService.isDownloaded(audioItem.uri)) {
					final Intent serviceIntent = new Intent(
							"com.mivorio.dev430593.app453820.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent
							.putExtra(
									"com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
									trackIndex);
					serviceIntent.putExtra(
							"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",
							2);

					final int seekTo = getSeekPosition();

					// Tell the service to start playing the track at the
					// current seek position

					serviceIntent.putExtra(
							"com.mivorio.dev430593.app453820.extra.SEEK_TO",
							seekTo);

					// And tell the cache service too

					audioCacheService.setProgress(audioItem.uri, seekTo);

					// STREAMING is shown only if the service already streams this same file;
					// otherwise the cached playback is labelled PLAYING.
					if ((audioService != null)
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming()) {
						showCacheState(CacheStatus.STREAMING);
					} else {
						showCacheState(CacheStatus.PLAYING);
					}

					startAudioService(serviceIntent);
				} else {
					// In STREAM mode an uncached remote file plays straight from its URL; it is
					// labelled PLAYING only when the service reports a cached copy of the same
					// file.
					if (playerType == PlayMode.STREAM) {
						final Intent serviceIntent = new Intent(
								"com.mivorio.dev430593.app453820.audio.action.PLAY",
								null, getApplicationContext(),
								AudioService.class);
						serviceIntent
								.putExtra(
										"com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
										trackIndex);
						serviceIntent
								.putExtra(
										"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",
										2);

						final int seekTo = getSeekPosition();

						// Tell the service to start playing the track at the
						// current seek position

						serviceIntent
								.putExtra(
										"com.mivorio.dev430593.app453820.extra.SEEK_TO",
										seekTo);

						// And tell the cache service too

						audioCacheService.setProgress(audioItem.uri,
								seekTo);

						if ((audioService != null)
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isCached()) {
							showCacheState(CacheStatus.PLAYING);
						} else {
							showCacheState(CacheStatus.STREAMING);
						}

						startAudioService(serviceIntent);
					} else {
						// In any other mode the file is queued for download with autoplay, but
						// only if it is not already queued, downloading, downloaded or playing,
						// has a URL and external storage is available.
						if (canDownload(audioItem.uri)) {
							final String fromUrl = audioItem.uri;

							if ((fromUrl != null)
									&& (fromUrl.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// The seek position is stored before the download starts so
									// the autoplay after download resumes from it.
									audioCacheService
											.setProgress(audioItem.uri,
													getSeekPosition());

									// download returns false when the request could not be
									// started, which the user sees as a toast.
									if (!audioCacheService.download(fromUrl,
											true)) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG)
												.show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			} else {
				// With the cache service unbound no remote non-live file can be checked or queued,
				// so only the error toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the container's click at the matching action,
	 * so a tap anywhere on the controls toggles playback.
	 */
	private void updatePlayButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Allows a download unless the file is queued, downloading, downloaded or playing; NONE,
	 * CANCELLED and ERROR all permit a new one. Always false while the cache service is unbound.
	 */
	private boolean canDownload(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheStatus cacheStatus = audioCacheService
				.getState(fromUri);
		return (cacheStatus != CacheStatus.QUEUED)
				&& (cacheStatus != CacheStatus.DOWNLOADING)
				&& (cacheStatus != CacheStatus.DOWNLOADED)
				&& (cacheStatus != CacheStatus.PLAYING);
	}

	/**
	 * Reacts to cache service broadcasts; apart from LOADED, each acts only when the URI or file
	 * extra equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String fromUri;
			String fileName;

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				fileName = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

				// A reload of either cache file can change the downloaded state, so the menu items
				// are recomputed.
				if ((fileName != null)
						&& (fileName.equals("audio_cache.dat") || fileName
						.equals("Podcast15896_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A finished or already cached download hides the progress bar and
						// switches the menu from download to delete.
						hideDownloadProgress();
						updateMenuItems();

						showCacheState(CacheStatus.DOWNLOADED);

						if (audioCacheService != null) {
							if (playlist != null) {
								// -1 marks "no position known". With the service on this track,
								// the current playback position is stored with the DOWNLOADED status
								// so playback from the file can resume there.
								int seekPos = -1;

								// When the service is on this track its current position is saved
								// with the DOWNLOADED status so later playback from the file
								// resumes there; otherwise only the status is set.
								if (isTrackPlaying()) {
									seekPos = audioService.getPosition();
								}

								if (seekPos != -1) {
									audioCacheService
											.setProgressWithState(fromUri,
													seekPos,
													CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setState(fromUri,
											CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted message stays for 4500 ms, then the runnable restores the
						// label from the service state, or from the cache state when the service
						// is idle or unbound.
						setStatusMessage(context
								.getString(R.string.status_deleted));

						// The handler is final and created with the activity, so this check always
						// passes.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheState(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheState(CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												showCacheState(audioCacheService
														.getState(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											showCacheState(audioCacheService
													.getState(getCurrentFileUrl()));
										}
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast is shown at once, while the status line keeps the deleted
						// message until the delayed runnable runs.
						Toast.makeText(
								Podcast15896_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A cancelled download shows its label and restores the download item.
						showCacheState(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A non-empty message from the extra is shown in the error string; without
						// one the generic ERROR label appears.
						final String message = intent
								.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

						if ((message != null) && (message.length() > 0)) {
							setStatusMessage(context.getString(
									R.string.error_message, message));
						} else {
							showCacheState(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI; STATUS
				// must hold an exact CacheStatus name for valueOf.
				fileName = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");

				if ((fileName != null) && (fileName.length() > 0)) {
					if (fileName.equals(getCurrentFileUrl())) {
						final String statusName = intent
								.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");

						if (statusName != null) {
							final CacheStatus cacheStatus = CacheStatus
									.valueOf(statusName);

							showCacheState(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unknown file like an
	 * uncached one.
	 */
	private CacheStatus getCacheState(final String fromUri) {
		CacheStatus cacheStatus = CacheStatus.NONE;

		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(fromUri);
		}

		return cacheStatus;
	}

	/**
	 * Reacts to downloader progress, cancellation and error for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String fromUri;

			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						final long progressBytes = intent
								.getLongExtra(
										"com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES",
										0);
						final long totalBytes = intent
								.getLongExtra(
										"com.mivorio.dev430593.app453820.extra.TOTAL_BYTES",
										0);

						// With a known total both the text and the bar show progress; for example
						// 3 MB of 10 MB reads as x of y and the bar stays visible until progress
						// reaches the total. A total of 0 or less shows only the byte count and
						// leaves the bar unchanged.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context,
									progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through toProgressValue so the bar's max and
							// progress share one scale.
							final int progress = TimeFormatter
									.toProgressValue(progressBytes);
							final int totalProgress = TimeFormatter
									.toProgressValue(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(totalProgress);
								downloadProgress.setProgress(progress);

								downloadProgress
										.setVisibility(progress < totalProgress ? View.VISIBLE
												: View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context,
									progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						showCacheState(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				fromUri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						final String message = intent
								.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

						if ((message != null) && (message.length() > 0)) {
							setStatusMessage(context.getString(
									R.string.error_message, message));
						} else {
							showCacheState(CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily and hides it when found.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex; the receivers reject empty URIs before comparing, so no broadcast matches
	 * then.
	 */
	private String getCurrentFileUrl() {
		String currentFileUrl = "";

		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				currentFileUrl = item.uri;
			}
		}

		return currentFileUrl;
	}

	/**
	 * Moves the seek bar to the position saved in the cache. A position of 0 or less resets the
	 * bar to 0, so a new track never shows a position left from before.
	 */
	private void restoreDownloadProgress(final String fromUrl) {
		if (audioCacheService != null) {
			final int crtpos = audioCacheService.getProgress(fromUrl);

			if (crtpos > 0) {
				if (getSeekBar() != null) {
					// The max is raised to fit the saved position, so it can be shown even before
					// the track's duration is known.
					seekBar.setMax(Math.max(seekBar.getMax(), crtpos));
					seekBar.setProgress(crtpos);
					setCurrentTime(TimeFormatter.formatTime(crtpos));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Shows the cache status of the given file only while the cache service is bound.
	 */
	private void updateCacheState(final String fileUrl) {
		if (audioCacheService != null) {
			final CacheStatus state = audioCacheService.getState(fileUrl);
			showCacheState(state);
		}
	}

	/**
	 * Each run flips timeCurrent between visible and invisible, which makes the current time flash
	 * while the controller runs.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrent != null) {
						timeCurrent
								.setVisibility(statusTextVisible ? View.VISIBLE
										: View.INVISIBLE);

						statusTextVisible = !statusTextVisible;
					}
				}
			});

	/**
	 * Moves the bar to the service position and reposts itself every 1000 ms while the service
	 * plays; pausing, stopping, an unbound service or a null seekBar after onStop end the chain.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying()
							|| audioService.isPaused()) {
						// The bar moves only when the service plays this playlist on the shown
						// track; otherwise the loop keeps running without touching the bar.
						final boolean isSamePlaylist = ((playlist != null) && playlist
								.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex);

						if (isSamePlaylist) {
							final int pos = audioService.getPosition();

							if (pos > 0) {
								seekBar.setProgress(pos);
								setCurrentTime(TimeFormatter.formatTime(pos));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(seekBarUpdater, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Shows the go-to-current-track item when the service plays this playlist and its current
	 * index is not the shown track; the menu is invalidated only on an actual change.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = false;

			if ((audioService != null) && (trackIndex != -1)) {
				visible = isPlaylistPlaying() && !isCurrentTrack();
			}

			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the shown track index.
	 */
	private boolean isTrackPlaying() {
		return ((audioService != null) && (playlist != null))
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// The new intent replaces the old one so a later onStart reads its TRACK_INDEX; the
		// manager's playlist is taken only if it has one.
		if (intent != null) {
			setIntent(intent);

			final Playlist crtplaylist = Podcast15896_PlaylistManager
					.getCurrentPlaylist();

			if (crtplaylist != null) {
				playlist = crtplaylist;
			}

			final int index = intent.getIntExtra(
					"TRACK_INDEX", -1);

			// Without a TRACK_INDEX extra the shown track stays as it was.
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/**
	 * Fills the screen for the item at index; a missing playlist or no item at index leaves
	 * everything unchanged, including trackIndex.
	 */
	private void loadTrack(final int index) {
		if (playlist == null) {
			return;
		}

		final AudioItem item = playlist.getItem(index);

		if (item == null) {
			return;
		}

		trackIndex = index;

		String date = "";
		final String title = item.title;
		final String description = item.description;

		// An empty or missing date hides the date line further down.
		if ((item.date != null) && (item.date.length() > 0)) {
			final Date itemDate = DateParser.parse(item.date);
			final Date now = new Date();

			if (itemDate != null) {
				// A minimum resolution of one minute makes the relative date count in minutes at the
				// finest. A date that DateParser cannot read is shown as its raw text.
				final CharSequence relativeDate = DateUtils
						.getRelativeTimeSpanString(itemDate.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				// A date a few hours old thus reads as a short relative text in hours rather than
				// a full date.
				date = relativeDate.toString();
			} else {
				date = item.date;
			}
		}

		final TextView titleText = findViewById(R.id.title_text);

		if (titleText != null) {
			titleText.setText(title);
		}

		final TextView trackText = findViewById(R.id.track_text);

		if ((trackIndex != -1) && (playlist != null)) {
			// trackIndex is zero-based, so index 2 in a list of 10 reads as 3 of 10.
			final String msg = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());

			if (trackText != null) {
				trackText.setText(msg);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		final TextView dateText = findViewById(R.id.date_text);

		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		// A missing description is replaced by the no-description text instead of leaving the old
		// one.
		final String desc = description != null ? description : getString(R.string.no_description);

		final TextView descriptionText = findViewById(R.id.description_text);

		if (descriptionText != null) {
			descriptionText.setText(desc);
		}

		// The artist string is empty here, so the artist heading, its divider and the text are
		// hidden.
		final String artist = "";
		final TextView artistHeading = findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = findViewById(R.id.artist_text);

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

		updateCacheState(item.uri);

		// The progress bar stays only while this track is downloading, so a previous track's bar
		// does not linger.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// A positive duration sets the total time and the bar's scale; duration times 1000 matches
		// the position units, so 1800 gives a max of 1800000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The saved position comes after the max is set, so it lands on the right scale.
		restoreDownloadProgress(item.uri);

		updateGotoTrackItem();
		updateMenuItems();
		// Buttons, blink and status are aligned with the service once the new track is displayed.
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		// The analytics category includes the app name found for podcastId.
		Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * Brings buttons, seek bar, blink and status text in line with the service state after a track
	 * is loaded. It uses the same per-state rules as the state receiver, and only while the service
	 * is on the shown track.
	 */
	private void refreshPlaybackState() {
		// isTrackPlaying already requires a bound service; the extra null check only guards the
		// call order.
		if (audioService != null && isTrackPlaying()) {
			final boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);

			final PlaybackState playbackState = audioService.getPlaybackState();

			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startStatusBlink();
				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				stopStatusBlink();
				showCacheState(CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				startStatusBlink();
				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startStatusBlink();

				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						// Only remote files that are not cached yet need buffering.
						if (item.isRemote()
								&& ((audioCacheService == null) || (!audioCacheService
								.isDownloaded(item.uri)))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		} else if (audioService != null) {
			updatePlayButtons(false);
			startStatusBlink();
		}
	}

	/**
	 * Keeps the download, cancel and delete items in line with the cache state of the shown file,
	 * changing only items whose visibility differs and invalidating the menu once at the end.
	 */
	private void updateMenuItems() {
		boolean invalidateOptions = false;

		if ((audioCacheService != null) && (playlist != null)) {
			final String fileUrl = getCurrentFileUrl();

			final AudioItem playlistItem = playlist.getItem(trackIndex);
			// An item can be downloaded or cancelled only if it is remote and not yet in the
			// cache.
			final boolean canHandle = (playlistItem != null) && playlistItem.isRemote() &&
					!audioCacheService.isDownloaded(fileUrl);

			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean visible = canHandle && canDownload(fileUrl);

				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					invalidateOptions = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean visible = canHandle
						&& isDownloading(fileUrl);

				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidateOptions = true;
				}
			}

			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				// Delete needs a downloadable item whose file is already cached.
				final boolean visible = (playlistItem != null) && playlistItem.isDownloadable()
						&& audioCacheService
						.isDownloaded(getCurrentFileUrl());

				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
		} else {
			// Without cache service or playlist all three items are hidden.
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();

				if (wasVisible) {
					downloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();

				if (wasVisible) {
					cancelDownloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}

			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean visible = false;

				if (wasVisible) {
					deleteItem.setVisible(visible);
					invalidateOptions = true;
				}
			}
		}

		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True when the playlist's current index is the shown track.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base class sets up the layout, so views found below already exist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15896_activity_title);

		// The episode controls are inflated into the stub before any control lookups, which would
		// otherwise find nothing.
		final ViewStub viewStub = findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the ids from their own layout.
			viewStub.setInflatedId(View.NO_ID);

			final View view = viewStub.inflate();

			// If inflation yields no view, the stub is hidden so no empty controls area remains.
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		// Play and pause get both click handlers and context menus, so a long press offers the
		// full action list.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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

		// The index is resolved once per instance from the fixed podcast class name.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast15896");
		}

		// Has the activity been stopped and restarted?
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing; the index is loaded here only if a
			// playlist is already present, otherwise onStart loads it.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// A fresh screen with a playlist but no track takes the manager's current playlist and the
		// intent's index.
		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();

			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast15896_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		final LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearLayout);

		// Volume keys change media stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts from the theme's toolbar text colour; onToolbarSwatchReady may replace it later.
		applyIconColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu items for use in the action bar
		final MenuInflater menuInflater = getMenuInflater();
		// The item references are kept so later state changes can show or hide them without
		// rebuilding the menu.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu
				.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is kept with an icon when sharing is on and removed otherwise.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class completes the menu through its own overload with the inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Counts only the DOWNLOADING state; a queued file does not match.
	 */
	private boolean isDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		return audioCacheService.getState(fromUri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * True for queued or running downloads; this decides whether cancel is offered.
	 */
	private boolean isQueuedOrDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheStatus cacheStatus = audioCacheService
				.getState(fromUri);
		return (cacheStatus == CacheStatus.QUEUED)
				|| (cacheStatus == CacheStatus.DOWNLOADING);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final View v,
	                                final ContextMenu.ContextMenuInfo menuInfo) {
		// The header is set before any check, so even without services the menu shows its title.
		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu == null) {
			return;
		}

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without cache service or playlist the menu stays empty apart from the header.
		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);

		// Items playable now (non-remote, cached, or missing) get play, pause and stop entries by
		// service state; an uncached remote file gets the download entries instead.
		if ((item == null) || !item.isRemote()
				|| audioCacheService.isDownloaded(getCurrentFileUrl())) {
			if (audioService == null) {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}

				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}

				if (isTrackPlaying()
						&& (audioService.isPlaying() || audioService
						.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// Download and download-and-play appear only when downloads are enabled and
			// canDownload allows the file.
			if (downloadEnabled && canDownload(getCurrentFileUrl())) {
				addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
			}

			boolean enableStreaming = false;

			if (audioCacheService != null) {
				final String fromUri = getCurrentFileUrl();
				final CacheStatus cacheState = audioCacheService.getState(fromUri);

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused; for example a QUEUED file may still be streamed.
				enableStreaming = (cacheState != CacheStatus.STREAMING)
						&& (cacheState != CacheStatus.DOWNLOADING)
						&& (cacheState != CacheStatus.DOWNLOADED)
						&& (cacheState != CacheStatus.PLAYING)
						&& (cacheState != CacheStatus.PAUSED);
			}

			if (enableStreaming) {
				addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
			}

			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
			}

			if (isTrackPlaying()
					&& (audioService.isPlaying() || audioService
					.isPaused())) {
				addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind appears only when the bar shows a position past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete is offered whenever the shown file is in the cache, in either branch above.
		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
			addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Handles the context items 11 to 19 added by onCreateContextMenu; cases that return directly
	 * skip the analytics event, while the breaks in 11, 14 and 15 fall through to it.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Handle item selection
		Intent intent;
		int requestCode;

		switch (menuItem.getItemId()) {
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// Each download-and-play request gets a fresh request code so its autoplay
						// PendingIntent is not merged with one made earlier.
						requestCode = RequestCodes.next();

						final PendingIntent autoplayIntent = Podcast15896.buildPlayPendingIntent(
								this, playlist, trackIndex,
								audioItem.title, requestCode);

						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent carries the same URI, autoplay flag and autoplay intent to start
						// the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(),
									false, true, autoplayIntent);
						} else {
							intent = new Intent(
									"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev430593.app453820.extra.FROM_URI",
									getCurrentFileUrl());
							intent.putExtra(
									"com.mivorio.dev430593.app453820.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
									autoplayIntent);

							startService(intent);
						}

						break;
					}
				}

				return true;
			// Plain download with autoplay off, through the bound service or a DOWNLOAD intent.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
							getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
							false);

					startService(intent);
				}

				return true;
			// Cancel works only while the cache service is bound.
			case 13:
				// cancel the download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				return true;
			// Streams the file whatever play mode the user chose as default.
			case 14:
				// stream the currently selected file

				playTrack(PlayMode.STREAM);
				break;
			case 15:
				// play the track

				playTrack(playerType);
				break;
			case 16:
				// pause the currently playing track (if this is the current track)

				if (isTrackPlaying()) {
					pausePlayback();
				}

				return true;
			// Stop goes to the service as a STOP intent and only when it plays this playlist.
			case 17:
				// stop the currently playing track (if this playlist is playing)

				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);

					startService(intent);
					return true;
				}

				return true;
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item; the bar itself is reset only when the service is on the shown track.
			case 18:
				// rewind the current track to 0.

				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item = playlist.getCurrentItem();

							if (item != null) {
								audioCacheService.setProgress(item.uri, 0);
							}
						}
					}

					if ((getSeekBar() != null) && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			// Deletion goes through the bound service or a DELETE intent; the DELETED broadcast
			// then updates the screen.
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUrl());
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);

					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
							getCurrentFileUrl());

					startService(intent);
				}

				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast15896");

		return true;
	}

	/**
	 * Starts the blink controller, so the current time flashes; used for the paused state.
	 */
	private void stopStatusBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops the blink controller and forces the time visible, but only when the time view has been
	 * found.
	 */
	private void startStatusBlink() {
		if ((blinkController != null) && (timeCurrent != null)) {
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The time view is found lazily; until then the text is dropped.
	 */
	private void setCurrentTime(final String timeText) {
		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	private void setTotalTime(final String timeText) {
		if (timeTotal == null) {
			timeTotal = findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/**
	 * Always looks the seek bar up again, then uses the service's live position when it is
	 * prepared on the shown track, or else the position saved in the cache.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			final boolean isSamePlaylist = ((playlist != null) && playlist
					.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared()
					&& isSamePlaylist) {
				// The bar's max becomes the service duration, replacing the duration times 1000
				// set in loadTrack.
				seekBar.setMax(audioService.getDuration());

				final int pos = audioService.getPosition();

				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
						: "0:00");

				// The updater keeps the bar moving from here while the service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem item;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				// Without a live player the bar shows the saved position; an unbound cache or
				// missing item resets the bar.
				if ((audioCacheService != null) && (item != null)) {
					final int seekPosition = audioCacheService
							.getProgress(item.uri);

					if (seekPosition > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on each call; only user drags act, and they do so only
			// while the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(final SeekBar seekBar) {

				}

				public void onStartTrackingTouch(final SeekBar seekBar) {

				}

				public void onProgressChanged(final SeekBar seekBar,
				                              final int progress, final boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							final boolean isSamePlaylist = ((playlist != null) && playlist
									.isSamePlaylist(audioService.getPlaylist()))
									&& (audioService.currentTrackIndex == trackIndex);

							// A drag seeks the service only when it is on the shown track;
							// otherwise it just updates the time text and saved progress, which
							// the next play uses as its start.
							if (isSamePlaylist) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(
										getCurrentFileUrl(), progress);
							}
						}
					}
				}
			});

			// The pause button appears only when the service plays the shown track.
			final boolean isPlaying = audioService.isPlaying() && isSamePlaylist;

			updatePlayButtons(isPlaying);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// The ad slot is loaded again when the base class signals a delayed ad load.
		super.onDelayedAdLoad();

		final LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15896_activity_title);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		Intent intent;

		// Handles the options menu; most cases return directly, while share breaks out to start
		// its send intent.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Go-to-current-track loads the playlist's current index, with a toast when there
				// is none or no playlist.
				if (playlist != null) {
					final int index = playlist.getCurrentIndex();

					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				return true;
			// Same plain download as context item 12.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(),
							false);
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
							getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
							false);

					startService(intent);
				}

				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUrl());
				} else {
					intent = new Intent(
							"com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);

					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
							getCurrentFileUrl());
					startService(intent);
				}

				return true;
			case R.id.preferences:
				// onStart rereads the default play mode when the user returns from the
				// preferences.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							final AudioItem audiotItem = playlist
									.getCurrentItem();

							if (audiotItem != null) {
								audioCacheService.setProgress(
										audiotItem.uri, 0);
							}
						}
					}

					if ((getSeekBar() != null) && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}

				return true;
			// Builds the shared text as the title, an optional bracket with artist, album and
			// readable date, then the URI; for example title Ep 5 with album Show and no artist or
			// date gives Ep 5 (Show) followed by the URI.
			case R.id.share: {
				String filename = "";
				String title = getTitle().toString();

				if (playlist != null) {
					final AudioItem audiotItem = playlist
							.getItem(trackIndex);

					if (audiotItem != null) {
						String shareTitle = audiotItem.title;
						String artistName = audiotItem.artist;
						String album = audiotItem.album;
						String date = audiotItem.date;

						boolean hasArtist = (artistName != null)
								&& (artistName.length() > 0);
						boolean hasAlbum = (album != null)
								&& (album.length() > 0);
						boolean hasDate = (date != null)
								&& (date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							shareTitle += " (";

							if (hasArtist) {
								shareTitle += artistName;

								if (hasAlbum) {
									shareTitle += ", " + album;
								}

								if (hasDate) {
									// A date DateParser cannot read is left out of the bracket.
									final Date itemDate = DateParser.parse(date);

									if (itemDate != null) {
										String dateStr = DateUtils.formatDateTime(this,
												itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										shareTitle += ", " + dateStr;
									}
								}
							} else if (hasAlbum) {
								shareTitle += album;

								if (hasDate) {
									final Date itemDate = DateParser.parse(date);

									if (itemDate != null) {
										String dateStr = DateUtils.formatDateTime(this,
												itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										shareTitle += ", " + dateStr;
									}
								}
							} else if (hasDate) {
								final Date itemDate = DateParser.parse(date);

								if (itemDate != null) {
									String dateStr = DateUtils.formatDateTime(this,
											itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

									shareTitle += dateStr;
								}
							}

							shareTitle += ")";
						}

						shareTitle += " ";
						shareTitle += audiotItem.uri;

						filename = shareTitle;
					}

					// With a playlist but no item at trackIndex the title becomes empty; without a
					// playlist the activity title is kept.
					title = filename;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text goes out as plain text through the system send action.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Go-to-current-track shows only while the service holds this playlist and its current
		// index is known and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService
						.getPlaylist());
				final int playlistTrackIndex = playlist.getCurrentIndex();

				this.gotoCurrentTrackItem
						.setVisible(isPlaylistPlaying && (playlistTrackIndex != -1)
								&& (playlistTrackIndex != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download items also need the static downloadEnabled flag here; with it off, or without
		// cache service or playlist, all three are hidden.
		if (downloadEnabled && (audioCacheService != null)
				&& (playlist != null)) {
			final String fileUrl = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean canHandle = (item != null) && item.isRemote() &&
					!audioCacheService.isDownloaded(fileUrl);

			if (downloadItem != null) {
				downloadItem.setVisible(canHandle && canDownload(fileUrl));
			}

			if (cancelDownloadItem != null) {
				// Cancel shows for queued as well as running downloads of an uncached remote file.
				cancelDownloadItem.setVisible(canHandle
						&& isQueuedOrDownloading(fileUrl));
			}

			if (deleteItem != null) {
				deleteItem
						.setVisible((item != null) && item.isDownloadable()
								&& audioCacheService
								.isDownloaded(getCurrentFileUrl()));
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored under the key onCreate reads back on recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The manager's playlist is taken only when the screen has none, so an adopted service
		// playlist is kept.
		if (playlist == null) {
			playlist = Podcast15896_PlaylistManager
					.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				// Reloading the shown track refreshes every view after the screen returns from the
				// background.
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();

				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here with a START intent; it is started as well only
		// when playback begins in startAudioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent startIntent = new Intent(
					"com.mivorio.dev430593.app453820.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE",
					2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// An already bound cache service only has its cache files selected and merged again.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			final Intent cacheIntent = new Intent(
					"com.mivorio.dev430593.app453820.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound so it outlives the binding.
			startService(cacheIntent);
			// BIND_IMPORTANT raises the cache service's priority while this screen is bound to it.
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast15896_cache.dat");
			}
		}

		// Receivers are registered once per start; onStop unregisters and nulls them, so the next
		// onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			final IntentFilter asFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			asFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			asFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			asFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			asFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			asFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, asFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter fdFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			fdFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			fdFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			fdFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			fdFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fdFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter acsFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			acsFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			acsFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
						acsFilter);
			}
		}

		// While the service is still connecting this does little; onServiceConnected calls
		// updateSeekBar again once it arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Tell the service to save the cache state.

		AudioCacheService.saveCacheIfChanged(this,
				audioCacheService);

		// A pending bind also holds the connection, so it is unbound even when onServiceConnected
		// never ran.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Pauses only when the service is on the shown track: the file is marked PAUSED in the cache,
	 * then a PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.currentTrackIndex == trackIndex)) {
				if (audioCacheService != null) {
					final String fileUrl = getCurrentFileUrl();
					audioCacheService.setState(fileUrl, CacheStatus.PAUSED);
				}

				final Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE",
						null, getApplicationContext(),
						AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekTo = 0;

		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}

		return seekTo;
	}

	/**
	 * The time text is reset to 0:00 even when the seek bar cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * A background of -1 leaves the backgrounds unchanged; the foreground is always passed on,
	 * where -1 selects the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			final LinearLayout controlsLayout = findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			final LinearLayout episodeHeader = findViewById(R.id.episode_header);

			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyIconColor(foregroundColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
}
