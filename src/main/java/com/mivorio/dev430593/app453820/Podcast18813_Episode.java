/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services: AudioService plays audio and AudioCacheService tracks downloads and
 * saved positions. onStart picks the playlist, shows the track at trackIndex, binds both services
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters
 * them. The service connections and the receivers keep the seek bar, status text, play/pause
 * buttons, blinking time and menu items in step with service state. trackIndex and the matching
 * URI from getCurrentFile decide which events apply to the track on screen. Playback always tags
 * itself with player type 2.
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

public class Podcast18813_Episode extends MivorioActivity {
	/**
	 * Checked by onPrepareOptionsMenu and onCreateContextMenu before they offer the download
	 * actions.
	 */
	private static boolean downloadEnabled;
	/**
	 * -1 means not looked up yet; onCreate resolves it with AppUtils.getActivityIndex, and
	 * showTrack uses it to name the analytics category.
	 */
	int podcastId = -1;
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every reader null-checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Index into playlist of the episode on screen, with -1 for none; it is saved under "Track"
	 * and is the key that receivers and the service checks compare against.
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast18813_PlaylistManager's shared playlist, or swapped for the service's own
	 * instance when both hold equal content.
	 */
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	/**
	 * audioBound turns true only in onServiceConnected; audioBindRequested is set before
	 * bindService so a second onStart does not bind again while a connection is pending. onStop
	 * resets both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the audio flags, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Flipped on each tick of blinkController, so the current time alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * STREAM until onStart reads the user's default mode from PodcastPreferences; used by the play
	 * button and context id 15.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Created with the activity, so it posts to the main thread; used for the delayed status
	 * refresh after a delete.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;

	/**
	 * Matches this screen against the service's playlist once the service connects. A local
	 * playlist is handed to the service only when the service is idle or already holds the same
	 * content. Without a local playlist, the screen adopts the service's playlist when this
	 * activity created it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			// The binder holds the service through serviceReference. If get() yields null, the
			// connection is ignored and audioBound stays false.
			audioService = (AudioService)b.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives our playlist. Player type 2 is set so later
				// STATE_CHANGED broadcasts pass the receiver's playerType check.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isEqualTo(servicePlaylist)) {
					// Equal content: the service's instance is adopted so getCurrentIndex and
					// playbackState read the live object.
					playlist = servicePlaylist;
				} else {
					PlaybackState currentState = servicePlaylist.playbackState;
					// A different playlist is installed only when the service is not Preparing,
					// Playing or Paused, so opening this screen does not cut off audio started
					// elsewhere.
					boolean doNotChangeIt = currentState == PlaybackState.Preparing
							|| currentState == PlaybackState.Playing
							|| currentState == PlaybackState.Paused;
					if (!doNotChangeIt) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can judge the goto item now
				// that the service is known.
				supportInvalidateOptionsMenu();

				if (audioService != null 
						&& playlist.getCurrentIndex() == trackIndex) {
					// When the service is paused on the shown track, the time readout stops
					// blinking and stays steady.
					if (audioService.state == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null
								&& currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			// Only a non-empty playlist tagged with player type 2 is considered for adoption.
			if (servicePlaylist != null && servicePlaylist.size() > 0
					&& audioService.getPlayerType() == 2) {
				// same activity?
				String activityName = Podcast18813_Episode.this.getClass().getName();
				// The creator is matched either by full class name or by the playlist's
				// classNameFragment occurring in this class name.
				if (activityName.equals(servicePlaylist.className)
						|| activityName.contains(servicePlaylist.classNameFragment)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Points the cache service at its working file and merges this podcast's saved cache, then
	 * refreshes status, position and menus for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)b.serviceReference.get();
			// Set before the null check, so a cleared reference still counts as bound and onStop
			// will unbind it.
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast18813_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the audio service already holds this playlist at this track, the
						// saved position is skipped so the live position set by updateSeekBar is
						// not overwritten.
						boolean skipRestore = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isEqualTo(servicePlaylist)
									&& audioService.currentTrackIndex == trackIndex) {
								skipRestore = true;
							}
						}
						if (!skipRestore) {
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
			audioCacheService = null;
		}
	};

	/**
	 * Each branch acts only when the broadcast's URI equals getCurrentFile(), so events for other
	 * episodes are ignored; LOADED instead matches either cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18813_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// A finished or already-present download hides the bar and persists
					// DOWNLOADED, with the playback position too when the service is on this
					// track.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);
					saveCacheState(uri, CacheStatus.DOWNLOADED);
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// The "deleted" text shows for 4500 ms, then is replaced by the live state:
					// PLAYING or PAUSED from the audio service, otherwise the cache's state for
					// the file.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										CacheStatus status = audioCacheService.getState(getCurrentFile());
										updateStatusText(status);
									}
								} else if (audioCacheService != null) {
									CacheStatus status = audioCacheService.getState(getCurrentFile());
									updateStatusText(status);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast18813_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown through the error_message
					// format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, since
						// valueOf throws IllegalArgumentException for any other string.
						CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors audio service broadcasts into the screen. State changes count only for the shown
	 * track, position updates only for the matching file, and track changes only while the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem playbackItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// only use intent data if it is for this player type and the current index matches
				if (playerType == 2 && playlist != null && playbackItem != null
						&& playlist.getCurrentIndex() == trackIndex 
						&& playbackItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant, or valueOf throws.
					PlaybackState state = PlaybackState.valueOf(playbackState);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// resolveCacheState lets any non-NONE cache status, such as DOWNLOADED,
						// replace the plain PLAYING label.
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						updateStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped){
						resetSeekBar();
						startBlink();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing){
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// "Buffering" appears only for downloadable items not yet in the
							// cache; local or cached items keep their earlier text while
							// preparing.
							if (item != null && item.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// Updates the bar and time, and writes the position into the cache so reopening
				// the episode resumes there.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist as player
				// type 2; isPlaylistActive also ensures audioService is non-null before
				// getPlayerType runs.
				if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * ProgressBar takes int values, so bytes go through toProgressValue for progress and total to
	 * keep them in the same units. The bar hides once progress reaches total. An unknown total (0)
	 * shows the byte count only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows progress against total and the bar is
					// scaled; with total 0, only the byte count is shown and the bar is left
					// untouched.
					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int scaledProgress = TimeFormatter.toProgressValue(progress);
						int scaledTotal = TimeFormatter.toProgressValue(total);
						// Looked up lazily, because the bar sits in layout inflated at runtime and
						// may not have been found yet.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download state also decides menu visibility, so the menu items are
					// re-evaluated on every progress tick.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18813_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Asks the shared checker whether the parent screen is reachable under the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// These ids are the ones addMenuItem registers in onCreateContextMenu, each paired there
		// with its menu title.
		switch(item.getItemId()) {
		case 15:
			// Same path as tapping the play button: plays in the user's preferred mode.
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18813");
			return true;
		case 14:
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18813");
			return true;
		case 12:
			// A bound cache service downloads directly; otherwise a DOWNLOAD intent starts the
			// service with AUTOPLAY false.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null) {
					// A fresh request code keeps this PendingIntent from matching an earlier one,
					// since Android ignores extras when comparing PendingIntents.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast18813.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
					if (audioCacheService != null) {
						// Download with autoplay on, handing the cache service the PendingIntent
						// built for this playlist and track.
						audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast18813");
				}
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				// Cancel has no intent fallback; it does nothing until the cache service is bound.
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 16:
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Rewinds the service and zeroes the stored progress of the playlist's current
				// item. The on-screen bar is reset only when the service is on the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				// Stop is sent as an intent, not a direct call, and only while the service plays
				// this playlist.
				Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast18813_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is inflated into the stub; with NO_ID the inflated root keeps
			// its own id instead of taking the stub's.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and their container all register for the context menu, so a long press on
		// any of them opens the audio menu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast18813");
		}
		if (savedInstanceState != null) {
			// Restores the shown track so onStart can redisplay it; "Track" is written in
			// onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18813_PlaylistManager.getSharedPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// tinting control buttons and texts
		applyToolbarTint(-1);
	}

	/**
	 * Builds the long-press menu for the shown track. Items not downloadable or already cached get
	 * playback controls; other items get download controls. Rewind and delete are added in both
	 * cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, the menu holds only its header title.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null || !item.isDownloadable()
				|| audioCacheService.isDownloaded(getCurrentFile())) {
			if (audioService == null) {
				// With no audio service, isCurrentPlaying is false, so this check always passes
				// and only Play is offered.
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				// Stop is offered while the service is playing or paused on this track.
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheStatus status = getCacheState(getCurrentFile());
			// Stream is offered only when the episode is not already streaming, downloading,
			// downloaded, playing or paused.
			if (status != CacheStatus.STREAMING
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED 
					&& status != CacheStatus.PLAYING
					&& status != CacheStatus.PAUSED) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the bar shows a position past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the four dynamic items so later code can toggle their visibility without
	 * rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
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

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls read this intent's extras. The playlist is
		// refreshed from the shared manager, and a track is shown only when TRACK_INDEX is
		// present.
		if (intent != null) {
			setIntent(intent);
			Playlist sharedPlaylist = Podcast18813_PlaylistManager.getSharedPlaylist();
			if (sharedPlaylist != null) {
				playlist = sharedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Same download path as context id 12.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			// Jumps to the playlist's current index, with a toast when there is none or no
			// playlist.
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Builds the shared text as title plus a parenthesised list of artist, album and
		// abbreviated date, then the URI. Example: title "Ep 1", artist "A", no album and a
		// parsable date give "Ep 1 (A, <date>) <uri>".
		case R.id.share:
			String description = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					title = item.title;
					String artist = item.artist;
					String album = item.album;
					String dateString = item.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateString != null && dateString.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasDate) {
								// A date that DateParser cannot parse is dropped from the text.
								Date date = DateParser.parse(dateString);
								if (date != null)
									title += ", "
											+ DateUtils.formatDateTime(Podcast18813_Episode.this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null)
									title += ", "
											+ DateUtils.formatDateTime(Podcast18813_Episode.this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null)
								title += DateUtils.formatDateTime(Podcast18813_Episode.this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						title += ")";
					}
					description = title + " " + item.uri;
				}
				// The shared text becomes the composed description, which already includes the
				// item's URI.
				title = description;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The text goes through the listening_to format and out as a plain ACTION_SEND.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(shareIntent);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes item visibility whenever the menu is invalidated. Goto shows when the service
	 * holds this playlist and its current index is a different track. Download needs a
	 * downloadable, uncached item that canDownload allows; cancel needs it queued or downloading;
	 * delete needs it cached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean match = playlist.isEqualTo(audioService.getPlaylist())
						&& playlist.getCurrentIndex() != -1
						&& playlist.getCurrentIndex() != trackIndex;
				gotoTrackItem.setVisible(match);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable()
					&& !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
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
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the restored track index.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are shown first, then the services are bound, so their
	 * connection callbacks find trackIndex and playlist already set.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast18813_PlaylistManager.getSharedPlaylist();
		}
		if (playlist != null) {
			// A saved or already-set index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				int trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}

		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The bind intent carries player type 2 like every PLAY intent from this screen.
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds, so downloads can continue.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast18813_cache.dat");
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// which lets the next onStart register it again.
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
		// Before the audio service connects, this only looks up the seek bar and returns;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saves the cache before the reference is dropped below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
		// A bind still pending counts too, so a connection requested but not yet delivered is
		// released.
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
		
		// Cleared so the next lookups re-find fresh views.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Fallback tint, kept when the theme lookup in applyToolbarTint fails.
	 */
	private int toolbarTintColor = 0xDFFFFFFF;
	
