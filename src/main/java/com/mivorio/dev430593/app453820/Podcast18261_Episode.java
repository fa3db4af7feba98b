/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete its audio. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers. From then on, the service connections and receivers
 * keep the status text, seek bar, play/pause buttons and menu items up to date, and onStop unbinds
 * and unregisters them all again. The fields playlist, trackIndex, audioService and
 * audioCacheService are shared by every handler, and most handlers act only when a broadcast's
 * file or index matches the shown track. showTrack redraws the screen for a new index, and
 * playTrack chooses between direct play, cached play, streaming, or a download with autoplay.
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

public class Podcast18261_Episode extends MivorioActivity {

	/**
	 * Bundle key for trackIndex, written in onSaveInstanceState and read back in onCreate so the
	 * same episode is shown after recreation.
	 */
	private static final String STATE_TRACK_INDEX = "Track";

	/**
	 * Static, so one value is shared by every instance; the download and download-and-play entries
	 * in the options and context menus are offered only while it is true.
	 */
	private static boolean canDownload;

	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate looks it up through AppUtils.getActivityIndex, and
	 * showTrack uses it to name the analytics category.
	 */
	int podcastId = -1;
	/**
	 * -1 means no episode shown; only showTrack assigns a real index, and only after confirming
	 * the playlist has an item there.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareAction = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Alternates on each blink tick: when true the time label is shown, then the flag flips so the
	 * next tick hides it.
	 */
	private boolean blinkState;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every updater checks them for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound when the
	 * connection arrives; onStart checks both to avoid a second bind, and onStop unbinds if either
	 * is set.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;

	private AudioCacheService audioCacheService;
	/**
	 * Same bound/binding pair as for the audio service, but for the cache service connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Starts as STREAM and is replaced in onStart from PodcastPreferences; the play button and the
	 * REQ_PLAY context item pass it to playTrack.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the activity, so delayed tasks such as the status restore after a delete run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;

	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and header labels until applyToolbarColor replaces it with a
	 * theme or swatch color.
	 */
	private int tintColor = 0xDFFFFFFF;

