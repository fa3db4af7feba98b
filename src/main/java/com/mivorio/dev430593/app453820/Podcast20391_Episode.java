/*
 * An Android screen that shows one episode of a podcast playlist, with play and pause controls, a
 * seek bar, elapsed and total time, and a status line for playback and cache state. onStart binds
 * to AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds both and unregisters the receivers. The connection callbacks reconcile
 * this screen's playlist with the service's playlist, and the receivers keep the buttons, seek
 * bar, status text and option menu in step with playback, download and cache events for the
 * displayed file. State is shared through playlist, trackIndex, the two service references and
 * lazily looked-up views, and most actions first check that the service is on the same playlist
 * and track. showTrack is the central path: it fills in the episode details and then refreshes
 * status, progress, menus and playback state.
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
 * Extends MivorioActivity and overrides its hooks for layout, toolbar, analytics and parent
 * reachability. It also calls that class's three-argument onCreateOptionsMenu.
 */
public class Podcast20391_Episode extends MivorioActivity {
	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to name the analytics event.
	 */
	int podcastId = -1;
	/**
	 * Index of the displayed episode in playlist, or -1 before showTrack accepts an index that has
	 * an item. onSaveInstanceState stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShare = false;
	/**
	 * Starts as STREAM and is replaced in each onStart from PodcastPreferences. The play button
	 * and context item 15 use it, while context item 14 forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Null unless the audio connection has delivered a live service. Most helpers null-check it
	 * before use.
	 */
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
	 * time while a connection is pending.
	 */
	private boolean audioConnecting;
	/**
	 * This screen's playlist. When the service holds an equivalent list, the connection callback
	 * swaps in the service's instance, so both then share one object and its current index.
	 */
	private Playlist playlist;
	/**
	 * Holds the palette colour last applied to the controls and header backgrounds.
	 */
	private int swatchColor;

