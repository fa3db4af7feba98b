/*
 * Shows one podcast episode from a playlist on screen and controls its playback and its cached
 * download. In onStart it binds to two services: an audio service that plays the playlist, and a
 * cache service that keeps downloads, per-file states and saved positions. It unbinds from both in
 * onStop. Three local broadcast receivers, registered in onStart, keep the seek bar, play/pause
 * buttons, status text, download bar and menu items in step with what the services report. Each
 * receiver first checks that a broadcast concerns the episode at trackIndex, either through
 * getCurrentFile or the playlist's current index. Buttons, the options menu and a long-press
 * context menu reach the services through the bound instance, or by starting them with an intent
 * when unbound.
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

public class Podcast30615_Episode extends MivorioActivity
{
	/**
	 * Stays -1 until onCreate looks up this screen's index through AppUtils. It is used only to
	 * name the app in the "Show Track" analytics event in loadTrack.
	 */
	int podcastId = -1;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about the "material"
	 * case.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	/**
	 * Set in onCreate before any receiver exists, because onStart and onStop register and
	 * unregister through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Gates the download, cancel and delete items in onPrepareOptionsMenu, and the two download
	 * entries of the context menu. It starts false and this class never assigns it.
	 */
	private static boolean cacheEnabled = false;

	/**
	 * Index into playlist of the episode on screen; -1 means none. getCurrentFile, the isXxx
	 * helpers and every broadcast filter compare against it, and onSaveInstanceState stores it
	 * under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Can be swapped for the audio service's own instance in onServiceConnected. When that
	 * happens, this screen and the service read the same current index.
	 */
	private Playlist playlist;

	/**
	 * Views looked up lazily with findViewById and kept here. onStop clears seekBar and statusView
	 * so that the next lookup fetches them again.
	 */
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, so each use checks for null
	 * first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Stays false as declared, so onCreateOptionsMenu takes the branch that removes the share
	 * item.
	 */
	private boolean showShareItem = false;

	/**
	 * Taken from the binder in onServiceConnected and cleared on disconnect and in onStop.
	 * serviceConnecting marks a bind call in flight, so onStart and startAudio do not bind twice;
	 * onStop unbinds if either flag is set.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceConnecting;

	/**
	 * Follows the same bound/connecting pattern as the audio service fields. cacheConnection and
	 * onStop keep the three fields in step.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheConnecting;

	/**
	 * Non-null only between onStart and onStop. The null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Receives the audio service's local broadcasts and applies them to this screen's seek bar,
	 * buttons and status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

				// A state change counts only when the service reports player type 2, the shown
				// track is the playlist's current one, and the reported item matches it. For
				// example, with trackIndex 3 and a current index of 5, the else branch runs: the
				// seek bar goes to 0 and the play button shows.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem()))
				{
					// PlaybackState.valueOf throws if the STATE extra is missing or does not name
					// a constant.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));

					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
					// Re-checks the go-to-current-track item when playback starts. In this branch
					// the shown track is the current one, so updateGotoMenu hides the item if it
					// was visible.
					if (newState == AudioService.PlaybackState.Playing)
					{
						updateGotoMenu();
					}
				}
				else
				{
					resetSeekBar();
					setPlayPauseButtons(false);
					stopTimeBlink();
				}
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts name the file rather than the index, so they are matched
				// against the URI of the episode on screen.
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						// The position uses the same units as the seek bar's progress;
						// TimeFormatter turns it into the current-time label.
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null)
					{
						// Saves the position in the cache as it arrives, so restoreProgress can
						// later resume from the last reported point.
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update on this screen
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 is the default when the extra is missing.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only while it plays this screen's playlist;
				// the inequality skips reloading a track already shown.
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
			{
				// The broadcast carries no file name, so any playback error is shown here, but
				// only while the audio service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts. Every action except LOADED is ignored unless its file
	 * extra equals getCurrentFile().
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only the two cache files that this screen loads in onStart and cacheConnection
				// lead to a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30615_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// The length check matters because getCurrentFile returns "" when no episode is
				// loaded, so an empty URI would otherwise match.
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						// Once the file is complete, the download bar goes away, the delete item
						// replaces download/cancel, and the status shows DOWNLOADED.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 means no position could be read because the service is not on
							// this track. Only the state is stored then, which leaves the saved
							// progress as it was.
							int playPosition = -1;
							// A live position is read only when the service plays this playlist at
							// trackIndex.
							if (isCurrentTrackPlaying())
							{
								playPosition = audioService.getPosition();
							}

							if (playPosition != -1)
							{
								audioCacheService.setProgressWithState(fileUri, playPosition, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fileUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						setStatusText(context.getString(R.string.status_deleted));

						// Shows the "deleted" text for 4500 ms, then replaces it with a status
						// derived from the player. PLAYING or PAUSED win; otherwise the cache
						// state is shown.
						if (handler != null) handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										// Bound but idle, so the cache's own state for the file
										// decides the label.
										showCacheStatus(audioCacheService.getState(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getState(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500);

						// The toast appears at once, while the status text waits for the delayed
						// runnable.
						Toast.makeText(Podcast30615_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						// A non-empty message is shown inside the error_message string; without
						// one, the generic ERROR label is used.
						String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String stateString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");

						if (stateString != null)
						{
							// A null STATUS is skipped above, but a string that does not name a
							// CacheStatus makes valueOf throw.
							CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(stateString);
							showCacheStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives raw download progress for the shown URI. DOWNLOADED is in its filter but matches no
	 * branch here; completion is handled by AudioCacheServiceReceiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						// Both extras default to 0, so a missing TOTAL_BYTES takes the bytes-only
						// branch below.
						long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

						// With a known total, the status shows "x of y" and the bar is
						// determinate; with a total of 0, only the byte count is shown.
						if (total > 0)
						{
							setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							ProgressBar progressBar = downloadProgress;
							if (progressBar == null)
							{
								// The bar is looked up on first use and kept in downloadProgress
								// for later calls and hideDownloadProgress.
								progressBar = (ProgressBar) findViewById(R.id.download_progress);
								downloadProgress = progressBar;
							}

							if (progressBar != null)
							{
								// toProgressValue converts the long byte counts for the int-based
								// ProgressBar API; max and progress use the same conversion, so
								// they stay comparable.
								progressBar.setMax(TimeFormatter.toProgressValue(total));
								progressBar.setProgress(TimeFormatter.toProgressValue(progress));

								// The bar hides once the converted progress reaches the total. For
								// example, 5,000,000 of 5,000,000 bytes gives equal values, and
								// the bar becomes GONE.
								if (TimeFormatter.toProgressValue(progress) < TimeFormatter.toProgressValue(total))
								{
									progressBar.setVisibility(View.VISIBLE);
								}
								else
								{
									progressBar.setVisibility(View.GONE);
								}
							}
						}
						else
						{
							setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						// Progress can move the file into DOWNLOADING, which changes which of
						// download and cancel is visible.
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Starts the service before binding, so playback is not tied to this screen's binding, which
	 * onStop drops. If already bound, no onServiceConnected will follow, so the seek bar is
	 * refreshed at once.
	 */
	private void startAudio(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			serviceConnecting = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * On connect, reconciles this screen's playlist with the service's. An empty service playlist
	 * takes ours, and the same playlist means adopting the service's copy. A different playlist is
	 * replaced only when it is not Preparing, Playing or Paused, so active playback is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			// If the binder's reference yields null, the connection is ignored and serviceBound
			// stays false.
			if (audioService == null) return;

			serviceBound = true;
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value that AudioServiceReceiver requires before it
					// applies state changes to this screen.
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Same playlist as the service's, use the service's copy
						playlist = servicePlaylist;
					}
					else
					{
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The go-to item depends on the service's playlist, so the menu is rebuilt now
				// that one is known.
				supportInvalidateOptionsMenu();

				// Paused on this very episode makes the current time blink, as
				// onPlaybackStateChanged does for Paused.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							startTimeBlink();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist, but only
				// if the service uses player type 2 and the playlist was made for this activity
				// class. The class is matched by exact name or by name fragment, and the service's
				// current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String activityName = Podcast30615_Episode.this.getClass().getName();
						if (activityName.equals(servicePlaylist.className))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
						else if (activityName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Android calls this when the connection is lost unexpectedly, not on unbindService;
		// onStop clears the same fields itself.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects and merges the two cache data files and shows the episode's cached
	 * state. It restores the saved position unless the audio service is already on this episode,
	 * in which case updateSeekBar shows the live position instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set before the null check, so onStop still unbinds if the reference yielded null.
			cacheBound = true;

			if (audioCacheService != null)
			{
				// These are the same two calls onStart makes when already bound. The LOADED
				// broadcasts for these file names then refresh the menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30615_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						updateStatusFor(item.uri);

						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
						{
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Finds the seek bar on first use. onStop nulls the field, so the lookup happens again after a
	 * restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or the service is unbound. For example, a DOWNLOADED
	 * file that is playing shows DOWNLOADED, while a file with no entry shows the fallback,
	 * PLAYING.
	 */
	private CacheItem.CacheStatus getCacheStatusOrDefault(String file, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus cacheStatus;
		if (audioCacheService != null)
		{
			cacheStatus = audioCacheService.getState(file);
		}
		else
		{
			cacheStatus = CacheItem.CacheStatus.NONE;
		}

		if (cacheStatus != CacheItem.CacheStatus.NONE)
		{
			return cacheStatus;
		}
		return fallback;
	}

	/**
	 * An unbound cache counts as NONE, so callers treat it like a file with no entry.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getState(file);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Does nothing while unbound, which leaves whatever status text is already shown.
	 */
	private void updateStatusFor(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCacheService.getState(fileUri);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its label from
	 * CacheStatus.getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheStatus cacheStatus)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
					cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Starts the BlinkController built in the constructor, which toggles the current-time text.
	 */
	private void startTimeBlink()
	{
		if (statusBlink != null)
		{
			statusBlink.start();
		}
	}

	/**
	 * Forces the current time visible after stopping, so a stop that lands on an invisible tick
	 * does not leave the time hidden. It does nothing until timeCurrentView has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (statusBlink != null && timeCurrentView != null)
		{
			statusBlink.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the bar up if needed, like the receivers do, then hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex. Callers can
	 * then call equals on the result, and the receivers skip empty URIs so "" never matches.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Compares against the playlist's own current index, which after adoption in
	 * onServiceConnected is the service's.
	 */
	private boolean isOnCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist, whatever its state or track.
	 * isCurrentTrackPlaying also requires the service's track to be trackIndex, and it too is true
	 * when paused or stopped.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String file)
	{
		if (file != null && file.length() > 0)
		{
			return file.equals(getCurrentFile());
		}

		return false;
	}

	/**
	 * Only DOWNLOADING counts here and in updateMenuItems. isQueuedOrDownloading, used by
	 * onPrepareOptionsMenu and the context menu, also counts QUEUED.
	 */
	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService != null)
		{
			return (audioCacheService.getState(fileUri) == CacheItem.CacheStatus.DOWNLOADING);
		}

		return false;
	}

	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus state = audioCacheService.getState(fileUri);
			return (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING);
		}

		return false;
	}

	/**
	 * False while unbound. Otherwise downloading is allowed for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String fileUri)
	{
		if (audioCacheService == null) return false;

		CacheItem.CacheStatus state = audioCacheService.getState(fileUri);
		return (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Shows the item when the service plays this playlist but the shown track is not its current
	 * one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenu()
	{
		if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());

			if (wasVisible != isVisible)
			{
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu once, only if
	 * something changed. Here isPodcast means a remote item not yet downloaded;
	 * onPrepareOptionsMenu recomputes these items when the menu is redrawn.
	 */
	private void updateMenuItems()
	{
		boolean isChanged = false;

		if (audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcast = (item != null && item.isRemote() && !audioCacheService.isDownloaded(file));

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (isPodcast && canDownload(file));
				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					isChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (isPodcast && isDownloading(file));
				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					isChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					isChanged = true;
				}
			}
		}
		else
		{
			// With the cache unbound or no playlist, all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				isChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				isChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				isChanged = true;
			}
		}

		if (isChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shared by state changes, stop and receivers that see another episode; both the bar and the
	 * label go back to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Updates the controls for a playback state reported by the audio service
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		setPlayPauseButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopTimeBlink();
			showCacheStatus(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopTimeBlink();
			showCacheStatus(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTimeBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// An unbound cache counts as not downloaded, so a remote item still shows
				// "buffering".
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
				{
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// Updates the controls from the audio service's current state
	private void refreshPlaybackState()
	{
		if (audioService != null && isCurrentTrackPlaying())
		{
			setPlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopTimeBlink();
				showCacheStatus(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopTimeBlink();
				showCacheStatus(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		else if (audioService != null)
		{
			setPlayPauseButtons(false);
			stopTimeBlink();
		}
	}

	/**
	 * Always calls findViewById rather than trusting the field. It shows the live position and
	 * duration when the service is prepared on this episode, and otherwise the cache's saved
	 * position. It reinstalls the drag listener on every call and starts the once-a-second updater
	 * while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Same test as isCurrentTrackPlaying, repeated inline here and in the listener and
			// updater below.
			boolean isOurEpisode = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isOurEpisode)
			{
				// The service is playing this item, update the seek bar
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// position is reused here to hold the duration for the total-time label.
				position = audioService.getDuration();
				if (position > 0)
				{
					setTotalTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Posted on the seek bar's handler one second ahead; progressUpdater re-posts
					// itself from there.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null)
				{
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0)
					{
						// A SeekBar clamps progress to its max, so the max is raised to the saved
						// position. For example, max 100 with a saved 250 gives max 250 and
						// progress 250.
						seekBar.setMax(Math.max(seekBar.getMax(), position));
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on this episode. Otherwise just the
			// label and the cache's saved progress change, and the next play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isOurEpisode = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

						if (isOurEpisode)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only while the service plays this episode; another episode playing
			// leaves the play button showing.
			boolean play = (audioService.isPlaying() && isOurEpisode);
			setPlayPauseButtons(play);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(text);
	}

	private void setStatusText(String text)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) statusView.setText(text);
	}

	/**
	 * Used only to post the delayed status restore after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Self-reposting loop that runs every 1000 ms while the service plays. When paused, it updates
	 * the bar once and stops re-posting.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// After onStop nulls seekBar and audioService, a pending run does nothing and the loop
			// ends.
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isOurEpisode = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));

					if (isOurEpisode)
					{
						int position = audioService.getPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Marks the file PAUSED in the cache before sending the pause intent. It does nothing when the
	 * service is on another playlist or track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	// Plays the current episode, from the cache if possible, else by streaming or downloading it
	private void playEpisode(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream() && item.isRemote())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isDownloaded(item.uri))
							{
								// Each PLAY intent carries this track, player type 2 and the seek
								// bar's position. The same position is stored in the cache before
								// the service starts.
								Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
								// The position comes from the seek bar, so a restored or dragged
								// position carries into playback.
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// The label is STREAMING only when the service's current item is
								// this file and is streaming; otherwise it is PLAYING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudio(intent);
								return;
							}

							if (mode == PlayMode.STREAM)
							{
								Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// The reverse of the downloaded case: PLAYING only when the
								// service already has this file cached, and STREAMING otherwise.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudio(intent);
								return;
							}

							// Not downloaded and not streaming, so the file is downloaded with
							// autoplay requested. If canDownload is false, for example because it
							// is already queued, the method returns without doing anything.
							if (canDownload(item.uri))
							{
								String fileUri = item.uri;
								if (fileUri != null && fileUri.length() > 0)
								{
									// Downloads need external storage; without it, a toast
									// explains and nothing is queued.
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(fileUri, true))
										{
											// download returns false when it cannot start, which
											// is reported with a toast.
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}

									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// An unbound cache means a remote episode cannot be played from here;
							// only the toast appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets play directly, live streams stream without the cache
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, position);
					}
					showCacheStatus(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					startAudio(intent);
				}
			}
		}
	}

	/**
	 * The seek bar's progress doubles as the start position for PLAY intents; it is 0 when the bar
	 * cannot be found.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * A stored value of 0 or less resets the seek bar to 0.
	 */
	private void restoreProgress(String fileUri)
	{
		// Does nothing while the cache service is unbound, which keeps the bar as it was.
		if (audioCacheService != null)
		{
			int storedProgress = audioCacheService.getProgress(fileUri);
			if (storedProgress > 0)
			{
				if (getSeekBar() != null)
				{
					// Raises the max as updateSeekBar does, so a saved position past the current
					// max is not clamped.
					seekBar.setMax(Math.max(seekBar.getMax(), storedProgress));
					seekBar.setProgress(storedProgress);
					setCurrentTimeText(TimeFormatter.formatTime(storedProgress));
				}
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * Drives the blinking current time while paused; statusBlinkOn flips on each tick.
	 */
	private BlinkController statusBlink;
	private boolean statusBlinkOn;

	private View buttonsView;
	private ImageButton playButton, pauseButton;

	/**
	 * toolbarColor holds the last palette swatch. toolbarTint is the colour filter applied by
	 * applyTint, replaced from the toolbar theme or the swatch callback.
	 */
	private int toolbarColor;
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Default until onStart reads the preferred play mode; the play button and context entry 15
	 * use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Builds the blink runnable now; it checks timeCurrentView on each tick because the view is
	 * looked up later.
	 */
	public Podcast30615_Episode()
	{
		super();

		statusBlink = new BlinkController(new Runnable()
		{
			public void run()
			{
				if (timeCurrentView != null)
				{
					// Each tick sets visibility from statusBlinkOn and then flips it, so the time
					// alternates between visible and invisible.
					timeCurrentView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
					statusBlinkOn = !statusBlinkOn;
				}
			}
		});
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parent navigation depends on themeChecker's answer for "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Inflates the controls into the ViewStub, wires play and pause along with their long-press
	 * context menus, and resolves podcastId. It also restores trackIndex, loads the ad, routes
	 * volume keys to music and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30615_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id from their own layout instead of
			// taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
			{
				// Hides the stub if inflation yields no view.
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Registering for a context menu makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast30615");
		}

		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes "Track", so after recreation this is the index
			// shown before.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30615_PlaylistManager.getLoadedPlaylist();
				loadTrack(requestedTrackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTint read the text colour from the toolbar theme.
		applyTint(-1);
	}

	/**
	 * Does nothing when getItem yields null for the index, and trackIndex keeps its old value.
	 * Otherwise it fills the title, "x of y", date and description, then refreshes the status,
	 * duration, saved position, menus and playback state, and logs an analytics event.
	 */
	private void loadTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null)
			{
				trackIndex = newTrackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";

				if (item.date != null && item.date.length() > 0)
				{
					Date d = DateParser.parse(item.date);
					Date today = new Date();
					if (d != null)
					{
						// Parsed dates show as a relative span such as "5 min. ago", at minute
						// granularity with abbreviated wording. Text that cannot be parsed is
						// shown as it is.
						CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeTime.toString();
					}
					else
					{
						date = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) titleView.setText(title);

				TextView trackView = (TextView) findViewById(R.id.track_text);
				String trackInfo;
				if (trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and
					// 12.
					trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackInfo);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null) trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null) dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				// A missing description shows the no_description string instead of an empty view.
				if (description == null) description = getString(R.string.no_description);
				if (descriptionView != null)
				{
					descriptionView.setText(description);
				}

				String artist = "";

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				// Local artist starts empty, so the else branch hides the artist heading, line and
				// text.
				if (artist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				updateStatusFor(item.uri);

				// The download bar stays only while the file is DOWNLOADING;
				// FileDownloaderReceiver shows it again on progress.
				CacheItem.CacheStatus cacheStatus = getCacheStatus(item.uri);
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				if (item.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null)
					{
						// Scales the item's duration by 1000 for the seek bar's max; a duration of
						// 90 gives 90000. A duration of 0 leaves both the label and the max
						// unchanged.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Runs after the max is set from the duration. If the service plays this episode,
				// refreshPlaybackState then shows the live position through updateSeekBar.
				restoreProgress(item.uri);

				updateGotoMenu();
				updateMenuItems();

				refreshPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Adopts the playlist most recently loaded by the playlist manager, if any, and shows the
	 * requested track. Without TRACK_INDEX, only the playlist changes and trackIndex keeps its old
	 * value.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist requestedPlaylist = Podcast30615_PlaylistManager.getLoadedPlaylist();
			if (requestedPlaylist != null)
			{
				playlist = requestedPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textTint)
	{
		// A swatch of -1 leaves the backgrounds alone, but the text tint is still applied.
		if (swatch != -1)
		{
			toolbarColor = swatch;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}

		applyTint(textTint);
	}

	/**
	 * With -1, reads the text colour of the toolbar theme; if the attribute resolves to 0, the
	 * previous tint stays. The tint then goes to the play/pause icons and the time, status, track
	 * and date texts.
	 */
	private void applyTint(int newTint)
	{
		if (newTint == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			toolbarTint = newTint;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(toolbarTint);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setTextColor(toolbarTint);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(toolbarTint);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(toolbarTint);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(toolbarTint);
	}

	/**
	 * Shows exactly one of play or pause and points the surrounding buttons view at the matching
	 * listener. A tap anywhere on the controls then toggles playback.
	 */
	private void setPlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Plays with the preferred mode from onStart and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30615");
		}
	}

	private PlayClickListener playListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Keeps the four items so updateGotoMenu and updateMenuItems can change them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes the item visibility on every redraw. The go-to item uses the playlist's current
	 * index and stays hidden for -1. The cache items also need cacheEnabled, and here cancel
	 * counts QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isCorrectPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCorrectPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (cacheEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcast = (item != null && item.isRemote() && !audioCacheService.isDownloaded(file));

			if (downloadItem != null)
			{
				downloadItem.setVisible(isPodcast && canDownload(file));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isPodcast && isQueuedOrDownloading(file));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Download and delete start the cache service with an intent when it is unbound; cancel does
	 * nothing then.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);
				}
				return true;
			}

			// Rewinds the service and clears the saved progress of the playlist's current item,
			// which is the one playing. The seek bar moves only if it shows that same track.
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			// Loads the playlist's current index; a toast explains when there is no current track
			// or no playlist.
			case R.id.goto_current_track:
			{
				int currentTrackIndex = -1;
				Toast message = null;
				if (playlist != null)
				{
					currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						loadTrack(currentTrackIndex);
					}
					else
					{
						message = Toast.makeText(Podcast30615_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG);
					}
				}
				else
				{
					message = Toast.makeText(Podcast30615_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				}
				if (message != null) message.show();

				return true;
			}

			case R.id.preferences:
			{
				Intent settingsActivity = new Intent(Podcast30615_Episode.this, PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			}

			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			// Builds "title (artist, album, date) uri", leaving out missing parts. For example, a
			// title of T, an artist of A, no album and a parseable date give "T (A, <date>) uri".
			// Without a playlist, the activity title is shared instead.
			case R.id.share:
			{
				String shareText = "";
				String listeningTo = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDateStr = audioItem.date;
						Date pubDate = null;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDateStr != null && pubDateStr.length() > 0;

						if (hasArtist || hasAlbum || hasDate)
						{
							episodeTitle += " (";

							if (hasArtist)
							{
								episodeTitle += artist;
								if (hasAlbum)
								{
									episodeTitle += ", " + album;
								}

								if (hasDate)
								{
									pubDate = DateParser.parse(pubDateStr);
									if (pubDate != null)
									{
										// Dates that cannot be parsed are left out here and in the
										// two branches below.
										episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								episodeTitle += album;

								if (hasDate)
								{
									pubDate = DateParser.parse(pubDateStr);
									if (pubDate != null)
									{
										episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								pubDate = DateParser.parse(pubDateStr);
								if (pubDate != null)
								{
									episodeTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							episodeTitle += ")";
						}

						episodeTitle += " ";
						episodeTitle += audioItem.uri;
						shareText = episodeTitle;
					}
					listeningTo = shareText;
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				startActivity(share);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * These ids match the entries added in onCreateContextMenu: 11 download and play, 12 download,
	 * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case 14:
			{
				// Entry 14 streams whatever the preferred play mode is.
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30615");
				return true;
			}

			case 15:
			{
				playEpisode(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30615");
				return true;
			}

			case 16:
			{
				// Pause applies only when the service is on this playlist and track.
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;
			}

			case 17:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case 18:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The PendingIntent lets the cache service start playback of this track
						// once the download completes. A fresh request code keeps it from matching
						// an earlier PendingIntent with the same request code.
						int requestCode = RequestCodes.next();
						PendingIntent autoplay = Podcast30615.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplay);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
							cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplay);
							startService(cacheIntent);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast30615");
					}
				}

				return true;
			}

			case 13:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case 19:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back by onCreate to show the same track after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist from the manager if none is held, then shows the saved or requested
	 * track. It reads the play mode, binds both services, registers the three receivers and
	 * refreshes the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		boolean loadTrack = true;
		if (playlist == null)
		{
			playlist = Podcast30615_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist == null)
		{
			loadTrack = false;
		}

		if (loadTrack)
		{
			// trackIndex is set when the activity was recreated or a track was already loaded;
			// otherwise the intent's TRACK_INDEX is used.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (requestedTrackIndex != -1)
					{
						loadTrack(requestedTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceConnecting)
		{
			serviceConnecting = true;

			// Binds without starting: BIND_AUTO_CREATE creates the service for the binding, and
			// startAudio starts it only when playback begins.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheConnecting)
		{
			cacheConnecting = true;

			// Make sure the cache service gets started first
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// BIND_IMPORTANT raises the cache service's priority to that of this screen while
			// bound.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// If still bound, re-selects the cache files that the connection callback would
			// otherwise load.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast30615_cache.dat");
		}

		// Register for the broadcasts so we can update as needed
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Has no effect until audioService is set; onServiceConnected calls it again once the
		// binding completes.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the cache before the reference is dropped below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind from the audio service
		if (serviceBound || serviceConnecting)
		{
			// Unbinds even while a bind is still pending, so serviceConnecting does not stay set
			// across restarts.
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound || cacheConnecting)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}

		// Unregister for the broadcasts
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these makes the lazy lookups find the views again on the next start.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Builds entries only when the cache is bound and a playlist exists. Remote episodes not yet
	 * downloaded get download, cancel, stream, pause and stop as their states allow; other
	 * episodes get play, pause and stop. Rewind and delete are added for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		boolean isPodcast = false;
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			isPodcast = (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile()));

			if (isPodcast)
			{
				if (cacheEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean canPlay = true;
				String fileUri = getCurrentFile();
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus cacheStatus = audioCacheService.getState(fileUri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					canPlay = !(cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED);
				}

				if (canPlay)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu, so an entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Finishes this screen before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same layout as onCreate once the base class signals a delayed
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