	private SeekBar seekBar;
	private View controlsView;
	/**
	 * Single listener instances, so updatePlaybackControls can swap the controls container's click
	 * action between play and pause without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks up the seek bar lazily and also stores it in the field, which is why callers test
	 * getSeekBar() != null and then use seekBar directly. onStop clears the field, so the next
	 * call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Uses the cache service's state when it is bound; a NONE answer, or no service at all, falls
	 * back to defaultStatus. For example, if playing starts and the cache reports NONE, PLAYING is
	 * shown; if it reports DOWNLOADED, DOWNLOADED is shown instead.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filePath, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getState(filePath) : CacheItem.CacheStatus.NONE;
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * -1 means no swatch color is known. In that case the text color of the toolbar_theme
	 * attribute's theme becomes the tint, and if the attribute is unset the previous tintColor is
	 * kept. The tint is then applied to both buttons and five labels. onCreate calls this with -1
	 * and onToolbarSwatchReady calls it again with the swatch's secondary color.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				this.tintColor = primaryColor;
			}
		} else {
			this.tintColor = primaryColor;
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * Reconciles this screen's playlist with whatever the audio service already holds once the
	 * binding completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through serviceReference. If that yields null, the
			// method returns early, so audioServiceBound stays false while audioServiceBinding
			// remains true.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			refreshSeekBar();

			// Three cases. If the service holds a non-empty list that is the same playlist, its
			// instance is adopted so the current index and playback state are shared. If it holds
			// a different list that is not preparing, playing or paused, this playlist replaces
			// it. If the other list is active, it is left untouched. A null or empty service list
			// is always replaced.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
							serviceList.playbackState != AudioService.PlaybackState.Playing &&
							serviceList.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						// Player type 2 marks the service as serving this kind of screen; the
						// STATE_CHANGED and TRACK_CHANGED handlers and the no-playlist branch
						// below all require it.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the menu so the goto-current item reflects the newly known service
				// playlist.
				supportInvalidateOptionsMenu();

				// Reopening the screen while the service is paused on this same track restores the
				// blinking time label that signals a pause.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own yet, the screen adopts the service's list, but only
				// if that list was set by a type-2 player and its className equals this class or
				// this class name contains its classNameFragment. It then shows that list's
				// current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null  &&  serviceList.size() > 0  &&  audioService.getPlayerType() == 2) {

					String activityName = getClass().getName();
					String name = serviceList.className;
					if (activityName.equals(name)  ||  activityName.contains(serviceList.classNameFragment)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, loads the cache files and brings the status, saved position
	 * and download menu items up to date for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference yields null; the work below then runs only with
			// a live service.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// Selects audio_cache.dat as the current store and merges Podcast18261_cache.dat
				// into it; onStart repeats this when the service is already bound, and the LOADED
				// broadcast for either name refreshes the menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast18261_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatusFor(audioItem.uri);

						boolean currentTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())  &&
								audioService.currentTrackIndex == trackIndex;

						// The saved position is restored only when the service is not on this
						// track; otherwise the live position from refreshSeekBar would be
						// overwritten with a stale one.
						if (!currentTrackPlaying) {
							restoreDownloadProgress(audioItem.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starting the service lets it keep playing after this screen unbinds. If it is not yet bound,
	 * binding is requested and onServiceConnected refreshes the seek bar later; if it is already
	 * bound, the refresh happens here.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Context-menu item ids; addMenuItemIfAbsent uses them as item ids and onContextItemSelected
	 * switches on them, so they must stay distinct from one another.
	 */
	private static final int REQ_DOWNLOAD_AND_PLAY = 11;
	private static final int REQ_DOWNLOAD = 12;
	private static final int REQ_CANCEL_DOWNLOAD = 13;
	private static final int REQ_STREAM = 14;
	private static final int REQ_PLAY = 15;
	private static final int REQ_PAUSE = 16;
	private static final int REQ_STOP = 17;
	private static final int REQ_REWIND = 18;
	private static final int REQ_DELETE = 19;

	// toggles the current time label on each tick while blinking
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Adds the item only if the id is not already in the menu, so each id appears at most once
	 * however many branches of onCreateContextMenu ask for it.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * Turns playback broadcasts from the audio service into updates of the controls, seek bar,
	 * status and track shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