	/**
	 * Null unless the cache connection has delivered a live service. Cache-dependent menus and
	 * status lookups fall back when it is null.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private boolean cacheConnecting;

	/**
	 * Each receiver is non-null only while registered. onStop unregisters it and clears the field,
	 * so the next onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Gates the download, cancel and delete option items in onPrepareOptionsMenu and the download
	 * entries of the context menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * Cached seek bar. It is cleared in onStop and looked up again by getSeekBar and
	 * updateSeekBar.
	 */
	private SeekBar seekBar;
	/**
	 * Posts the delayed status refresh that runs after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and texts. It starts semi-transparent white and is replaced by
	 * applyToolbarColor.
	 */
	private int toolbarColor = 0xdfffffff;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and are null before the menu exists,
	 * so every update guards them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped on every blink tick so the elapsed-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	private TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * Listener instances are reused, so updatePlayPauseButtons can move them between views.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. If get() yields null, nothing is
			// marked as bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				// update seek bar
				updateSeekBar();
				// Four cases: the service has no list, so it takes ours; it has an equivalent
				// list, so we adopt its instance; it is busy with a different list, so it is left
				// alone; otherwise it is idle on a different list and takes ours.
				if (playlist != null) {
					Playlist actualPlaylist = audioService.getPlaylist();
					if (actualPlaylist == null || actualPlaylist.size() == 0) {
						// switch playlist to this
						audioService.setPlaylist(playlist);
						// Player type 2 marks the list as driven by this episode screen.
						// AudioServiceReceiver treats state broadcasts with any other player type
						// as not ours.
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(actualPlaylist)) {
						// this playlist and service playlist are functionally
						// the same. Just replace current one with service one
						playlist = actualPlaylist;
					} else if (actualPlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| actualPlaylist.playbackState == AudioService.PlaybackState.Playing
							|| actualPlaylist.playbackState == AudioService.PlaybackState.Paused) {
						// do nothing. Leave playlist alone.
					} else {
						// Replace playlist with this one
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so onPrepareOptionsMenu recomputes goto-track
					// visibility against the bound service.
					supportInvalidateOptionsMenu();
					// When the displayed track is the playlist's current one and the service is
					// paused on that same item, the elapsed time starts blinking to show the
					// pause.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem showingItem = playlist.getCurrentItem();
							if (showingItem != null && showingItem.isSameAs(audioService.getCurrentItem())) {
								// show the paused state
								startBlinking();
							}
						}
					}
				} else {
					// No playlist yet. The screen adopts the service's list only if it is
					// non-empty, of player type 2, and tagged with this activity's class name or a
					// fragment of it.
					Playlist actualPlaylist = audioService.getPlaylist();
					if (actualPlaylist != null && actualPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						// Use the service's playlist
						String activityClass = getClass().getName();
						if (activityClass.equals(actualPlaylist.className) || activityClass.contains(actualPlaylist.classNameFragment)) {
							playlist = actualPlaylist;
							// Shows the service's current track, which also sets trackIndex.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioConnecting is left as it is, so onStart does not rebind until onStop has
			// cleared it.
			audioBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			if (audioCache != null) {
				// Makes "audio_cache.dat" the current cache file and merges the per-podcast file
				// into it. AudioCacheServiceReceiver refreshes the menu when LOADED arrives for
				// either name.
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast20391_cache.dat");
				// Update status
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// When the service is already on this track of an equivalent playlist,
						// updateSeekBar has shown the live position. The saved progress is applied
						// only in the other case, so it does not overwrite that position.
						boolean restored = false;
						if (audioService != null) {
							Playlist serviceList = audioService.getPlaylist();
							restored = playlist.isSamePlaylist(serviceList)
									&& audioService.currentTrackIndex == trackIndex;
						}
						if (!restored) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Each run shows the elapsed time when blinkVisible is true and hides it otherwise, then flips
	 * the flag, so successive runs alternate. stopBlinking forces the text visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position about once a second. It reposts itself only while the service is
	 * playing, so pausing ends the loop. updateSeekBar makes the first post.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				// The bar moves only when the service is on an equivalent playlist and on this
				// track. When another track is playing, the loop keeps polling without touching
				// the bar.
				boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				isCurrent = isCurrent && audioService.currentTrackIndex == trackIndex;
				if (isCurrent) {
					int position = audioService.getPosition();
					// A position of 0 or less shows 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the preference play mode read in onStart.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20391");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Shows exactly one of play or pause. The surrounding buttons view gets the listener for the
	 * opposite action, so tapping it toggles playback. Views are looked up lazily because a field
	 * may still be null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// True only when the displayed index is the playlist's current index and the
				// broadcast item matches that current item.
				boolean showingSameItem = playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem());
				// A broadcast for another player type, or one without a playlist or matching item,
				// returns the screen to idle: progress 0, play button shown, no blinking.
				if (playerType != 2 || playlist == null || item == null || !showingSameItem) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				} else {
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					CacheItem.CacheStatus statusToSet = null;
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// Prefers the state recorded in the cache and falls back to PLAYING when
						// the cache reports NONE or is unbound.
						statusToSet = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						// Blink the current time while paused
						startBlinking();
						statusToSet = CacheItem.CacheStatus.PAUSED;
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						// Same rule as for Playing, with STOPPED as the fallback. setStatusText
						// shows STOPPED as empty text.
						statusToSet = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Show buffering while a remote file that is not cached is prepared
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (audioCache == null || !audioCache.isDownloaded(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (statusToSet != null) {
						setStatusText(statusToSet);
					}
					// The goto-track item is re-evaluated only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// Ignores positions for any file other than the displayed one.
				if (isCurrentFile(filename)) {
					// Get position
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

					// Update seek bar
					if (getSeekBar() != null) {
						// getSeekBar has just filled the field, so it is read directly.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Store position
					if (audioCache != null) {
						// Saving the position lets restoreProgress show it when this track is
						// displayed again.
						audioCache.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				// Display new details
				int newIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// A missing index arrives as -1. showTrack ignores any index without an item. An
				// index from another playlist is ignored too.
				if (isPlayingThisPlaylist() && newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// Error
				if (audioService != null) {
					// The error is shown only while bound to the audio service.
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				/* Only show progress for the file of the displayed track. */
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				// Progress is shown only for the displayed episode's URI. The non-empty check
				// keeps a broadcast without a URI from matching.
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFile())) {
					long received = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					// With a known total, the status reads as received of total and the bar uses
					// TimeFormatter.toProgressValue units. For example, when received equals
					// total, progress equals max and the bar is hidden.
					if (total > 0) {
						// Use bytes received out of total bytes for size status
						String status = TimeFormatter.formatProgress(context, received, total,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						int progress = TimeFormatter.toProgressValue(received);
						int max = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						// Without a total, only the received size is shown and the progress bar is
						// not touched.
						String status = TimeFormatter.formatBytes(context, received,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				// Obtain the filename
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Refreshes the menu when either the shared or the per-podcast cache file has
				// loaded.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast20391_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					// A download has started, so the download and cancel items change visibility.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					/*
					 * Store the current position with the "DOWNLOADED" status
					 */
					CacheItem.CacheStatus statusToSave = CacheItem.CacheStatus.DOWNLOADED;
					if (fromUri != null && audioCache != null
							&& playlist != null) {
						// Takes the live position only when the service is on this track of an
						// equivalent playlist.
						int position = -1;
						if (isCurrentlyPlaying()) {
							position = audioService.getPosition();
						}
						// A position of -1 means the audio service is not on this track. In that case only
						// the DOWNLOADED status is stored, and the saved position is kept.
						if (position != -1) {
							// Stores the position together with DOWNLOADED, so the status and
							// resume point change in one call.
							audioCache.setProgressWithState(fromUri, position, statusToSave);
						} else {
							audioCache.setState(fromUri, statusToSave);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Shows the deleted text for 4500 ms, then recomputes the status: playing
						// or paused from the service, otherwise the cache state for the displayed
						// file.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								/*
								 * We display DELETED status for a while then
								 * display the appropriate status
								 */
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (audioCache != null) {
										setStatusText(audioCache.getState(getCurrentFile()));
									}
								} else if (audioCache != null) {
									setStatusText(audioCache.getState(getCurrentFile()));
								}
								// Refreshes the menus after the delay so the delete item can
								// disappear and the download item can return.
								updateMenuItems();
							}

						}, 4500);
					}

					Toast.makeText(Podcast20391_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentFile())) {
					// Update status
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusString != null) {
						// The extra carries a CacheStatus constant name, which is turned back into
						// the enum.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns the URI of the displayed item, or an empty string when there is no playlist or no
	 * item at trackIndex. Every receiver compares broadcast URIs with this value.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				file = item.uri;
			}
		}
		return file;
	}

	/**
	 * Does nothing while the cache is unbound. The status then keeps its previous text.
	 */
	private void updateStatusFor(String filename) {
		if (audioCache != null) {
			setStatusText(audioCache.getState(filename));
		}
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
	 * Brings the three download-related items into line with the cache. Download shows for remote,
	 * not-downloaded, downloadable files. Cancel shows while DOWNLOADING. Delete shows for remote,
	 * downloaded files. The menu is invalidated only when a visibility actually changed.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCache != null && playlist != null) {
			String filename = getCurrentFile();
			boolean cacheable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// cacheable means the item is remote and not yet in the cache. It is a precondition
			// for both the download and cancel items.
			if (item != null && item.isRemote() && !audioCache.isDownloaded(filename)) {
				cacheable = true;
			}

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean mustBeVisible = cacheable && isDownloadable(filename);
				if (isVisible != mustBeVisible) {
					downloadItem.setVisible(mustBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean mustBeVisible = cacheable && isDownloading(filename);
				if (isVisible != mustBeVisible) {
					cancelDownloadItem.setVisible(mustBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean mustBeVisible = false;
				if (item != null && item.isRemote() && audioCache.isDownloaded(filename)) {
					mustBeVisible = true;
				}
				if (isVisible != mustBeVisible) {
					deleteItem.setVisible(mustBeVisible);
					needInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needInvalidate = true;
				}
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String filename) {
		boolean isDownloading = false;
		if (audioCache != null) {
			isDownloading = audioCache.getState(filename) == CacheItem.CacheStatus.DOWNLOADING;
		}
		return isDownloading;
	}

	/**
	 * True unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. It returns false while
	 * the cache is unbound.
	 */
	private boolean isDownloadable(String filename) {
		boolean isDownloadable = false;
		if (audioCache != null) {
			CacheItem.CacheStatus state = audioCache.getState(filename);
			if (state != CacheItem.CacheStatus.QUEUED
					&& state != CacheItem.CacheStatus.DOWNLOADING
					&& state != CacheItem.CacheStatus.DOWNLOADED
					&& state != CacheItem.CacheStatus.PLAYING) {
				isDownloadable = true;
			}
		}
		return isDownloadable;
	}

	/**
	 * Used by the cancel option item and context entry, so a queued download can also be
	 * cancelled.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		boolean queuedOrDownloading = false;
		if (audioCache != null) {
			CacheItem.CacheStatus state = audioCache.getState(filename);
			queuedOrDownloading = state == CacheItem.CacheStatus.QUEUED
					|| state == CacheItem.CacheStatus.DOWNLOADING;
		}
		return queuedOrDownloading;
	}

	/**
	 * STOPPED and READY show as empty text. Every other status shows its own label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Free-text counterpart of setStatusText, used for buffering, byte progress, error and deleted
	 * messages.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Does nothing until timeCurrent has been looked up. Otherwise it stops the blinker and forces
	 * the text visible, so a stop during a hidden phase does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeCurrent != null) {
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Does nothing while audioService is null. With the service on this track and prepared, the
	 * bar shows the live position and duration and starts the one-second poll. Otherwise it shows
	 * the cached progress. In both cases it installs the drag listener and sets the buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			isCurrent = isCurrent && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
				if (audioService.isPlaying()) {
					/*
					 * Start updating seek bar every second as long as service
					 * is playing
					 */
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// When the service is elsewhere, the saved position is shown instead, and the max
				// is widened to fit it. For example, a saved 90000 with max 60000 sets max to
				// 90000 so the thumb is not clamped.
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCache != null && item != null) {
					int position = audioCache.getProgress(item.uri);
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
			// Replaced on every call. A user drag seeks the service only when it is on this track,
			// but the time text and the cached progress are updated either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						isCurrent = isCurrent && audioService.currentTrackIndex == trackIndex;
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCache != null) {
							audioCache.setProgress(getCurrentFile(), progress);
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
			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Returns the cache's state for the file, or the fallback when the cache is unbound or reports
	 * NONE.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = audioCache != null ? audioCache.getState(filename)
				: CacheItem.CacheStatus.NONE;
		if (status == CacheItem.CacheStatus.NONE) {
			return fallback;
		}
		return status;
	}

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
	 * A saved position greater than 0 is applied. Otherwise the seek bar is reset to 0.
	 */
	private void restoreProgress(String filename) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					// Widens max so a saved position beyond the current max, for example one set
					// before the duration is known, can still be shown.
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Acts only when the service is on this track of an equivalent playlist. The cache is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isCurrent = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		if (audioService != null && isCurrent) {
			if (audioCache != null) {
				audioCache.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The service first takes this playlist with autoplay, then the item decides the path. Local,
	 * asset and live items play directly. A downloaded remote item plays from the cache. STREAM
	 * mode streams. Any other mode downloads first when the file is downloadable. Each play intent
	 * carries the track index, player type 2 and the seek bar position, which is also saved to the
	 * cache.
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
				// Local files, resources and live streams always play directly, whatever the play mode.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					if (audioCache != null) {
						audioCache.setProgress(item.uri, position);
					}
					// A live stream is remote and so shows STREAMING. Local files and assets show
					// PLAYING.
					setStatusText(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							audioCache.setProgress(item.uri, position);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							// If the service is already streaming this same file, the status keeps
							// saying STREAMING instead of PLAYING.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								status = CacheItem.CacheStatus.STREAMING;
							}
							setStatusText(status);

							startAudioService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							audioCache.setProgress(item.uri, position);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								// If the service already holds this file cached, the status says
								// PLAYING instead of STREAMING.
								if (audioService.isCached()) {
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
							setStatusText(status);

							startAudioService(intent);
						} else if (isDownloadable(item.uri)) {
							/*
							 * Download first
							 */
							String filename = item.uri;
							if (filename != null && filename.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// The chosen start position is saved before the download is
									// queued. A false result from download is reported with a
									// toast.
									audioCache.setProgress(item.uri, getSeekPosition());
									boolean added = audioCache.download(filename, true);
									if (!added) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null) {
			pos = seekBar.getProgress();
		}
		return pos;
	}

	/**
	 * Only compares playlists. isCurrentlyPlaying also requires the service's track index to equal
	 * trackIndex.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist());
	}

	private boolean isCurrentlyPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	private CacheItem.CacheStatus getCacheStatus(String filename) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getState(filename);
		}
		return status;
	}

	/**
	 * Compares against the playlist's current index. After the list is adopted from the service,
	 * that index is the service's track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The goto-track item shows when the service is on this playlist but its current track is not
	 * the displayed one. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean mustBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			if (isVisible != mustBeVisible) {
				gotoTrackItem.setVisible(mustBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void startAudioService(Intent intent) {
		// The service is started first, so it is not tied only to this binding, and the same PLAY
		// intent is then used for the bind.
		startService(intent);

		// Bind if not yet bound, else refresh the seek bar
		if (!audioBound) {
			audioConnecting = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20391_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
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
	 * A white palette colour is ignored and the backgrounds keep their colour. The title colour is
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int titleColor) {
		if (paletteColor != 0xFFFFFFFF) {
			swatchColor = paletteColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
			LinearLayout episode_header = (LinearLayout) findViewById(R.id.episode_header);
			if (episode_header != null) {
				episode_header.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * A white title colour means "use the theme". The text colour comes from the toolbar_theme
	 * attribute when it resolves to a non-zero id, otherwise the previous toolbarColor stays. The
	 * colour tints the play and pause icons with SRC_IN and colours the time, status, track and
	 * date texts.
	 */
	private void applyToolbarColor(int titleColor) {
		if (titleColor == 0xFFFFFFFF) {
			int textTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (textTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textTheme));
			}
		} else {
			toolbarColor = titleColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(toolbarColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarColor);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(toolbarColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarColor);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates the controls, registers play, pause and the buttons container for long-press
	 * context menus, resolves podcastId and restores trackIndex. On a new instance playlist is
	 * still null here, so the track is shown in onStart.
	 */
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20391_activity_title);

		// Replace the view stub with inflated layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast20391");
		}

		if (b != null) {
			// Bundle.getInt returns 0 when "Track" is absent.
			trackIndex = b.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// Show the track
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20391_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		/* Load a content ad */
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme-based colour until a palette swatch arrives.
		applyToolbarColor(0xFFFFFFFF);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		/* Load a content ad */
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad again when the base class signals a delayed load.
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Indices without an item, including -1, are ignored and leave trackIndex unchanged. Otherwise
	 * the screen fills in the title, position, date and description, then refreshes status,
	 * download progress, duration, saved progress, menus and playback state.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;
				String title = item.title;
				String description = item.description;

				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						// A parsable date becomes a span relative to now with minute resolution.
						// An unparsable one is shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}
				TextView tv = null;

				tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The count is 1-based. For example, index 2 in a list of 10 gives 3 and 10 as
					// the two arguments.
					String trackString = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (tv != null) {
						tv.setText(trackString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					String inlineDescription = description != null ? description
							: getString(R.string.no_description);
					tv.setText(inlineDescription);
				}

				// artist is an empty literal, so the else branch below hides the artist heading,
				// line and text.
				String artist = "";
				tv = (TextView) findViewById(R.id.artist_heading);
				View view = findViewById(R.id.artist_line);
				tv = (TextView) findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					tv = (TextView) findViewById(R.id.artist_heading);
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					view = findViewById(R.id.artist_line);
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					tv = (TextView) findViewById(R.id.artist_text);
					if (tv != null) {
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					tv = (TextView) findViewById(R.id.artist_heading);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					view = findViewById(R.id.artist_line);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					tv = (TextView) findViewById(R.id.artist_text);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				updateStatusFor(item.uri);

				String filename = item.uri;
				// Hides the progress bar unless this file is downloading, so a bar left over from
				// another track goes away.
				if (getCacheStatus(filename) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// duration is in seconds while positions are in milliseconds. For example, 125
				// sets the max to 125000.
				int duration = item.duration;
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				// Runs after the max is set, so a saved position inside the duration is not
				// clamped.
				restoreProgress(filename);

				updateGotoTrackItem();
				updateMenuItems();

				// Syncs the buttons and status with the service, because no broadcast arrives when
				// merely switching tracks.
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Applies the same rules as the STATE_CHANGED branch of AudioServiceReceiver, but reads the
	 * state directly from the service. When the service is on another track, the screen shows play
	 * and stops blinking. While the service is unbound, nothing changes.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isCurrentlyPlaying()) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				// Blink the current time while paused
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						if (audioCache == null || !audioCache.isDownloaded(currentItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		} else if (audioService != null) {
			updatePlayPauseButtons(false);
			stopBlinking();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps references so later updates can toggle these items without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Goto-track shows when the service is on this playlist and its current index is set and
	 * differs from the displayed one. The download items follow the same rules as updateMenuItems,
	 * except that cancel also covers QUEUED, and all three are hidden when downloadEnabled is
	 * false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean mustBeVisible = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				mustBeVisible = isPlayingThisPlaylist && currentTrack != -1
						&& currentTrack != trackIndex;
			}
			gotoTrackItem.setVisible(mustBeVisible);
		}
		if (downloadEnabled) {
			if (audioCache != null && playlist != null) {
				String filename = getCurrentFile();
				boolean cacheable = false;
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCache.isDownloaded(filename)) {
					cacheable = true;
				}
				if (downloadItem != null) {
					downloadItem.setVisible(cacheable && isDownloadable(filename));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(filename));
				}
				if (deleteItem != null) {
					boolean mustBeVisible = false;
					if (item != null && item.isRemote() && audioCache.isDownloaded(filename)) {
						mustBeVisible = true;
					}
					deleteItem.setVisible(mustBeVisible);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// With a bound cache the download is requested directly. Otherwise a DOWNLOAD
				// intent with the URI and AUTOPLAY false starts the cache service.
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Seeks to 0 and stores 0 for the playlist's current item, which may not be the
				// displayed one. The bar resets only when the service is on the displayed track.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							String filename = currentItem.uri;
							audioCache.setProgress(filename, 0);
						}
					}
					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);

					startService(intent);
				}
				return true;
			// Builds "title (artist, album, date) uri" from whichever parts exist. For example,
			// artist A, no album and a parsable date gives "title (A, date) uri". Without a
			// playlist, the activity title is shared instead.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean artistAvailable = artist != null && artist.length() > 0;
						boolean albumAvailable = album != null && album.length() > 0;
						boolean dateAvailable = date != null && date.length() > 0;
						if (artistAvailable || albumAvailable || dateAvailable) {
							episodeTitle += " (";
							if (artistAvailable) {
								episodeTitle += artist;
								if (albumAvailable) {
									episodeTitle += ", " + album;
								}
								if (dateAvailable) {
									Date d = DateParser.parse(date);
									if (d != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this,
												d.getTime(), DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (albumAvailable) {
								episodeTitle += album;
								if (dateAvailable) {
									Date d = DateParser.parse(date);
									if (d != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this,
												d.getTime(), DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (dateAvailable) {
								Date d = DateParser.parse(date);
								if (d != null) {
									episodeTitle += DateUtils.formatDateTime(this,
											d.getTime(), DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							episodeTitle += ")";
						}
						shareText = episodeTitle + " " + audioItem.uri;
					}
					// If the playlist has no item at trackIndex, shareText is still empty here, so
					// the shared text is built from an empty title.
					title = shareText;
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
						title));
				startActivity(sendIntent);
				return true;
			}
			case R.id.preferences:
				Intent preferences = new Intent(this, PodcastPreferences.class);
				startActivity(preferences);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = null;
		switch (item.getItemId()) {
			// The ids 11 to 19 match the entries that onCreateContextMenu adds.
			case 11:
				// Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						// A fresh request code keeps this pending play intent distinct from
						// earlier ones.
						int requestCode = RequestCodes.next();
						PendingIntent pending = Podcast20391.pendingPlayIntent(this,
								playlist, trackIndex, title, requestCode);
						if (audioCache != null) {
							// The pending intent is handed over so the track can be played once
							// the download finishes.
							audioCache.startDownload(getCurrentFile(), false, true, pending);
						} else {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast20391");
					}
				}
				return true;
			case 12:
				// Download
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				// Cancel download
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				// Delete download
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case 15:
				// Play
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20391");
				return true;
			case 14:
				// Stream
				playWithMode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast20391");
				return true;
			case 16:
				// Pause
				if (isCurrentlyPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				// Stop
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				// Rewind
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						// Store new position
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							String filename = audioItem.uri;
							audioCache.setProgress(filename, 0);
						}
					}
					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Entries are added only when both the cache and a playlist exist. A remote, not-downloaded
	 * item gets download, cancel, stream, pause and stop entries as its state allows. Other items
	 * get play, pause and stop. Rewind needs progress above 0, and delete needs a downloaded file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCache != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFile())) {
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
				if (audioCache != null) {
					status = audioCache.getState(getCurrentFile());
				}
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With no service, isCurrentlyPlaying returns false, so the condition
					// short-circuits before audioService is used and Play is added.
					if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isCurrentlyPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}
			if (audioCache.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the entry only if the id is absent, so an entry added earlier, for example by the
	 * superclass, is not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Adopts the manager's current playlist when there is one, and shows TRACK_INDEX when it is
	 * given. Without an index, the displayed track stays.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist newPlaylist = Podcast20391_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			// Show the track
			int track = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back as "Track" in onCreate so the same episode is shown after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Takes the playlist from the manager if needed and shows the saved track or the intent's
	 * track. It then reads the play mode, binds both services, registers the receivers and
	 * refreshes the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast20391_PlaylistManager.getCurrentPlaylist();
		}
		int track = -1;

		if (playlist != null) {
			if (trackIndex != -1) {
				track = trackIndex;
				showTrack(track);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// Show the track
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started. Its connection callback then
		// reconciles playlists.
		if (!audioBound && !audioConnecting) {
			audioConnecting = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound with BIND_IMPORTANT. If it is already bound, the
		// two cache files are reloaded instead.
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast20391_cache.dat");
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Does nothing while audioService is null. The connection callback calls it again once the
		// service is bound.
		updateSeekBar();
	}

	/**
	 * Saves pending cache changes while audioCache is still set, then unbinds both services,
	 * unregisters the receivers and drops the cached statusText and seekBar views so they are
	 * looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		/* Make sure any changes to cache are saved */
		AudioCacheService.saveCacheIfChanged(this, audioCache);

		if (audioBound || audioConnecting) {
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCache = null;
		}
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
		statusText = null;
		seekBar = null;
	}
}
