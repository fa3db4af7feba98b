/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel a download or delete the downloaded file. onStart binds to the
 * audio playback service and the audio cache service and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so the service references are
 * only usable between those two calls and must be null-checked everywhere. showTrack sets
 * currentTrack and redraws the detail views, and most other methods work on the URI of playlist
 * item currentTrack, fetched through getCurrentFile. The receivers act only on broadcasts whose
 * URI matches that file, updating the status text, seek bar, download progress bar, play/pause
 * buttons and menu item visibility.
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

public class Podcast14429_Episode extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Static flag gating every download entry: while it is false the context menu offers neither
	 * Download nor Download and play, and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to name the podcast in its analytics event.
	 */
	int podcastId = -1;

	/**
	 * May be swapped for the audio service's own Playlist instance when both describe the same
	 * list, so the current index and playback state seen here are the service's.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, -1 until showTrack accepts a valid index; it is saved under
	 * "Track" and read back in onCreate.
	 */
	private int currentTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareItem = false;
	
	/**
	 * Cached by onCreateOptionsMenu so updateMenuItems and updateGoToTrackItem can toggle
	 * visibility between menu callbacks; all four stay null until the options menu is first
	 * created.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Starts as STREAM and is replaced in each onStart by the preference value; the play button
	 * and the context menu's Play entry both use it.
	 */
	private PlayMode playMode = PlayMode.STREAM; 
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The whole controls area; updatePlayButtons swaps its click listener between play and pause
	 * so a tap anywhere on it does what the visible button shows.
	 */
	private View buttonsView;

	/**
	 * Each service has a requested/bound pair: "requested" is set before bindService so onStart
	 * does not bind twice while a connection is pending, "bound" is set in onServiceConnected, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean statusBlinkOn;
	/**
	 * Created with the activity, so it posts to the thread that built it; used to restore the
	 * status text after a delete notice.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB tint for the controls' icons and texts; applyToolbarColor replaces it with either the
	 * given color or the toolbar theme's text color.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Only stored when the swatch color is not opaque white; it then paints the controls and
	 * header backgrounds.
	 */
	private int toolbarColor;
	
	/**
	 * Lazy lookup; onStop clears seekBar, so the next call finds the view again rather than
	 * holding a stale reference.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
		
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast14429_activity_title);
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
		// Parent activities are read from a string-array resource rather than hard-coded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * finish() is called first so the activity closes whatever the superclass back handling does.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * The ids 11 to 19 here are the literal ids that addContextItem gives the entries in
	 * onCreateContextMenu, so both places must use the same numbers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case 14: // stream
			playWithMode(PlayMode.STREAM);
			break;
		case 15: // play
			playWithMode(playMode);
			break;
		// With the cache service bound the call is direct; otherwise a DOWNLOAD intent with the
		// URI and AUTOPLAY false starts the service, so downloading works before binding has
		// finished.
		case 12: // download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// The PendingIntent replays this track when the download completes; a fresh request code
		// from RequestCodes.next() keeps it apart from earlier ones. Unlike the other cases this
		// one breaks rather than returning when an item is found, so it reaches the Play analytics
		// event below.
		case 11: // download and play
			// ask the cache service to download and then play when ready
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				if (currentItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = Podcast14429.buildPlayPendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);
			
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, playPendingIntent);
					} else {
						intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		// Cancelling has no intent fallback; without a bound cache service the tap does nothing.
		case 13: // cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 16: // pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17: // stop
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewind resets the service to 0 and the cache progress of the playlist's current item,
		// which is the service's track and may differ from currentTrack; the seek bar and label
		// are reset only when the service is on the track being shown.
		case 18: // rewind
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
					setCurrentTime("0:00");
				}
			}
			return true;
		// Same direct-or-intent pattern as download, sending a DELETE action with the file URI.
		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		default: return super.onContextItemSelected(item);
		}

		// Reached only by the stream and play cases and by download-and-play when an item exists;
		// every other case has already returned.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast14429");
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for the receivers registered in onStart and unregistered in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast14429_activity_title);
		
		// Inflate the episode controls into the ViewStub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the episode controls layout in place of the stub; View.NO_ID as the
			// inflated id lets the inflated root keep the id from its own layout. A null result
			// hides the stub.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// These lookups follow the stub inflation because views from the controls layout only
		// exist in the hierarchy once it has been inflated.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press open the menu built in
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
		
		// Resolved only once; a value already set is kept.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast14429");
		}
	
		// The saved track is reapplied only when a playlist is already present; otherwise onStart
		// shows currentTrack after it loads the playlist.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		
		// Picks the track from the launching intent's TRACK_INDEX extra, using the playlist
		// manager's loaded playlist.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast14429_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Set the volume to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		// Opaque white tells applyToolbarColor to fall back to the toolbar theme's text color.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Skips ids the menu already holds, so one entry per action even if several branches ask for
	 * it; the id doubles as the item id matched in onContextItemSelected.
	 */
	private static void addContextItem(ContextMenu menu, int requestCode, int labelRes) {
		if (menu.findItem(requestCode) == null) {
			menu.add(0,  requestCode,  0,  labelRes);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Without a cache service or playlist only the header title is set and the menu has no
		// actions.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.getItem(currentTrack);

		// Three cases follow: a downloadable episode not yet downloaded, no audio service, and any
		// other episode with the service bound.
		if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
			// Download entries need downloads enabled and a state canDownloadFile accepts, such as
			// ERROR or CANCELLED, so a failed download can be retried.
			if (downloadsEnabled && canDownloadFile(getCurrentFile())) {    
				addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addContextItem(menu, 12, R.string.audio_context_menu_download);
			}

			// Cancel is offered for QUEUED as well as DOWNLOADING files.
			if (isQueuedOrDownloading(getCurrentFile())) {
				addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			CacheStatus cacheStatus = getCacheStatus(getCurrentFile());
			// Stream is offered only when the file is in none of these five states; for example a
			// QUEUED file can still be streamed, while one already DOWNLOADING cannot.
			boolean canStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED
					&& cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED;

			if (canStream) {
				addContextItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addContextItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {					
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addContextItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addContextItem(menu, 15, R.string.audio_context_menu_play);
			}						

			// Pause only while the service is on this track and playing; Stop also covers paused.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addContextItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind depends only on the seek bar having moved past 0, whatever the service state.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addContextItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete appears whenever the file is downloaded; the early return above guarantees
		// audioCacheService is non-null here.
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			addContextItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Menu item references are kept for visibility updates outside menu callbacks and are
		// refreshed on every re-creation.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Removing, rather than hiding, means findItem for the share id returns null until the
			// menu is next inflated.
			menu.removeItem(R.id.share);
		}

		// Hands off to the superclass's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are loaded again into the same content ad layout that onCreate uses.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent's
			// TRACK_INDEX.
			setIntent(intent);

			Playlist loadedPlaylist = Podcast14429_PlaylistManager.getLoadedPlaylist();
			// The current playlist is kept when the manager has none loaded.
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// An index of -1 leaves the episode on screen unchanged.
			if (track != -1) {
				showTrack(track);
			}
		}			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		// Same as the context menu download: direct call when bound, DOWNLOAD intent otherwise.
		case R.id.download:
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
		// Jumps to the playlist's current index, the track the service is on; -1 means nothing is
		// current and a toast explains it.
		case R.id.goto_current_track:
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Mirrors the context menu rewind: service to 0, cache progress of the playlist's current
		// item to 0, and seek bar reset only when this track is the service's.
		case R.id.rewind:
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
					setCurrentTime("0:00");
				}
			}
			return true;
		// Builds "title (artist, album, date) uri" from whichever parts are non-empty; for example
		// a title "Ep 5" with only an album "Show" and a parseable date gives "Ep 5 (Show, <short
		// date>) <uri>". The result is passed as the argument of the listening_to string.
		case R.id.share:
			String shareTo = "";
			// Without a playlist the shared summary stays the activity title.
			String summary = getTitle().toString();

			if (playlist != null) {
				AudioItem sharedItem = playlist.getItem(currentTrack);
				if (sharedItem != null) {
					String title = sharedItem.title;
					String artist = sharedItem.artist;
					String album = sharedItem.album;
					String pubDate = sharedItem.date;

					boolean showArtist = artist != null && artist.length() > 0;
					boolean showAlbum = album != null && album.length() > 0;
					boolean showPubDate = pubDate != null && pubDate.length() > 0;

					if (showArtist || showAlbum || showPubDate) {
						title += " (";

						Date date;
						
						if (showArtist) {
							title += artist;
							if (showAlbum) {
								title += ", " + album;
							}
							if (showPubDate) {
								// Dates that DateParser cannot parse are left out rather than
								// shown raw.
								date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showAlbum) {
							title += album;
							if (showPubDate) {
								date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showPubDate) {
							date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						title += ")";
					}

					title += " ";
					title += sharedItem.uri;

					shareTo = title;
				}

				summary = shareTo;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, summary));
			startActivity(intent);
			return true;
		// STOP is sent to the service only when it holds this playlist, so another list's playback
		// is not stopped from here.
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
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
		if (gotoTrackItem != null) {
			// Go-to-track shows only when the service is on this playlist, the playlist has a
			// current index, and it differs from the track shown; for example service on index 3
			// while showing 5 gives visible.
			if (playlist != null && audioService != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(match && trackIndex != -1 && trackIndex != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, cancel here is visible for QUEUED as well as DOWNLOADING files.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			AudioItem currentItem = playlist.getItem(currentTrack);
			// Downloadable means the item allows downloading and is not in the cache yet; delete
			// uses the opposite cache test.
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownloadFile(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(currentFile));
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
		
		// Stored under "Track" so onCreate can restore the episode after re-creation.
		savedInstanceState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the manager once; a playlist taken from the service earlier is
		// kept.
		if (playlist == null) {
			playlist = Podcast14429_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			int track;
			// A track already shown wins over the intent's TRACK_INDEX, so returning to the
			// activity keeps the same episode.
			if (currentTrack != -1) {
				track = currentTrack;
				showTrack(track);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		
		// Re-read on every start so a preference change made in PodcastPreferences applies on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// PLAYER_TYPE 2 is the value this activity also stamps on playlists it hands over and
			// checks in STATE_CHANGED broadcasts.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start, then bind to the audio cache service
		if (!cacheBound && !cacheBindRequested) {
			// Starting before binding keeps the cache service running after this activity unbinds
			// in onStop, so downloads can continue; BIND_IMPORTANT raises its priority while
			// bound.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the cache service is still bound, the two cache files are reloaded here as
			// cacheConnection would after a fresh bind.
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast14429_cache.dat");
			}
		}
		
		// All three receivers go through LocalBroadcastManager, so only broadcasts from this
		// process arrive; the null checks keep one registration of each until onStop clears them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// When a bind was just requested audioService is still null and this returns early;
		// audioConnection calls it again once the service connects.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving comes first, while audioCacheService still refers to the bound service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind from service
		if (serviceBound || serviceBindRequested) {
			// Unbinding when only a request was made also covers a connection that never
			// completed; both flags and the reference are reset so onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so the next lookup finds them again after the activity
		// restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// Opaque white counts as no usable swatch; the backgrounds then keep their layout colors
		// and only the text color is applied.
		if (toolbarColor != 0xffffffff) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Mirrors the audio service's playback onto the screen, acting only on events for this
	 * playlist and displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it is playing this playlist; for
				// example a move from index 2 to 3 while 2 is shown calls showTrack(3).
				if (isPlaylistActive() && trackIndex != currentTrack) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// Applies only when the player type is 2, the playlist's current index is the
				// displayed track and the broadcast item matches that entry; any other state
				// change resets the seek bar, shows Play and blinks the time.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayButtons(state == AudioService.PlaybackState.Playing ? true : false);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// Playing shows the cache state when the cache knows one (for example
						// DOWNLOADED) and PLAYING when it reports NONE.
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							// Buffering is shown only for downloadable items not yet in the cache,
							// since cached files play locally.
							if (item != null && item.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// Positions for other files are ignored; for this one the seek bar, the label and
				// the cache progress all take the position so reopening the episode resumes there.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Mirrors audio cache events for the displayed file onto the status text, progress bar and
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only the two cache files loaded in cacheConnection trigger a menu refresh.
				if (file != null && (file.equals("audio_cache.dat")
						|| file.equals("Podcast14429_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Every branch below ignores broadcasts with a missing or empty URI and those for
				// other episodes.
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheStatus.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							// Stores the playback position with the DOWNLOADED state so playback
							// can resume from the same point. It falls back to state only when the
							// service is not on this track (position -1).
							int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (currentPosition != -1) {
								audioCacheService.setProgressWithState(fromUri, currentPosition, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted notice stays for 4500 ms, after which the status is rebuilt
						// from playback state first and cache state second, and the menus are
						// refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getState(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getState(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast14429_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}				
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A non-empty error message replaces the generic ERROR label.
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
						if (status != null) {
							// The STATUS extra must name a CacheStatus constant exactly, or
							// valueOf throws.
							CacheStatus downloadStatus = CacheStatus.valueOf(status);
							setStatusText(downloadStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows byte-level progress of the file downloader for the displayed episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {	
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

						// With a known total the message shows progress of total and the bar is
						// sized to the scaled total; it hides itself once the scaled progress
						// reaches the scaled total. A total of 0 means unknown, so only the byte
						// count is shown.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressScaled = TimeFormatter.toProgressValue(progress);
							int totalScaled = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalScaled);
								downloadProgress.setProgress(progressScaled);
								downloadProgress.setVisibility(progressScaled < totalScaled ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
						// Cancellation and errors both hide the progress bar, which the PROGRESS
						// branch would otherwise leave showing.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays with the preferred mode and records a Play analytics event for each tap.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast14429");
		}

	};
	
	/**
	 * Pauses only when the service is on this track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}

	};

	/**
	 * Created with the instance, before onCreate attaches them to the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// PRIVATE	-----------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service reference
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// An empty service takes this playlist; the same list adopts the service's
					// instance; a different list replaces the service's only when it is not
					// preparing, playing or paused, so other playback is never interrupted by
					// opening this screen.
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(audioPlaylist)) {
							playlist = audioPlaylist;
						} else {
							if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing 
									&& audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// Rebuilding the menu lets go-to-track reflect the playlist now shared with
					// the service.
					supportInvalidateOptionsMenu();
					// When the service is paused on this very item the time label stops blinking.
					if (audioService != null && playlist.getCurrentIndex() == currentTrack
							&& audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				} else {
					// Opened without a playlist, the activity adopts the service's type-2 playlist
					// when its class name equals this class or contains its fragment, and shows
					// the service's current track.
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String thisClassName = Podcast14429_Episode.this.getClass().getName();
						if (thisClassName.equals(audioPlaylist.className) || thisClassName.contains(audioPlaylist.classNameFragment)) {
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference and flag are cleared; serviceBindRequested stays set, so onStop
			// still unbinds.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service reference
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			// Unlike audioConnection, cacheBound is set before the reference is checked.
			cacheBound = true;
			if (audioCacheService != null) {
				// Both the shared audio_cache.dat and this podcast's cache file are loaded,
				// matching the LOADED filter in AudioCacheServiceReceiver.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast14429_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						boolean isCurrentTrack = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
						// When the service is on this track its live position comes through
						// updateSeekBar, so saved progress is restored only for other tracks.
						if (!isCurrentTrack) {
							restoreDownloadProgress(currentItem.uri);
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
	 * Picks the position from the live service when it is prepared and on this track, otherwise
	 * from progress saved in the cache.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			// A position of 0 or below resets both bar and label to the start.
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
				// Starts the one-second progressUpdater loop only while playing; progressUpdater
				// keeps rescheduling itself.
				seekBar.postDelayed(progressUpdater, 1000);
			}					
		} else {
			// fall back to the progress saved in the cache
			AudioItem currentItem = null;
			if (playlist != null) {
				currentItem = playlist.getItem(currentTrack);
			}
			
			if (audioCacheService != null && currentItem != null) {
				int progress = audioCacheService.getProgress(currentItem.uri);
				if (progress > 0) {
					// The max grows to fit the saved progress; for example a max of 100 and saved
					// progress 250000 gives max 250000 and a full-width thumb.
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

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act: the service seeks only when on this track, while the label
				// and cache progress always update, so the next play starts from the dragged point
				// via getSeekPosition.
				if (fromUser && audioService != null) {
					boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
					if (isCurrentTrack) {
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

		// The buttons show Pause only when the service is playing this very track.
		boolean isCurrentTrackPlaying = audioService.isPlaying() && isCurrentTrack;
		updatePlayButtons(isCurrentTrackPlaying);
	}

	/**
	 * Only DOWNLOADING counts here; updateMenuItems uses it for cancel visibility.
	 */
	private boolean isDownloading(String audioUrl) {
		if (audioCacheService == null) {
			return false;
		}

		return audioCacheService.getState(audioUrl) == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Counts QUEUED too, so cancel is offered for downloads that have not started.
	 */
	private boolean isQueuedOrDownloading(String audioUrl) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getState(audioUrl);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares only the playlist's current index with the shown track; no service is involved.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * True when the service holds this playlist and its track index is the displayed one, whether
	 * or not it is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
	}

	/**
	 * True when the service holds this playlist, whatever its track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Empty names never match, so getCurrentFile's "" for a missing item matches nothing.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String audioUrl) {
		return audioCacheService != null ? audioCacheService.getState(audioUrl) : CacheStatus.NONE;
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
				// The cache records PAUSED before the PAUSE intent goes to the service, so the
				// stored state reads paused even before the service reacts.
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void playWithMode(PlayMode mode) {
		// Silently does nothing without a playlist or when currentTrack is outside it, including
		// -1.
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}

		if (audioService != null) {
			// The service always gets this playlist with type 2 and autoplay before anything is
			// started.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem currentItem = playlist.getItem(currentTrack);
		if (currentItem == null) {
			return;
		}

		Intent intent;
		int seekTo;

		// Local or bundled items go straight to the player, and so do live streams and other remote
		// items that can't be downloaded, which stream. Downloadable items play from cache if
		// downloaded, otherwise they stream or download first, depending on mode.
		if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream() || !currentItem.isDownloadable()) {
			// play directly
			intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			// Playback starts at the seek bar position, which is also written to the cache as
			// progress.
			seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(currentItem.uri, seekTo);
			}
			// Remote items that cannot be downloaded show STREAMING; local and asset items show
			// PLAYING.
			setStatusText(currentItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
			if (audioCacheService != null) {
				// A downloaded file plays from the cache regardless of mode.
				if (audioCacheService.isDownloaded(currentItem.uri)) { // play downloaded file
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(currentItem.uri, seekTo);
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
							? CacheStatus.STREAMING : CacheStatus.PLAYING);
					startAudioService(intent);
					return;
				}
				
				// STREAM mode plays from the network even though the file could be downloaded.
				if (mode == PlayMode.STREAM) { // stream
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(currentItem.uri, seekTo);
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()
							? CacheStatus.PLAYING : CacheStatus.STREAMING);
					startAudioService(intent);
				} else {
					// Any other mode downloads first with autoplay set; the saved seek position
					// lets playback start where the bar was. Nothing happens when canDownloadFile
					// refuses, for example while already DOWNLOADING.
					if (canDownloadFile(currentItem.uri)) { // download to cache, then play when ready
						String fromUri = currentItem.uri;
						if (fromUri != null && fromUri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(currentItem.uri, getSeekPosition());
								// download returns false when it cannot start, which is reported
								// with a toast.
								if (!audioCacheService.download(fromUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				// can't play - cache service not available
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 0 when no seek bar exists.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Refuses when unbound and when the file is queued, downloading, downloaded or playing; for
	 * example ERROR or CANCELLED allow a new attempt.
	 */
	private boolean canDownloadFile(String audioUrl) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getState(audioUrl);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Returns the bar and label to the start, looking the bar up if onStop cleared it.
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

	private void setCurrentTime(String timeText) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}			
		if (timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the label; every other status shows its own label text.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Free text shares the status view with setStatusText, so whichever runs last wins.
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
	 * Lazy lookup like the other view getters; safe to call before any progress was shown.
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
	 * Restores the playback position saved in the cache into the seek bar and label, widening the
	 * max if needed; 0 or below resets both.
	 */
	private void restoreDownloadProgress(String fromUrl) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUrl);
			if (progress > 0) {
				if (getSeekBar() != null) {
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
	
	/**
	 * Only one of play and pause is visible, and the container's tap follows the visible one.
	 */
	private void updatePlayButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrack; callers that compare it
	 * with broadcast URIs then never match.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}

		return "";
	}

	/**
	 * Starting before binding keeps the service alive after unbinding; binding afterwards lets
	 * this screen receive direct state, otherwise the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		// Start the audio service playing
		startService(intent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Polls the service once a second while it plays; a paused service gets one final update and
	 * the loop ends.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Each tick flips the current-time label's visibility; nothing happens until timeCurrentText
	 * has been looked up.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}				
		}
	});
	
	/**
	 * Does nothing until setCurrentTime has looked up the time label; the label is made visible
	 * when blinking starts.
	 */
	private void startBlink() {
		if (blinkController == null || timeCurrentText == null) {
			return;
		}
		
		blinkController.start();
		timeCurrentText.setVisibility(View.VISIBLE);
	}

	private void stopBlink() {
		if (blinkController == null) {
			return;
		}
		
		blinkController.stop();
	}

	// prefer the status known to the cache service, else use the given default
	private CacheStatus resolveCacheStatus(String file, CacheStatus defaultStatus) {
		CacheStatus serviceStatus = audioCacheService != null ? audioCacheService.getState(file) : CacheStatus.NONE;
		return serviceStatus != CacheStatus.NONE ? serviceStatus : defaultStatus;
	}

	/**
	 * Pulls the service state directly and applies the same rules as the STATE_CHANGED broadcast,
	 * so a freshly shown track looks right before any broadcast arrives.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		// When the service is elsewhere, the screen shows Play and a blinking time.
		if (!isCurrentTrackPlaying()) {
			updatePlayButtons(false);
			startBlink();
			return;
		}

		updatePlayButtons(audioService.isPlaying());

		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusText(CacheStatus.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable()
						&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows whatever state the cache records for the file; unbound, the label is left unchanged.
	 */
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getState(file);
			setStatusText(cacheStatus);
		}
	}
	
	/**
	 * Visible when the service holds this playlist and the playlist's current index differs from
	 * the shown track; the menu is rebuilt only on a change.
	 */
	private void updateGoToTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();

			boolean shouldBeVisible = false;
			if (audioService != null) {
				if (currentTrack != -1 && isPlaylistActive()) {
					if (!isCurrentTrack()) {
						shouldBeVisible = true;
					}
				}
			}

			if (wasVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);

				// force the action bar to refresh
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and rebuilds the menu only when one
	 * changed, so frequent progress broadcasts do not rebuild it each time.
	 */
	private void updateMenuItems() {
		boolean showOptionsMenu = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				showOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				showOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				showOptionsMenu = true;
			}
		} else {
			String currentFile = getCurrentFile();

			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && canDownloadFile(currentFile);
				if (wasVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					showOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here cancel follows DOWNLOADING only, whereas onPrepareOptionsMenu also counts
				// QUEUED.
				boolean shouldBeVisible = isDownloadable && isDownloading(currentFile);
				if (wasVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					showOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldBeVisible = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(currentFile);
				if (wasVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					showOptionsMenu = true;
				}
			}
		}
		
		if (showOptionsMenu) {
			supportInvalidateOptionsMenu();
		}		
	}

	/**
	 * Ignores indexes with no item, leaving currentTrack and the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);		
		if (item == null) {
			return;
		}

		currentTrack = index;
		
		String title = item.title;
		String description = item.description;
		String publishDate = "";

		if (item.date != null && item.date.length() > 0) {
			// A parseable date shows as a relative span measured in minutes or more; an
			// unparseable one is shown as stored.
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			if (pubDate != null) {
				publishDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				publishDate = item.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		
		if (currentTrack != -1 && playlist != null) {
			// The count is 1-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			String trackName = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackName);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);

		if (publishDate != null && publishDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(publishDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);		
		if (descriptionText != null) {
			// A null description falls back to the no_description string.
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		String performers = "";
		if (performers.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(performers);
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

		updateCacheStatus(item.uri);
		// The progress bar stays only while the new track is downloading.
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				// For example a 90-second episode gives a max of 90000.
				seekBar.setMax(item.duration * 1000); // duration is in seconds
			}
		}
		// Runs after the max is set, so a saved position larger than the duration still widens the
		// bar.
		restoreDownloadProgress(item.uri);

		// Menus and playback state are refreshed last, once currentTrack and the views hold the
		// new episode.
		updateGoToTrackItem();
		updateMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * Opaque white is replaced by the toolbar theme's text color; when the theme attribute
	 * resolves to 0 the previous iconColor is kept. The tint goes to both buttons and all four
	 * text labels.
	 */
	private void applyToolbarColor(int color) {
		if (color == 0xffffffff) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(iconColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(iconColor);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(iconColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(iconColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(iconColor);
		}
	}
}