				// The state applies to this screen only if it comes from a type-2 player, the
				// playlist's current index is the shown track, and the broadcast item is the
				// playlist's current item. For example, viewing track 3 while the service plays
				// track 5 falls through to the else branch and shows idle controls.
				if (playerType == 2
					&&  playlist != null
					&&  audioItem != null
					&&  playlist.getCurrentIndex() == trackIndex
					&&	audioItem.isSameAs(playlist.getCurrentItem())) {

					// state must be the exact name of a PlaybackState constant; Enum.valueOf
					// throws for any other value, including null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlaybackControls(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlinking();

						String cacheFile = getCurrentFile();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(cacheFile, CacheItem.CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();

						String cacheFile = getCurrentFile();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(cacheFile, CacheItem.CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// ensure the ActionBar/Menu is in sync
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else // this broadcast is not for this Activity
				{
					// The service is busy with another track, playlist or player, so this screen
					// shows stopped, non-blinking controls at position zero.
					resetProgress();
					updatePlaybackControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are on the same scale as the seek bar's maximum, which showTrack sets
				// to item.duration * 1000; a 90-second item gives a maximum of 90000.
				String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (isCurrentItem(filePath)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null) {
						// Saving each reported position in the cache lets refreshSeekBar and
						// restoreDownloadProgress resume from it later.
						audioCacheService.setProgress(filePath, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen

			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// TRACK_CHANGED for the track already shown, or from another playlist or player
				// type, is ignored, which avoids redrawing and re-sending the Show Track analytics
				// event.
				if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Updates status, download progress and menu items from cache broadcasts. Every branch except
	 * LOADED compares the broadcast URI with getCurrentFile, and the non-empty check keeps a
	 * missing URI from matching when no track is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// LOADED refreshes the menu only for the two cache files this screen loads in
				// cacheConnection and onStart.
				if (filename != null && (filename.equals("audio_cache.dat")  ||  filename.equals("Podcast18261_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||  "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and a file that was already cached are handled the same way:
				// the progress bar is hidden and the status shows DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Store the playback position together with the downloaded state
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// -1 means the audio service is not on this track. In that case only the
						// DOWNLOADED state is written and any stored position is left unchanged.
						int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
						if (position != -1) {
							audioCacheService.setProgressWithState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" message appears at once; 4500 ms later the real status is
				// restored. That is PLAYING or PAUSED from the service when it reports either,
				// otherwise the cache state for the file. For example, deleting while paused shows
				// "deleted" and then PAUSED again after 4.5 seconds.
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getState(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getState(getCurrentFile()));
								}
								// The menu refresh waits with the status so both reflect the cache
								// after the delete has settled.
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast18261_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0  && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label; otherwise
					// the message is inserted into R.string.error_message.
					if (errorMessage == null || errorMessage.length() <= 0) {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					} else {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache branches, this one matches on the FILE extra. STATUS must
				// name a CacheStatus constant, since valueOf throws on any other value.
				String filePath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (filePath != null  &&  filePath.length() > 0 && filePath.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusName != null) {
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks up the label lazily; onStop clears statusText, so it is found again after a restart.
	 */
	private void setStatusMessage(String msg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(msg);
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex. Receivers require a non-empty broadcast URI, so they never match in that
	 * case.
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
	 * Does nothing while the cache service is unbound; cacheConnection calls it again once the
	 * service arrives.
	 */
	private void updateStatusFor(String fromUri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getState(fromUri));
		}
	}

	/**
	 * NONE while unbound; showTrack uses it to decide whether the download progress bar stays
	 * visible.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fromUri);
		}
		return CacheItem.CacheStatus.NONE;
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
	 * Restores the position saved for the URI. The maximum is raised first so setProgress is not
	 * clamped: a saved 75000 with a maximum of 60000 makes the maximum 75000. A saved value of
	 * zero or less resets to 0:00, and with no cache service nothing changes.
	 */
	private void restoreDownloadProgress(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), progress));
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			} else if (progress <= 0) {
				resetProgress();
			}
		}
	}

	/**
	 * The goto item is shown when the service holds this playlist but its current index is not the
	 * shown track. The menu is invalidated only when visibility actually changes, which avoids
	 * needless redraws.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
			if (visible != shouldShow) {
				gotoCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows byte-level download progress and download errors for the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads "x of y" and the progress bar is used;
					// with a total of zero only the byte count so far is shown.
					if (max > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values go through TimeFormatter.toProgressValue before the int
						// casts below. The bar stays visible while progress < max and is hidden
						// once they meet.
						progress = TimeFormatter.toProgressValue(progress);
						max = TimeFormatter.toProgressValue(max);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax((int) max);
							downloadProgress.setProgress((int) progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0  && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() <= 0) {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					} else {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * False while unbound. Otherwise it is true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so states such as NONE, CANCELLED, ERROR or PAUSED allow a new
	 * download.
	 */
	private boolean isDownloadable(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
		return status != CacheItem.CacheStatus.QUEUED  &&  status != CacheItem.CacheStatus.DOWNLOADING  &&  status != CacheItem.CacheStatus.DOWNLOADED  &&  status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * onPrepareOptionsMenu and the context menu offer cancel for both of these states, while
	 * updateDownloadMenuItems tests only DOWNLOADING through isDownloading.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
		return status == CacheItem.CacheStatus.QUEUED  ||  status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Download needs a downloadable item that is not yet cached and whose state allows a download;
	 * cancel needs it to be downloading; delete needs it to be cached. Without the cache service
	 * or a playlist, all three are hidden. Invalidating the menu leads to onPrepareOptionsMenu,
	 * which recomputes the same items with canDownload as an extra condition.
	 */
	private void updateDownloadMenuItems() {
		boolean modified = false;

		if (audioCacheService != null  &&  playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem ai = playlist.getItem(trackIndex);
			boolean hasDownloadableFile = ai != null && ai.isDownloadable()  &&  !audioCacheService.isDownloaded(fromUri);

			if (downloadItem != null) {
				boolean shouldShow = hasDownloadableFile  &&  isDownloadable(fromUri);
				boolean visible = downloadItem.isVisible();
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					modified = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean shouldShow = hasDownloadableFile  &&  isDownloading(fromUri);
				boolean visible = cancelDownloadItem.isVisible();
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					modified = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean isDownloaded = ai != null  &&  ai.isDownloadable()  &&  audioCacheService.isDownloaded(getCurrentFile());
				if (visible != isDownloaded) {
					deleteItem.setVisible(isDownloaded);
					modified = true;
				}
			}
		} else {
			if (downloadItem != null  &&  downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				modified = true;
			}
			if (cancelDownloadItem != null  &&  cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				modified = true;
			}
			if (deleteItem != null  &&  deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				modified = true;
			}
		}

		if (modified) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Pauses only when the service is on this playlist at the shown index. The cache state is set
	 * to PAUSED first, then a PAUSE action is sent through startService, and the resulting
	 * STATE_CHANGED broadcast updates the controls.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist())  &&
										audioService.currentTrackIndex == trackIndex;
			if (shouldPause) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Reads the local playlist's index, which is the service's own instance once
	 * onServiceConnected has adopted it.
	 */
	private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentItem(String filePath) {
		return filePath != null  &&  filePath.length() > 0  &&  filePath.equals(getCurrentFile());
	}

	/**
	 * True when the service is bound and holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Narrower than isPlaylistActive: the service's current track must also be the shown one.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())  &&  audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Always looks the seek bar up again. While the service is prepared on this track, the bar
	 * shows the live position and duration and the 1-second updater starts if playing; otherwise
	 * it shows the position saved in the cache. Without a bound service nothing happens, so on the
	 * first onStart the connection callback does the work.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null  &&  audioService != null) {
			boolean playlistIsSameAsActive = (playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isActiveTrack = playlistIsSameAsActive  &&  audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared()  &&  isActiveTrack) { // show the progress for the active track
				// set the maximum of the slider to the duration of the file
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					// Set the position label
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					// reset the position to 0 and the label
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set the total duration
				position = audioService.getDuration();
				if (position > 0) {
					setTotalTime(TimeFormatter.formatTime(position));
				} else {
					setTotalTime("0:00");
				}

				// start the progress updater if we're playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else // show the saved progress for this item
			{
				AudioItem ai = null;
				if (playlist != null) {
					ai = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null  &&  ai != null) {
					int progress = audioCacheService.getProgress(ai.uri);
					if (progress > 0) {
						// The maximum is raised to the saved position for the same clamping reason
						// as in restoreDownloadProgress.
						seekBar.setMax(Math.max(seekBar.getMax(), progress));
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on each refresh, so it always reads the current fields.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here; programmatic setProgress calls from broadcasts and
					// the updater pass fromUser false and so cannot trigger a seek.
					if (fromUser && audioService != null) {
						// If the user is changing the slider, jump to the corresponding point in the file.
						boolean playlistIsSameAsActive = (playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isActiveTrack = playlistIsSameAsActive  &&  audioService.currentTrackIndex == trackIndex;
						// Dragging on a track that is not playing only stores the position;
						// playTrack later reads it back through getSeekPosition and sends it as
						// SEEK_TO.
						if (isActiveTrack) {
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

			// Shows pause only while the service plays this very track.
			updatePlaybackControls(audioService.isPlaying()  &&  isActiveTrack);
		}
	}

	/**
	 * Polls the service every second while it is playing. When paused it performs one update and
	 * does not reschedule, so the loop ends until refreshSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playlistIsSameAsActive = (playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isActiveTrack = playlistIsSameAsActive  &&  audioService.currentTrackIndex == trackIndex;

					if (isActiveTrack) {
						int position = audioService.getPosition();

						if (position > 0) {
							seekBar.setProgress(position);
							// Set the position label
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							// reset the position to 0 and the label
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // wait 1 second before calling us again
					}
				}
			}
		}
	};

	/**
	 * Forces the label visible so a blink does not leave it hidden; if currentTimeText has not
	 * been looked up yet, nothing is done.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the controls container's click does the same
	 * as the visible button.
	 */
	private void updatePlaybackControls(boolean isPlaying) {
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
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	//---------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names that navigation treats as parents of this screen come from the
		// activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18261_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * A backgroundColor of -1 means no swatch color, so the backgrounds stay as they are;
	 * secondaryColor is passed on, and -1 there triggers applyToolbarColor's theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int secondaryColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}

			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(secondaryColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18261_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID); // prevent the ViewStub's id from overriding the inflated view's id

			final View v = controlsStub.inflate();
			if (v == null) { // if inflation failed, hide the stub
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for context menus makes a long press on play, pause or the container
			// open onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
			// Resolved once per instance.
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast18261");
		}

		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so the restored value is the index that
			// was shown, or -1.
			trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);

			if (playlist != null  &&  trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null  &&  trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast18261_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Loads the ad now; onDelayedAdLoad loads it into the same layout again.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies theme colors right away; onToolbarSwatchReady repaints once swatch colors exist.
		applyToolbarColor(-1); // apply default settings; will be applied later after swatch is determined
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_TRACK_INDEX, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The existing screen is reused for a new episode. The manager's playlist replaces the old one
	 * only if it is non-null, and only a real TRACK_INDEX redraws.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast18261_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current is shown when the service holds this playlist, its current index is set,
		// and that index differs from the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsSameAsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean shouldShow = playlistIsSameAsActive && currentIndex != -1 && currentIndex != trackIndex;
				gotoCurrentItem.setVisible(shouldShow);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		boolean hasDownloadableFile = false;
		// Same rules as updateDownloadMenuItems, but cancel also covers QUEUED and all three items
		// also require canDownload.
		if (canDownload && audioCacheService != null  &&  playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem ai = playlist.getItem(trackIndex);
			hasDownloadableFile = ai != null  &&  ai.isDownloadable()  &&  !audioCacheService.isDownloaded(fromUri);

			if (downloadItem != null) {
				boolean shouldShow = hasDownloadableFile  &&  isDownloadable(fromUri);
				boolean visible = downloadItem.isVisible();
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
				}
			}
			if (cancelDownloadItem != null) {
				boolean shouldShow = hasDownloadableFile  &&  isQueuedOrDownloading(fromUri);
				boolean visible = cancelDownloadItem.isVisible();
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
				}
			}
			if (deleteItem != null) {
				boolean shouldShow = ai != null  &&  ai.isDownloadable()  &&  audioCacheService.isDownloaded(getCurrentFile());
				boolean visible = deleteItem.isVisible();
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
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

	/**
	 * Builds the long-press menu from cache and playback state; nothing beyond the header is added
	 * without the cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem ai = playlist.getItem(trackIndex);

			// Downloadable items not yet cached get download, cancel and stream entries plus
			// pause/stop when relevant; items already cached or not downloadable get play, pause
			// and stop.
			if (ai != null  &&  ai.isDownloadable()  &&  !audioCacheService.isDownloaded(getCurrentFile())) {
				if (canDownload && isDownloadable(getCurrentFile())) {
					addMenuItemIfAbsent(menu, REQ_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, REQ_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, REQ_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentFile();
				boolean showStreamItem = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getState(fromUri);
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					showStreamItem = (status != CacheItem.CacheStatus.STREAMING  &&  status != CacheItem.CacheStatus.DOWNLOADING  &&  status != CacheItem.CacheStatus.DOWNLOADED
											&&  status != CacheItem.CacheStatus.PLAYING  &&  status != CacheItem.CacheStatus.PAUSED);
				}
				if (showStreamItem) {
					addMenuItemIfAbsent(menu, REQ_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, REQ_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, REQ_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!(isPlayingThisTrack() && audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, REQ_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isPlayingThisTrack() && audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, REQ_PLAY, R.string.audio_context_menu_play);
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, REQ_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, REQ_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, REQ_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever the file is in the cache, whichever branch ran above.
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItemIfAbsent(menu, REQ_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The item references are kept so the updaters can toggle visibility without searching the
		// menu again.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cases that return directly handle the action themselves; share and preferences break out of
	 * the switch and reach the startActivity call at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.rewind:
				// Seeks the service to zero and clears the stored position of the playlist's
				// current item. The visible bar is reset only when that item is the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null) {
							audioCacheService.setProgress(ai.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.download:
				// Uses the bound service directly; otherwise a DOWNLOAD intent with autoplay off
				// starts the cache service to do the same.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling needs the bound service; without it the item is consumed with no
				// effect.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					}

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			// Builds "title (artist, album, date) uri" from whichever parts exist. For example,
			// title "Ep", artist "A", album "B" and no date give "Ep (A, B) " followed by the URI.
			// A date that fails to parse is left out, and with no item at trackIndex the text
			// starts empty.
			case R.id.share:
				String message = "";

				// without a playlist the activity title is shared
				String siteTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;

						boolean hasArtist = artist != null  &&  artist.length() > 0;
						boolean hasAlbum = album != null  &&  album.length() > 0;
						boolean hasDate = pubDate != null  &&  pubDate.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}

						message = title + " ";
						message += audioItem.uri;
					}
					siteTitle = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is inserted into R.string.listening_to before sharing as plain
				// text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, siteTitle));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case REQ_STOP:
				// STOP goes to the service through startService, and only when the service holds
				// this playlist.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case REQ_PAUSE:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case REQ_PLAY:
				// Uses the preferred play mode, while REQ_STREAM below always streams.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast18261");
				return true;
			case REQ_STREAM:
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast18261");
				return true;
			case REQ_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null) {
							audioCacheService.setProgress(ai.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// A fresh request code from RequestCodes.next keeps this PendingIntent distinct from
			// earlier ones, since PendingIntent matching ignores extras. The cache service
			// receives it with autoplay on, either by direct call or through a DOWNLOAD intent.
			case REQ_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast18261.getPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast18261");
						return true;
					}
				}
				return true;
			case REQ_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case REQ_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case REQ_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The click equivalent of REQ_PLAY, using the preferred play mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18261");
		}
	}

	/**
	 * The click equivalent of REQ_PAUSE; pausePlayback itself checks that the service is on this
	 * track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * This does nothing unless trackIndex is valid in the playlist. Local and bundled items play
	 * directly; stream-only items and items without a download URL are streamed the same way.
	 * Other items play from the cache, stream in STREAM mode, or otherwise start a download with
	 * autoplay.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is given this playlist and autoplay before the PLAY intent arrives, so
			// the TRACK_INDEX in that intent refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile()  ||  item.isAsset()  ||  item.isLiveStream()  ||  !item.isDownloadable()) {
					// Play these items directly; with no download url or explicitly set to stream
					// only, stream them
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

					// The seek bar position, whether saved or dragged, becomes SEEK_TO and is also
					// stored in the cache, so playback resumes where the bar shows.
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}

					// Remote items are labelled STREAMING, local files and assets PLAYING.
					showCacheStatus(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					startPlaybackService(intent);
				} else { // Play cached files, stream or start a download
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);

							// Shows STREAMING only if the service is already on this item and
							// streaming it; otherwise PLAYING.
							showCacheStatus(audioService != null  &&  isCurrentItem(audioService.getCurrentItem().uri)
																		&&  audioService.isStreaming() ?
												CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

							startPlaybackService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							showCacheStatus(audioService != null  &&  isCurrentItem(audioService.getCurrentItem().uri)
																		&&  audioService.isCached() ?
												CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

							startPlaybackService(intent);
						} else if (isDownloadable(item.uri)  &&  item.uri != null  &&  item.uri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekPosition());

								if (!audioCacheService.download(item.uri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
	 * Zero when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the label instead of showing text.
			if (status != CacheItem.CacheStatus.STOPPED  &&  status != CacheItem.CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Redraws the whole screen for the item at index. An index with no item is ignored and
	 * trackIndex keeps its old value.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;

				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						// A parsable date is shown relative to now at minute resolution; an
						// unparsable one is shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView tv;
				tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position shown is 1-based: index 2 in a 10-item playlist is passed as 3
					// and 10 to the x_of_y format.
					String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackStr);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					tv.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeadingTv = (TextView) findViewById(R.id.artist_heading);
				View artistHeadingLine = findViewById(R.id.artist_line);
				TextView artistTv = (TextView) findViewById(R.id.artist_text);

				String artistsStr = "";
				if (artistsStr.length() > 0) {
					if (artistHeadingTv != null) {
						artistHeadingTv.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistTv != null) {
						artistTv.setText(artistsStr);
						artistTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTv != null) {
						artistHeadingTv.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistTv != null) {
						artistTv.setVisibility(View.GONE);
					}
				}

				updateStatusFor(item.uri);

				// The download bar stays visible only while the new item is downloading, so a bar
				// left over from the previous item is hidden.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// With no known duration, the previous maximum and total time stay in place until
				// refreshSeekBar reads them from the service.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				restoreDownloadProgress(item.uri);

				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Runs after the saved progress is restored, so when the service is on this track
				// its live state overrides the cached status and buttons.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The category includes the app name resolved from podcastId, and the label is the
				// episode title.
				Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", item.title);
			}
		}
	}

	/**
	 * This applies the same per-state display as the STATE_CHANGED receiver, but from the
	 * service's current state, and only while the service is on this track.
	 */
	private void syncPlaybackState() {
		if (audioService != null && isPlayingThisTrack()) {
			updatePlaybackControls(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshSeekBar();
				stopBlinking();
				String filePath = getCurrentFile();
				CacheItem.CacheStatus status = resolveCacheStatus(filePath, CacheItem.CacheStatus.PLAYING);
				showCacheStatus(status);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				String filePath = getCurrentFile();
				CacheItem.CacheStatus status = resolveCacheStatus(filePath, CacheItem.CacheStatus.STOPPED);
				showCacheStatus(status);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		} else if (audioService != null) {
			updatePlaybackControls(false);
			stopBlinking();
		}
	}

	/**
	 * Resets only the position; the maximum is kept so a later restore or playback uses the same
	 * scale.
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

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		// Runs on every return to the foreground, after onStop has dropped both services and all
		// receivers.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast18261_PlaylistManager.getCurrentPlaylist();
		}

		// A saved or previously shown index wins over the intent's TRACK_INDEX. Service-based
		// parts of showTrack wait for the connections that follow.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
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

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding alone creates the service through BIND_AUTO_CREATE; the START action carries
		// player type 2.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound  &&  !cacheServiceBinding) {
			cacheServiceBinding = true;

			{
				Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				// The cache service is started as well as bound, so it keeps running independently
				// of the binding; BIND_IMPORTANT is added to the bind flags.
				bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
			}
		} else if (cacheServiceBound  &&  audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast18261_cache.dat");
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts from within the app reach
		// them; each is registered only if onStop has cleared it.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				broadcastManager.registerReceiver(fileDownloadReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Without a bound service this does nothing; the audio connection callback repeats it once
		// the binding completes.
		refreshSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding because audioCacheService is cleared just below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloadReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again instead of reusing stale
		// references.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
