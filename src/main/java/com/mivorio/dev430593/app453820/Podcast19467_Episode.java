/*
 * Shows one episode from a shared podcast playlist and drives its playback and download controls.
 * onStart takes the playlist from Podcast19467_PlaylistManager and shows the visible track. It
 * then binds to AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The play and pause
 * buttons, the context menu and the options menu call the bound services directly, or send them an
 * intent when a service is not bound. The receivers push state, position, download and cache
 * changes back, and many handlers first compare the broadcast's URI, track index or playlist with
 * the visible track, held in trackIndex.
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

public class Podcast19467_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable is its only user, and it checks
	 * reachability with the "material" argument.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Started from the play button and from taps on buttonsView while playback is not running. It
	 * plays the visible track in playbackMode, which onStart reads from the podcast preferences,
	 * and then logs an analytics event.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast19467");
		}
	}
	/**
	 * Attached to the pause button and, while playing, to buttonsView. pausePlayback does nothing
	 * unless the visible track is the one loaded in the audio service.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * Handles the audio service broadcasts that onStart registers. NOW_PLAYING_TEXT_CHANGED is in
	 * the filter but has no branch here, so it is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

				// Only change the buttons if the change occurs relative to the visible track
				if(playerType == 2 && playlist != null &&
						item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant: Enum.valueOf throws on a
					// null or unknown name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					// The pause button is shown only for Playing; the Paused, Stopped and
					// Preparing states all show the play button.
					updatePlayControls(newState == AudioService.PlaybackState.Playing);
					if(newState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						String currentUri = getCurrentUri();
						// resolveCacheState prefers the state stored in the cache. PLAYING is
						// shown only when the cache has NONE for this URI, so a cached track
						// reports its stored state, such as DOWNLOADED, while it plays.
						CacheItem.CacheStatus prevStatus = CacheItem.CacheStatus.PLAYING;
						CacheItem.CacheStatus realStatus = resolveCacheState(currentUri, prevStatus);
						showCacheState(realStatus);
					}
					else if(newState == AudioService.PlaybackState.Paused) {
						// A paused track makes the current time blink, so the position on screen
						// is visibly frozen.
						startBlink();
						showCacheState(CacheItem.CacheStatus.PAUSED);
					}
					else if(newState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String currentUri = getCurrentUri();
						CacheItem.CacheStatus prevStatus = CacheItem.CacheStatus.STOPPED;
						CacheItem.CacheStatus realStatus = resolveCacheState(currentUri, prevStatus);
						showCacheState(realStatus);
					}
					else if(newState == AudioService.PlaybackState.Preparing) {
						// "Buffering" is shown only for downloadable items that are not yet in the
						// cache. A local, asset or already cached item keeps its previous status
						// text while it prepares.
						stopBlink();
						if(playlist != null) {
							AudioItem titem = playlist.getItem(trackIndex);
							if(titem != null && titem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(titem.uri)))
								showStatus(getString(R.string.buffering));
						}
					}

					// The goto-track menu item is refreshed only when playback reaches Playing.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else {
					// Currently visible track is different from track now playing
					resetSeekBar();
					// Reached when the player type is not 2, the item is missing, or the service
					// is on another track or playlist. The screen then falls back to the idle
					// look: play button, position 0:00 and no blinking.
					updatePlayControls(false);
					stopBlink();
				}
			}
			else if("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				// If the currently visible track matches the position change, update the progress display
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// isNowPlaying compares the broadcast file with the visible track's URI. Position
				// updates for any other file are dropped, so the bar never shows another track's
				// progress.
				if(isNowPlaying(fileUri)) {
					// The position is also written to the cache, so reopening this episode later
					// starts the seek bar at the last heard position.
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Also update the disk cached progress
					if(audioCacheService != null)
						audioCacheService.setProgress(fileUri, position);
				}
			}
			else if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1, which differs from any shown index except the unset
				// one.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// A track change to the already visible index is ignored, which avoids a redundant
				// showTrack and its analytics event; so is one from another playlist.
				if(isPlayingPlaylist() && newTrackIndex != trackIndex)
					showTrack(newTrackIndex);
			}
			else if("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound, and it replaces the
				// status text with the ERROR label.
				if(audioService != null)
					showCacheState(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	/**
	 * Tracks FileDownloader progress, cancellation and errors for the visible track only. The
	 * DOWNLOADED action is in the filter but has no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// getCurrentUri returns an empty string when no track is shown, and an empty
				// from_uri is rejected first, so a broadcast can never match the no-track case.
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					long downloadedBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					// A known total gives an "x of y" text and updates the progress bar. An
					// unknown total (0 or less) shows only the byte count and leaves the bar as it
					// was.
					if(totalBytes > 0) {
						String downloading = context.getString(R.string.downloading_x_of_y_bytesize);
						String status = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, downloading);
						showStatus(status);
						// Byte counts are longs while ProgressBar takes ints, so both values go
						// through TimeFormatter.toProgressValue. showDownloadProgress hides the
						// bar again once progress reaches the maximum.
						int progress = TimeFormatter.toProgressValue(downloadedBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						showDownloadProgress(progress, total);
					}
					else {
						String downloading = context.getString(R.string.downloading_x_bytesize);
						String status = TimeFormatter.formatBytes(context, downloadedBytes, downloading);
						showStatus(status);
					}

					// Called on every progress broadcast. updateDownloadMenu invalidates the
					// options menu only when an item's visibility actually changes, so frequent
					// progress updates stay cheap.
					updateDownloadMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					// Fall back to a generic ERROR status when no error message was sent
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						showStatus(message);
					}
					else
						showCacheState(CacheItem.CacheStatus.ERROR);

					// On failure the bar is hidden and the menu is recomputed, so Download can be
					// offered again.
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}
	/**
	 * Handles AudioCacheService broadcasts: cache file loads, download states, status changes and
	 * deletions of the visible track's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				// Refresh the download menu once one of this activity's cache files was loaded
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// These are the two file names that cacheConnection and onStart pass to
				// setCurrentFile and loadAndMerge. Once either has loaded, the download, cancel
				// and delete items can reflect the stored states.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19467_cache.dat")))
					updateDownloadMenu();
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE share this branch, so the screen ends in the
				// same state whether the file was just fetched or was already present.
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenu();
					showCacheState(CacheItem.CacheStatus.DOWNLOADED);

					// Store the DOWNLOADED state, together with the service's playback position if it is on this track
					if(audioCacheService != null && playlist != null) {
						// -1 marks "no live position". The service's position is stored with the
						// state only when the service holds this very track; otherwise only the
						// state is written.
						int currentPos = -1;
						if(audioService != null && isPlayingCurrentTrack())
							currentPos = audioService.getPosition();
						if(currentPos != -1)
							audioCacheService.setProgressWithState(from_uri, currentPos, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setState(from_uri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					// Fall back to a generic ERROR status when no error message was sent
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						showStatus(message);
					}
					else
						showCacheState(CacheItem.CacheStatus.ERROR);

					updateDownloadMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache actions, this one carries the URI in the FILE extra
				// rather than FROM_URI.
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					String sstatus = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if(sstatus != null) {
						// The STATUS extra must name a CacheStatus constant, or valueOf throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sstatus);
						showCacheState(status);
						updateDownloadMenu();
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentUri())) {
					// The "deleted" text stays for 4500 milliseconds, after which the runnable
					// below replaces it.
					showStatus(context.getString(R.string.status_deleted));

					// Clear the deleted status after 4.5 seconds
					if(uiHandler != null) {
						// The delayed runnable reads the current service and cache fields when it
						// runs, not when it is posted. It shows PLAYING or PAUSED from the
						// service's overall state, or otherwise the cache state of whatever track
						// is visible by then.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if(audioService != null) {
									if(audioService.isPlaying())
										showCacheState(CacheItem.CacheStatus.PLAYING);
									else if(audioService.isPaused())
										showCacheState(CacheItem.CacheStatus.PAUSED);
									else if(audioCacheService != null)
										showCacheState(audioCacheService.getState(getCurrentUri()));
								}
								else if(audioCacheService != null)
									showCacheState(audioCacheService.getState(getCurrentUri()));

								updateDownloadMenu();
							}
						}, 4500);
					}

					// The toast runs whether or not uiHandler exists, so the user is told of the
					// deletion even if the status text is never restored.
					Toast.makeText(Podcast19467_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * -1 until onCreate looks up this activity's index. showTrack uses it to name the analytics
	 * category.
	 */
	int podcastId = -1;
	private Playlist playlist;
	/**
	 * cacheStarted and audioBinding are set when a start or bind is requested, before the
	 * connection callback arrives. This keeps onStart from binding twice, and lets onStop unbind a
	 * binding that has not completed yet.
	 */
	private boolean cacheStarted;
	private boolean audioBinding;
	private boolean cacheBound;
	private boolean audioBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;
	private TextView currentTimeView;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	/**
	 * Read and flipped by the blink runnable. It alternates between true and false on each tick.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private int swatchColor;
	/**
	 * Used until applyIconColor assigns a toolbar or theme color.
	 */
	private int iconColor = 0xdfffffff;	// Default icon color
	/**
	 * Read only in onCreateOptionsMenu; while false, the share item is removed from the menu.
	 */
	private boolean shareEnabled = false;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared by all instances. It gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean canDownload;
	/**
	 * Index of the visible track in playlist, or -1 when none is shown. It is saved under "Track"
	 * in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * STREAM until onStart replaces it with the preference value. The play button and the context
	 * menu Play entry use it, while the Stream entry always passes STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Created with the activity on its thread. The delayed status reset after a deletion is posted
	 * through it.
	 */
	private final Handler uiHandler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A reference to this activity's blink controller.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time view once and then toggles blinkVisible, so successive runs
			// alternate between shown and hidden. stopBlink forces the view visible again
			// afterwards.
			if(currentTimeView != null) {
				// Toggle the visibility once
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A reference to this activity's progress updater.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// onStop sets seekBar to null and the service connection clears audioService. Either
			// one ends this loop, because the method then returns without rescheduling itself.
			if(seekBar == null || audioService == null)
				return;
			if(!audioService.isPlaying() && !audioService.isPaused())
				return;

			// Progress is copied only when the service holds this playlist and its track index
			// equals the visible one. Otherwise the loop keeps ticking without touching the bar.
			boolean isCurrent = isPlayingPlaylist() && audioService.currentTrackIndex == trackIndex;
			if(isCurrent) {
				// A position of 0 or less is shown as 0:00 rather than formatted.
				int seekTo = audioService.getPosition();
				if(seekTo > 0) {
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatTime(seekTo));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			// Repeat this function every second
			if(audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * Binding handshake with AudioService; startAudioService and onStart both bind with this
	 * connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's serviceReference may yield null. In that case audioBound stays false
			// and nothing else changes.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if(audioService == null)
				return;

			audioBound = true;
			// The seek bar is synced as soon as the service is known, before the playlist handoff
			// below.
			updateSeekBar();
			if(playlist != null) {
				// Hand our playlist to the service unless it is busy with a different one. If the
				// service has the same playlist, use the service's instance.

				Playlist service_playlist = audioService.getPlaylist();
				// Handoff rules: an empty service takes our playlist. If it already holds the same
				// playlist, we adopt its instance, so current indices agree. A different playlist
				// is replaced only when it is not Preparing, Playing or Paused, so other active
				// playback is never interrupted.
				if(service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if(playlist.isSamePlaylist(service_playlist))
						playlist = service_playlist;	// Use the service's instance of the same playlist
					else {
						if(!(service_playlist.playbackState == AudioService.PlaybackState.Preparing ||
								service_playlist.playbackState == AudioService.PlaybackState.Playing ||
								service_playlist.playbackState == AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The menu is recomputed now that the service is known, so onPrepareOptionsMenu
				// can decide whether to show the goto-track item.
				supportInvalidateOptionsMenu();

				if(audioService != null) {
					// Show the blinking version of the current time display if the service is paused
					if(playlist.getCurrentIndex() == trackIndex) {
						if(audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if(item != null && item.isSameAs(audioService.getCurrentItem()))
								startBlink();
						}
					}
				}
			}
			else {
				// Adopt the service's playlist if it belongs to this activity
				Playlist pl = audioService.getPlaylist();
				// Reached when this activity had no playlist. The service's playlist is adopted
				// only when it was set with player type 2 and its class name matches this class,
				// either exactly or by fragment; the service's current track is then shown.
				if(pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
					String cname = getClass().getName();
					if(cname.equals(pl.className) || cname.contains(pl.classNameFragment)) {
						playlist = pl;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The service instance is dropped but the audioBinding flag is left as it is.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound is set before the null check, so a null reference still counts as bound
			// until onStop unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if(audioCacheService == null)
				return;

			// The cache file is selected first and the activity's own cache file is then merged
			// into it. The LOADED broadcasts for these two names refresh the menu.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast19467_cache.dat");
			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null) {
					// The visible track's stored status is shown right away, even before any
					// playback broadcast arrives.
					refreshCacheStatus(item.uri);

					// Don't restore the saved progress if the same track of the same playlist is
					// currently loaded into the service.
					boolean refreshProgress = true;
					if(audioService != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex)
							refreshProgress = false;
					}

					if(refreshProgress)
						restoreSavedProgress(item.uri);
				}

				updateDownloadMenu();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Adds a menu item unless the menu already contains one with the same ID.
	 *
	 * @param menu      The menu to add the item to.
	 * @param itemid    The menu item's ID value.
	 * @param titleid   The string resource ID of the menu item's title.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemid, int titleid) {
		// Menu ids 11 to 19 are the ones that onContextItemSelected switches on. Checking for an
		// existing id keeps an entry from being added twice.
		if(menu.findItem(itemid) == null)
			menu.add(0, itemid, 0, titleid);
	}

	/**
	 * Called with -1 from onCreate and with the toolbar text color from onToolbarSwatchReady.
	 */
	private void applyIconColor(int newcolor) {
		// 0xffffffff is -1 as an int. For that value the color comes from the toolbar theme's text
		// color. If the theme attribute resolves to 0, iconColor keeps its previous value.
		if(newcolor == 0xffffffff) {
			// -1 means "determine the color from the toolbar theme"
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(theme != 0) {
				Context theme_res = ThemeUtils.createThemedContext(this, theme);
				newcolor = ThemeUtils.getTextColor(theme_res);
				iconColor = newcolor;
			}
		}
		else
			iconColor = newcolor;

		// Play and pause icons are tinted with SRC_IN, which keeps their shape and replaces their
		// color. The five text views below get the same color as plain text.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if(iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if(iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.time_current);
		if(tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.status_text);
		if(tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.time_total);
		if(tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.track_text);
		if(tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.date_text);
		if(tv != null)
			tv.setTextColor(iconColor);
	}

	/**
	 * Starts the audio service and binds to it if not already bound.
	 *
	 * @param intent An intent specifying the action of the playback operation.
	 */
	private void startAudioService(Intent intent) {
		// startService runs on every call, so the service keeps running after this activity
		// unbinds. Binding happens only when not yet bound. An existing binding fires no new
		// onServiceConnected, so updateSeekBar is called directly instead.
		startService(intent);
		if(!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Updates the status text with the label of the indicated cache status.
	 */
	private void showCacheState(CacheItem.CacheStatus status) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if(statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its label.
			if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Updates the download progress bar, showing it only while the download is incomplete.
	 */
	private void showDownloadProgress(int progress, int max) {
		// The bar is visible only while progress is below max. For example, 50 of 100 shows it,
		// while 100 of 100 or 120 of 100 hides it.
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts playing the current track using the indicated strategy.
	 */
	private void playTrack(PlayMode playmode) {
		// Nothing happens without a playlist or with an invalid trackIndex, such as -1.
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// The service gets this activity's playlist with player type 2 and autoplay before any
		// PLAY intent is sent. A PLAY intent for trackIndex therefore refers to the same list the
		// user sees.
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
			return;

		final Context ctx = this;
		// Local files, assets, live streams and non-downloadable items always go straight to the
		// service. The cache-based choice below applies only to downloadable, non-live items.
		if(item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
			// Play local or external files directly, and stream live streams and remote items that
			// cannot be downloaded
			Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			// Playback starts at the seek bar's current value. That value is also saved to the
			// cache, so the stored progress matches where playback resumes.
			int seekto = getSeekProgress();
			i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekto);

			if(audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekto);
			// Remote items in this branch are labelled STREAMING; local files and assets are
			// labelled PLAYING.
			CacheItem.CacheStatus status = item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
			showCacheState(status);

			startAudioService(i);
		}
		else if(!item.isLiveStream() && item.isDownloadable()) {
			// Downloadable tracks are either played from the cache, streamed or downloaded
			if(audioCacheService != null) {
				// A downloaded track is played whatever playmode says, because the service can
				// load it from the cache.
				if(audioCacheService.isDownloaded(item.uri)) {
					// If a track is cached, start the service so it can load it from the cache
					Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int seekto = getSeekProgress();
					i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekto);

					audioCacheService.setProgress(item.uri, seekto);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					// If the service is still streaming this same URI, the label stays STREAMING
					// instead of PLAYING.
					if(audioService != null && audioService.getCurrentItem() != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming())
						status = CacheItem.CacheStatus.STREAMING;
					showCacheState(status);

					startAudioService(i);
				}
				else if(playmode == PlayMode.STREAM) {
					// User has asked that the item be streamed, so do that
					Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int seekto = getSeekProgress();
					i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekto);

					audioCacheService.setProgress(item.uri, seekto);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
					// The reverse case: if the service already plays this URI from the cache, the
					// label is PLAYING even though STREAM was asked for.
					if(audioService != null && audioService.getCurrentItem() != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isCached())
						status = CacheItem.CacheStatus.PLAYING;
					showCacheState(status);

					startAudioService(i);
				}
				else {
					// User has asked that the item be downloaded to disk and played
					if(canQueueDownload(item.uri)) {
						String uri = item.uri;
						if(uri != null && uri.length() > 0) {
							if(StorageUtils.isExternalStorageAvailable()) {
								// The seek position is stored before the download starts. A failed
								// start, where download returns false, shows an error toast.
								audioCacheService.setProgress(item.uri, getSeekProgress());
								if(!audioCacheService.download(uri, true))
									Toast.makeText(ctx, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(ctx, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
				Toast.makeText(ctx, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Whether or not an item in the cache can be downloaded.
	 *
	 * @param uri The item's file URI.
	 *
	 * @return A value of true if the item can be queued for download, false if not.
	 */
	private boolean canQueueDownload(String uri) {
		// With no cache service, nothing can be queued.
		if(audioCacheService == null)
			return false;
		// For example, NONE, CANCELLED or ERROR allow a new download, while QUEUED, DOWNLOADING,
		// DOWNLOADED or PLAYING do not. PAUSED and STREAMING are not excluded.
		final CacheItem.CacheStatus status = audioCacheService.getState(uri);
		return (status != CacheItem.CacheStatus.QUEUED) &&
				(status != CacheItem.CacheStatus.DOWNLOADING) &&
				(status != CacheItem.CacheStatus.DOWNLOADED) &&
				(status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Updates the UI to display the indicated track's information.
	 */
	private void showTrack(int newTrackIndex) {

		// Discard the change if this isn't a valid index into the playlist
		if(playlist == null)
			return;
		// When getItem yields no item for the index, the method returns before trackIndex changes,
		// so the previous track stays shown.
		AudioItem item = playlist.getItem(newTrackIndex);
		if(item == null)
			return;

		trackIndex = newTrackIndex;

		// Reload track metadata
		String title = item.title, desc = item.description, datetext = "";
		if(item.date != null && item.date.length() > 0) {
			// A parsable date is shown relative to now, at minute resolution, with abbreviated
			// units and month. A date DateParser cannot read is shown as the raw string.
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if(date != null)
				datetext = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				datetext = item.date;
		}

		TextView tv = (TextView) findViewById(R.id.title_text);
		if(tv != null) {
			tv.setText(title);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null) {
			// The track label is 1-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the
			// x_of_y string.
			String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(tv != null) {
				tv.setText(track);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(tv != null)
				tv.setVisibility(View.GONE);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if(datetext != null && datetext.length() > 0) {
			if(tv != null) {
				tv.setText(datetext);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(tv != null)
				tv.setVisibility(View.GONE);
		}

		tv = (TextView) findViewById(R.id.description_text);
		// A null description is replaced by the no_description string, so the view never shows an
		// empty field for it.
		if(desc == null)
			desc = getString(R.string.no_description);
		if(tv != null)
			tv.setText(desc);

		// artist is the empty string here, so the else branch runs and the artist heading, line
		// and text are always hidden.
		String artist = "";
		TextView artistheading = (TextView) findViewById(R.id.artist_heading);
		View artist_line = findViewById(R.id.artist_line);
		tv = (TextView) findViewById(R.id.artist_text);
		if(artist.length() > 0) {
			if(artistheading != null)
				artistheading.setVisibility(View.VISIBLE);
			if(artist_line != null)
				artist_line.setVisibility(View.VISIBLE);
			if(tv != null) {
				tv.setText(artist);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(artistheading != null)
				artistheading.setVisibility(View.GONE);
			if(artist_line != null)
				artist_line.setVisibility(View.GONE);
			if(tv != null)
				tv.setVisibility(View.GONE);
		}

		// Refresh the cached status shown for the track
		refreshCacheStatus(item.uri);

		// Hide the download progress bar unless the item is currently downloading
		if(getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The bar's maximum is the item duration times 1000: a duration of 90 gives a maximum of
		// 90000. A duration of 0 or less leaves both the maximum and the total time text as they
		// were.
		if(item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if(getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// The saved position is shown once the maximum is set; syncWithService may then overwrite
		// it with the service's live state.
		restoreSavedProgress(item.uri);

		// The menu is updated before syncWithService, which can then replace the restored progress
		// and status with the service's live state for this track.
		updateGotoTrackItem();
		updateDownloadMenu();
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")",
						"Show Track", title);
	}

	/**
	 * True when the service holds this playlist, whatever track it is on. isPlayingCurrentTrack
	 * also requires the service's index to equal trackIndex, and isCurrentTrack compares only the
	 * playlist's own current index.
	 */
	private boolean isPlayingPlaylist() {
		if(audioService == null || playlist == null)
			return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if(audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getState(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrack() {
		if(playlist == null)
			return false;
		return playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if(audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getState(uri);
		// Unlike isDownloading, this also counts QUEUED.
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isPlayingCurrentTrack() {
		if(audioService == null || playlist == null)
			return false;

		return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Compares against the visible track's URI, not the service's item. An empty or null URI never
	 * matches, so the "" from getCurrentUri is excluded.
	 */
	private boolean isNowPlaying(String uri) {
		if(uri == null || uri.length() == 0)
			return false;
		return uri.equals(getCurrentUri());
	}

	private CacheItem.CacheStatus getCacheStatus(String uri) {
		if(audioCacheService != null)
			return audioCacheService.getState(uri);
		// NONE stands for "unknown" while the cache service is unbound.
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Pauses playback if the visible track is the one loaded into the audio service.
	 */
	private void pausePlayback() {
		// PAUSED is written to the cache before the PAUSE intent is sent, so the stored state is
		// already correct when the service's STATE_CHANGED broadcast arrives.
		if(isPlayingCurrentTrack()) {
			if(audioCacheService != null)
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		// These ids are the context menu entries that onCreateContextMenu adds with
		// addMenuItemIfMissing.
		switch(item.getItemId()) {
			case 15:	// Play
				playTrack(playbackMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19467");
				return true;
			case 14:	// Stream
				playTrack(PlayMode.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19467");
				return true;
			case 12:	// Download
				// When the cache service is unbound, the same request goes as a DOWNLOAD intent
				// with AUTOPLAY false. The service is started by the intent.
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case 11:	// Download and play
				if(playlist == null)
					return true;
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if(trackItem == null)
					return true;
				// playIntent is built for the visible track and passed to the cache service,
				// either directly or as the AUTOPLAY_INTENT extra, together with an autoplay
				// request.
				final int nextId = RequestCodes.next();
				final PendingIntent playIntent = Podcast19467.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, nextId);

				if(audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
				else {
					i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
					i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
					startService(i);
				}

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19467");
				return true;
			case 18:	// Rewind
				// The service is rewound to 0 whenever it holds this playlist. The stored progress
				// cleared is that of the playlist's current item, and the on-screen reset happens
				// only when that item is also the visible track.
				if(isPlayingPlaylist()) {
					audioService.seekTo(0);

					// Also update the disk cached item
					if(audioCacheService != null) {
						if(playlist != null) {
							AudioItem itemr = playlist.getCurrentItem();
							if(itemr != null)
								audioCacheService.setProgress(itemr.uri, 0);
						}
					}

					// Also update the UI if this is the same track being played...
					if(getSeekBar() != null) {
						if(isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 16:	// Pause
				if(isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17:	// Stop
				if(isPlayingPlaylist()) {
					i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			case 19:	// Delete
				if(audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
				else {
					i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
					startService(i);
				}
				return true;
			// Cancelling needs a bound cache service; unlike the other entries, there is no intent
			// fallback.
			case 13:	// Cancel download
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast19467_activity_title);

		// Inflate the playback controls into their ViewStub
		ViewStub vw = (ViewStub) findViewById(R.id.music_controls);
		if(vw != null) {
			vw.setLayoutResource(R.layout.episode_controls);
			vw.setInflatedId(View.NO_ID); // Keep the inflated layout's own ID
			View v = vw.inflate();
			if(v == null)
				vw.setVisibility(View.GONE);
		}

		// Attach the play and pause button data
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Each button gets a click listener, and registering it for the context menu makes a long
		// press open the playback menu built in onCreateContextMenu.
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		if(podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast19467");

		if(savedInstanceState != null) {
			// The restored index is kept in trackIndex, so onStart shows that track once the
			// playlist is available.
			trackIndex = savedInstanceState.getInt("Track");

			// Show the restored track if a playlist is already available
			if(playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if(playlist != null && trackIndex == -1) {
			Intent i = getIntent();
			if(i != null) {
				int intentTrackNo = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19467_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackNo);
			}
		}

		final LinearLayout lay = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, lay);

		// While this activity is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyIconColor to take the color from the toolbar theme, until
		// onToolbarSwatchReady supplies one.
		applyIconColor(0xffffffff);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both a bound cache service and a playlist, the menu has only its header.
		if(audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable tracks not yet downloaded get download, cancel and stream entries. All
			// other tracks get Play, Pause and Stop entries from the else branch.
			if(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {

				// Offer "download and play" and a plain download when downloading is possible
				if(canDownload && canQueueDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentUri()))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheItem.CacheStatus status;
				boolean showstream;
				String currentUri = getCurrentUri();
				if(audioCacheService != null) {
					status = audioCacheService.getState(currentUri);
					// Stream is offered only when the track is not already streaming, downloading,
					// downloaded, playing or paused.
					showstream = status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED;
				}
				else
					showstream = false;

				if(showstream)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else {
				// With no service, isPlayingCurrentTrack is false, so Play is always added here.
				if(audioService == null) {
					if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else {
					if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if(isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the seek bar is past 0.
			if(seekBar != null) {
				if(seekBar.getProgress() > 0)
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any track whose file is downloaded.
			if(audioCacheService.isDownloaded(getCurrentUri()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept in fields, so updateDownloadMenu and updateGotoTrackItem can
		// change their visibility later without a menu reference.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) {
			// Sharing is enabled. Always show the button in the action bar:
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove sharing option if not enabled
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout lay = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, lay);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives a new intent from other components of the app, such as the notification area. If a new
	 * TRACK_INDEX was specified, we force a showTrack() to display the indicated track.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if(newIntent != null) {
			setIntent(newIntent);

			// A playlist from the manager replaces the current one; a null result keeps the old
			// one.
			Playlist pl = Podcast19467_PlaylistManager.getCurrentPlaylist();
			if(pl != null)
				playlist = pl;

			// The track is shown only when the intent carries TRACK_INDEX. Otherwise the visible
			// track stays as it is.
			int intentTrackNo = newIntent.getIntExtra("TRACK_INDEX", -1);
			if(intentTrackNo != -1)
				showTrack(intentTrackNo);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			case R.id.share:
				String text = "";
				// The activity title is the subject only without a playlist. With a playlist it
				// becomes text, which stays empty when there is no visible track.
				String subject = getTitle().toString();
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						// Write "title (artist, album, date) uri"
						String title = trackItem.title, artist = trackItem.artist, album = trackItem.album, date = trackItem.date;
						boolean has_artist = artist != null && artist.length() > 0;
						boolean has_album = album != null && album.length() > 0;
						boolean has_date = date != null && date.length() > 0;
						if(has_artist || has_album || has_date) {
							String newtitle = title + " (";
							if(has_artist) {
								newtitle += artist;
								if(has_album)
									newtitle += ", " + album;
								if(has_date) {
									final Date datevalue = DateParser.parse(date);
									if(datevalue != null)
										newtitle += ", " + DateUtils.formatDateTime(this, datevalue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(has_album) {
								newtitle += album;
								if(has_date) {
									final Date datevalue = DateParser.parse(date);
									if(datevalue != null)
										newtitle += ", " + DateUtils.formatDateTime(this, datevalue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(has_date) {
								final Date datevalue = DateParser.parse(date);
								if(datevalue != null)
									newtitle += DateUtils.formatDateTime(this, datevalue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							title = newtitle + ")";
						}

						text = title + " " + trackItem.uri;
					}
					subject = text;
				}

				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// The text is wrapped by the listening_to format string and sent through the
				// system share chooser.
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(i);
				return true;
			case R.id.stop:
				if(isPlayingPlaylist()) {
					i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			case R.id.rewind:
				if(isPlayingPlaylist()) {
					audioService.seekTo(0);

					// Also update the disk cached item
					if(audioCacheService != null) {
						if(playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if(currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					// Also update the UI if this is the same track being played...
					if(getSeekBar() != null) {
						if(isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.download:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if(audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
				else {
					i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUri());
					startService(i);
				}
				return true;
			case R.id.goto_current_track:
				if(playlist != null) {
					// -1 means the playlist has no current track; a toast then says so, or says
					// that there is no playlist.
					int playingTrackNo = playlist.getCurrentIndex();
					if(playingTrackNo != -1) {
						showTrack(playingTrackNo);
						return true;
					}
				}
				Toast.makeText(this, (playlist == null ? R.string.error_no_playlist : R.string.no_current_track), Toast.LENGTH_LONG).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null) {
			if(playlist != null && audioService != null) {
				// Only show this if the service plays this playlist and its current track isn't the
				// visible one
				boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current_track = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(is_same_playlist && current_track != -1 && current_track != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		if(canDownload && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable;
			if(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri))
				downloadable = true;
			else
				downloadable = false;

			if(downloadItem != null)
				downloadItem.setVisible(downloadable && canQueueDownload(uri));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			if(deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
		}
		else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can restore the visible track after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched only when none is held, so an instance adopted from the service
		// in audioConnection is kept across stop and start.
		if(playlist == null)
			playlist = Podcast19467_PlaylistManager.getCurrentPlaylist();
		if(playlist != null) {
			if(trackIndex != -1)
				showTrack(trackIndex);
			else {
				// If this activity was created from an intent, show the track named by that intent
				Intent intent = getIntent();
				if(intent != null) {
					int intentTrackNo = intent.getIntExtra("TRACK_INDEX", -1);
					if(intentTrackNo != -1)
						showTrack(intentTrackNo);
				}
			}
		}

		// The preference is read on every start, so a change made in PodcastPreferences applies
		// when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed; it is
		// started explicitly only when the user plays something.
		if(!audioBound && !audioBinding) {
			audioBinding = true;
			Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound with BIND_IMPORTANT. When it is already
		// bound, its cache files are reloaded instead of binding again.
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if(cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast19467_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so every start has exactly one registration.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if(audioCacheServiceReceiver == null) {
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
			if(audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// The seek bar is synced from whatever is known now; the audio connection syncs again once
		// the service binds.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before the service reference is cleared below; afterwards there is
		// nothing to save through.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbinding also covers a binding still in progress, so a connection requested in onStart
		// is released even if it never connected.
		if(audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if(cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing the cached views stops progressUpdater at its next tick and makes the next
		// lookup find fresh views.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int textColor) {
		// A vibrant color of -1 leaves the control and header backgrounds unchanged; the text
		// color is applied in every case.
		if(vibrant != 0xffffffff) {
			swatchColor = vibrant;
			LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
			if(lay != null)
				lay.setBackgroundColor(swatchColor);
			lay = (LinearLayout) findViewById(R.id.episode_header);
			if(lay != null)
				lay.setBackgroundColor(swatchColor);
		}

		applyIconColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Displays the indicated text in the status text view.
	 */
	private void showStatus(String status) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(status);
	}

	/**
	 * Gets the file URI of the currently visible track.
	 */
	private String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex. Callers
		// compare it only against non-empty URIs.
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Reflects the cached status of the indicated track.
	 */
	private void refreshCacheStatus(String uri) {
		// Update current track's cached status on screen.
		if(audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getState(uri);
			showCacheState(status);
		}
	}

	/**
	 * Hides the download progress bar.
	 */
	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Shows the saved seek position of the indicated track, or 0 when it has none.
	 */
	private void restoreSavedProgress(String uri) {
		// Does nothing while the cache service is unbound, so the bar keeps its current value.
		if(audioCacheService != null) {
			int seekProgress = audioCacheService.getProgress(uri);
			if(seekProgress > 0) {
				if(getSeekBar() != null) {
					// The maximum is raised when the saved position lies beyond it. For example, a
					// maximum of 90000 with a saved 120000 becomes 120000, which keeps setProgress
					// from clamping.
					seekBar.setMax(Math.max(seekBar.getMax(), seekProgress));
					seekBar.setProgress(seekProgress);
					setCurrentTime(TimeFormatter.formatTime(seekProgress));
				}
			}
			else if(getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Shows the indicated total time in the time view.
	 */
	private void setTotalTime(String text) {
		if(totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void updateGotoTrackItem() {
		if(gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			// The item is shown when the service holds this playlist but the visible track is not
			// the playlist's current one. The menu is invalidated only when this visibility
			// changes.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if(isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the visibility of the download, cancel download and delete options menu items.
	 */
	private void updateDownloadMenu() {
		// Invalidate the options menu only if a visibility actually changed

		boolean needsUpdate = false;
		// Without a cache service or playlist, all three download items are hidden.
		if(audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable;
			if(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri))
				downloadable = true;
			else
				downloadable = false;

			if(downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean shouldBeVisible = downloadable && canQueueDownload(uri);
				if(visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}

			if(cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				// Cancel is shown only while DOWNLOADING; a track that is only QUEUED does not
				// show it here.
				final boolean shouldBeVisible = downloadable && isDownloading(uri);
				if(visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}

			if(deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
				if(visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		}

		if(needsUpdate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the indicated time in the current time view.
	 */
	private void setCurrentTime(String text) {
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void syncWithService() {
		// Mirrors the STATE_CHANGED handler, but reads the state directly from the service.
		// showTrack calls it, so a newly shown track matches the service at once without waiting
		// for a broadcast.
		if(audioService != null && isPlayingCurrentTrack()) {
			AudioService.PlaybackState newState = audioService.getPlaybackState();

			updatePlayControls(audioService.isPlaying());
			if(newState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();

				String currentUri = getCurrentUri();
				CacheItem.CacheStatus prevStatus = CacheItem.CacheStatus.PLAYING;
				CacheItem.CacheStatus realStatus = resolveCacheState(currentUri, prevStatus);
				showCacheState(realStatus);
			}
			else if(newState == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheState(CacheItem.CacheStatus.PAUSED);
			}
			else if(newState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();

				String currentUri = getCurrentUri();
				CacheItem.CacheStatus prevStatus = CacheItem.CacheStatus.STOPPED;
				CacheItem.CacheStatus realStatus = resolveCacheState(currentUri, prevStatus);
				showCacheState(realStatus);
			}
			else if(newState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if(playlist != null) {
					AudioItem titem = playlist.getItem(trackIndex);
					if(titem != null && titem.isDownloadable() &&
							(audioCacheService == null || !audioCacheService.isDownloaded(titem.uri))) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
		}
		else if(audioService != null) {
			// A bound service on another track leaves the visible one idle: the play button is
			// shown and the blinking stops.
			updatePlayControls(false);
			stopBlink();
		}
	}

	/**
	 * Gets the mini-player's seekbar if it exists.
	 */
	private SeekBar getSeekBar() {
		// The seek bar is looked up once and cached; onStop clears the cache.
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Gets the user's selected seek progress value.
	 */
	private int getSeekProgress() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
		// Without a seek bar, playback starts at 0.
		return 0;
	}

	/**
	 * Resets the seekbar to 0 and the current time back to 0:00.
	 */
	private void resetSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar's range, progress and listener with the audio service and the saved
	 * progress of the visible track.
	 */
	private void updateSeekBar() {
		// The seek bar is always looked up again, so a view replaced since the last call is picked
		// up.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean isCurrent = isPlayingPlaylist() && audioService.currentTrackIndex == trackIndex;
			// For a prepared service on this track, the range, position and total time all come
			// from the service. progressUpdater is scheduled a second later only while playing.
			if(audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());

				int seekto = audioService.getPosition();
				if(seekto > 0) {
					seekBar.setProgress(seekto);
					setCurrentTime(TimeFormatter.formatTime(seekto));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Update the total time too...
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Otherwise the saved cache progress is shown, or 0 when there is none or the
				// cache is unbound.
				AudioItem item = null;
				if(playlist != null)
					item = playlist.getItem(trackIndex);
				if(audioCacheService != null && item != null) {
					// Display the track's last saved seek position if we know it.
					int progress = audioCacheService.getProgress(item.uri);
					if(progress > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), progress));
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// The listener is replaced on every call. Only user drags act: they seek the service
			// when it holds this track, and always update the time text and the stored progress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(!fromUser)
						return;
					if(audioService != null) {
						boolean isCurrent = isPlayingPlaylist() && audioService.currentTrackIndex == trackIndex;
						if(isCurrent)
							audioService.seekTo(progress);

						// Always update the current time display
						setCurrentTime(TimeFormatter.formatTime(progress));

						// Also update the disk cached item
						if(audioCacheService != null)
							audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Update the visibility of the play/pause buttons too...
			updatePlayControls(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * For example, a cache state of DOWNLOADED returns DOWNLOADED, while NONE, or an unbound
	 * cache, returns prevStatus, such as PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String currentUri, CacheItem.CacheStatus prevStatus) {
		CacheItem.CacheStatus realStatus;
		if(audioCacheService != null)
			realStatus = audioCacheService.getState(currentUri);
		else
			realStatus = CacheItem.CacheStatus.NONE;

		// Fall back to the given status when the cache has no state for the item
		if(realStatus != CacheItem.CacheStatus.NONE)
			return realStatus;

		return prevStatus;
	}

	/**
	 * Starts blinking the current time view.
	 */
	private void startBlink() {
		if(blinkController != null)
			blinkController.start();
	}

	/**
	 * Stops the time view's blinking (if running), and makes the current time view visible.
	 */
	private void stopBlink() {
		// Blinking is stopped only once currentTimeView has been looked up, which setCurrentTime
		// does. Stopping also forces the view visible, whatever the last blink left.
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Returns the activity title used for analytics.
	 */
	@SuppressWarnings("SameReturnValue")
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19467_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Shows the pause button while playing and the play button otherwise, and sets the matching
	 * click handler on the buttons view.
	 */
	private void updatePlayControls(boolean paused) {
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// Update the onclick handler to save doing an if inside an onclick()...
		if(buttonsView != null)
			buttonsView.setOnClickListener(paused ? this.pauseClickListener : this.playClickListener);

		if(playButton != null)
			playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
	}
}