	/**
	 * A color of -1 leaves the background alone; any other value colors both the controls bar and
	 * the episode header.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		// custom color for background
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// custom color for icons and texts
		applyToolbarTint(tintColor);
	}

	/**
	 * -1 takes the tint from the toolbar theme's text color; if that theme attribute resolves to
	 * 0, the previous toolbarTintColor stays. SRC_IN recolors the play and pause icons to the
	 * tint, and the time, status, track and date texts take it as their text color.
	 */
	private void applyToolbarTint(int tintColor) {
		if (tintColor == -1) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context ctx = ThemeUtils.createThemedContext(this, themeAttr);
				tintColor = ThemeUtils.getTextColor(ctx);
				toolbarTintColor = tintColor;
			}
		} else {
			toolbarTintColor = tintColor;
		}
		for (int id : new int[] { R.id.play, R.id.pause }) {
			ImageView view = (ImageView)findViewById(id);
			if (view != null) {
				view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[] { R.id.time_current, R.id.status_text, R.id.time_total, R.id.track_text, R.id.date_text }) {
			TextView view = (TextView)findViewById(id);
			if (view != null) {
				view.setTextColor(toolbarTintColor);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private View.OnClickListener playListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18813");
		}
	}

	private View.OnClickListener pauseListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so the same action is never listed
	 * twice.
	 */
	private void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Example: a DOWNLOADED file while playing returns DOWNLOADED; a NONE state, or no cache
	 * service, returns the supplied playState.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus playState) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(filename);
		}
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		} else {
			return playState;
		}
	}

	private void updateStatusText(CacheStatus condition) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line rather than a label.
			if (condition == CacheStatus.STOPPED
					|| condition == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(condition.getLabel(this));
			}
		}
	}

	private void setStatusText(String condition) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(condition);
		}
	}

	/**
	 * Order matters: the service gets this playlist before any PLAY intent, so TRACK_INDEX refers
	 * to it. Local or completed items play at once; stream-only or non-cacheable remote items are
	 * streamed at once the same way. Cached items play from the file; STREAM mode streams;
	 * otherwise a download with autoplay starts.
	 */
	private void startPlayback(PlayMode mode) {
		// Nothing happens without a playlist or when trackIndex is outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// Order matters: the service gets this playlist before any PLAY intent, so TRACK_INDEX
			// refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			// Playback resumes from the bar's position, and that position is also stored as the
			// item's progress.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, position);
			}
			// Remote items of this kind are labelled STREAMING; local files and assets are
			// labelled PLAYING.
			updateStatusText(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioIntent(intent);
			return;
		}
		// Everything below needs the cache service to look up download state.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.isDownloaded(item.uri)) {
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// Shows STREAMING only if the service is already streaming this same file; otherwise
			// PLAYING.
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioIntent(intent);
			return;
		} else if (mode == PlayMode.STREAM) {
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioIntent(intent);
		} else if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					boolean started = audioCacheService.download(uri, true);
					if (started) {
						return;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Example: NONE, CANCELLED or ERROR give true; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give
	 * false; no cache service gives false.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getState(uri);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Shows exactly one of play or pause, and points the container's click at the matching action
	 * so tapping anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Switches the screen to playlist[index], ignoring indices with no item. It fills the header,
	 * then restores cache status and saved position, then lets syncPlaybackUi override with live
	 * state when the service is on this track.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateString = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				long dateLong = date.getTime();
				long nowLong = now.getTime();
				// A parsable date shows relative to now in abbreviated form; an unparsable one is
				// shown as its raw string.
				dateString = DateUtils.getRelativeTimeSpanString(dateLong, nowLong, DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = item.date;
			}
		}
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Track numbers shown are 1-based: index 0 of a 12-item playlist shows x_of_y with 1
			// and 12.
			String trackFormat = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackFormat);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			descriptionTextView.setText(description != null ? description
					: getString(R.string.no_description));
		}
		String artist = "";
		TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		// The download bar stays visible only while this episode is downloading.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				// The bar's max is the duration times 1000, e.g. 90 gives 90000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		restoreProgress(item.uri);
		updateGotoItem();
		updateMenuItems();
		syncPlaybackUi();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * Compares against the playlist's own current index, while isCurrentPlaying compares against
	 * the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the service holds an equal playlist and is positioned on the shown track.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null
				&& playlist.isEqualTo(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Like isCurrentPlaying but ignores which track the service is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isEqualTo(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus dlStatus = audioCacheService.getState(uri);
		return dlStatus == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus dlStatus = audioCacheService.getState(uri);
		return dlStatus == CacheStatus.QUEUED || dlStatus == CacheStatus.DOWNLOADING;
	}

	/**
	 * Changes an item and invalidates the menu only when its visibility actually differs, so
	 * frequent broadcasts such as progress ticks do not rebuild the menu each time.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable()
					&& !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean download = canDownload && canDownload(uri);
				if (visible != download) {
					downloadItem.setVisible(download);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean download = canDownload && isDownloading(uri);
				if (visible != download) {
					cancelDownloadItem.setVisible(download);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean download = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
				if (visible != download) {
					deleteItem.setVisible(download);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The empty string from getCurrentFile never matches, so with no shown item every filename is
	 * rejected.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0
				&& filename.equals(getCurrentFile());
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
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

	/**
	 * NONE is returned while the cache service is unbound.
	 */
	private CacheStatus getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		} else {
			return CacheStatus.NONE;
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getState(uri));
		}
	}

	// stores the status with the playback position, if the service is on this track
	private void saveCacheState(String uri, CacheStatus status) {
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			if (isCurrentPlaying()) {
				position = audioService.getPosition();
			} else {
				// -1 marks no live position; then only the status is stored.
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressWithState(uri, position, status);
				return;
			}
			audioCacheService.setState(uri, status);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Looked up on first use and reused; onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Applies the stored position for filename, or resets to 0 when none is stored. The max is
	 * raised first so a value past the current max is not clamped: max 100 with progress 250
	 * becomes max 250.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService == null) {
			return;
		}
		int progress = audioCacheService.getProgress(filename);
		// Only a positive stored position is applied; 0 resets the bar.
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), progress));
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		} else {
			resetSeekBar();
		}
	}

	private void resetSeekBar() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Applies the service's current state the same way the STATE_CHANGED handler does, for when
	 * the screen switches tracks or reconnects.
	 */
	private void syncPlaybackUi() {
		if (audioService == null) {
			return;
		}
		// Another track or playlist is active, so this screen shows idle controls.
		if (!isCurrentPlaying()) {
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			updateStatusText(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()
						&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Needs timeCurrent already looked up; the readout is forced visible as blinking begins.
	 */
	private void startBlink() {
		if (blinkController != null && timeCurrent != null) {
			blinkController.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	/**
	 * Each tick toggles the current-time readout between visible and invisible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It stops rescheduling once the
	 * service pauses or stops, once onStop clears seekBar, or once the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean match = playlist != null && playlist.isEqualTo(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;
				if (match) {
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Re-finds the bar each call, then shows the live position when the service is prepared on
	 * this track, or else the stored progress. It also attaches the drag listener and sets the
	 * play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean match = playlist != null
				&& playlist.isEqualTo(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		if (!audioService.isPrepared() || !match) {
			AudioItem item;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			} else {
				item = null;
			}
			if (audioCacheService == null || item == null) {
				seekBar.setProgress(0);
			} else {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		} else {
			// The bar's max becomes the service's duration, in the same units as getPosition.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			if (audioService.isPlaying()) {
				// Starts polling; progressUpdater keeps going from here while audio plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// attach seek listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// User drags seek the service only when it is on this track, but the position is
				// always stored so a later play starts there.
				if (fromUser && audioService != null) {
					boolean match = playlist != null
							&& playlist.isEqualTo(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					if (match) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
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
		// Pause shows only when the service plays this exact track.
		boolean playing = audioService.isPlaying() && match;
		updatePlayPauseButtons(playing);
	}

	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean match = playlist.isEqualTo(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		// Marks PAUSED in the cache before sending PAUSE, and only when the service is on the
		// shown track.
		if (match) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// Goto is worth showing only when the service plays this playlist at a track other
			// than the one on screen.
			boolean valid = audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();
			if (visible != valid) {
				gotoTrackItem.setVisible(valid);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void startAudioIntent(Intent intent) {
		// Starting the service first delivers the PLAY intent. The same intent is then used to
		// bind if needed, and onServiceConnected updates the seek bar; an existing binding updates
		// it now.
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Hides the download bar, looking it up first if it has not been found yet.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
}
