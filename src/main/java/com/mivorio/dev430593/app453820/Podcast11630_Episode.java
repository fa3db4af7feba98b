/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind or share it. onStart binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the service fields are only usable
 * between those two calls. The shown track is trackIndex into playlist, and getCurrentFileName
 * turns it into the item's uri, which is the key for cache state and saved progress. Buttons, seek
 * bar, status text and menu items are refreshed from the service connection callbacks and from
 * broadcasts about playback, position and downloads.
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

public class Podcast11630_Episode
		extends MivorioActivity {
	/*
	 * Constants and static stuff
	 */

	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();

	/*
	 * Fields - state
	 */

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not resolved yet; onCreate looks it up once and showTrack uses it to label the
	 * analytics event.
	 */
	int podcastId = -1;

	/**
	 * The episode list this screen browses, taken from the playlist manager or adopted from the
	 * audio service when the service holds the same list.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShare = false;

	/**
	 * serviceBinding is set as soon as a bind is requested and serviceBound only once the
	 * connection arrives; onStart checks both so it never binds twice, and onStop checks either so
	 * a pending bind is still undone.
	 */
	private boolean serviceBound, serviceBinding;
	/**
	 * cacheServiceStarted plays the same role as serviceBinding, marking a start and bind request
	 * that may not have connected yet.
	 */
	private boolean cacheServiceBound, cacheServiceStarted;
	/**
	 * Mode used by the play button and context item 15; onStart replaces it with the default from
	 * the podcast preferences on every start.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play and pause icons and the texts; applyThemeColor overwrites it from the
	 * toolbar theme or from the palette text color.
	 */
	private int themeColor = -536870913;
	private int backgroundColor;

	/*
	 * Fields - actions and utilities
	 */

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private AudioService audioService;
	/**
	 * Reconciles this screen's playlist with the service's on connect: the service's instance is
	 * adopted when both are the same list, and ours is handed over when the service has none or is
	 * not preparing, playing or paused. A list the service is actively using is never replaced.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// When the binder's reference yields null, the connection is ignored and serviceBound
			// stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Runs only after audioService is set, since setupSeekBar returns early while the
			// service is null.
			setupSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Forces onPrepareOptionsMenu to run again now that the service is known, because
				// the goto item depends on the service's playlist.
				supportInvalidateOptionsMenu();
				// When the service is paused on the shown track, blinking stops so the paused time
				// stays steadily visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// With no playlist of our own, the service's list is adopted only when it was
				// built for player type 2 and its class name matches this class or contains the
				// recorded fragment; its current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					String className = getClass().getName();
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Loads the shared cache file and merges this podcast's file into it, then refreshes the
	 * status text and progress of the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11630_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// Saved progress is restored only when the service is not on this track;
						// otherwise setupSeekBar and progressUpdater supply the live position, and
						// restoring would overwrite it.
						boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!playingThisTrack) {
							restoreSavedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time text on each tick to make it blink.
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView statusText, timeCurrentText, totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private boolean blinkVisible;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	/**
	 * Polls the service once a second: it reposts itself only while the service is playing, so a
	 * pause ends the loop until setupSeekBar posts it again. The bar moves only when the service
	 * is on this playlist and track, and a position of 0 or less shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean isPlaying = audioService.isPlaying() || audioService.isPaused();
				if (isPlaying) {
					boolean updateSeek = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (updateSeek) {
						// getPosition is in the same units as the bar's max, which setupSeekBar
						// takes from getDuration.
						int duration = audioService.getPosition();
						if (duration > 0) {
							seekBar.setProgress(duration);
							setCurrentTimeText(TimeFormatter.formatTime(duration));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11630_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Looks the view up lazily; onStop clears seekBar, so the first call after a restart finds the
	 * current view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		}
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or the cache service is unbound. For example, a file
	 * in DOWNLOADED state while playing shows DOWNLOADED, while NONE falls back to the given
	 * PLAYING.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus defaultStatus) {
		CacheStatus state = audioCacheService != null ? audioCacheService.getState(filename) : CacheStatus.NONE;
		return state != CacheStatus.NONE ? state : defaultStatus;
	}

	/**
	 * A textColor of -1 means take the text color of the toolbar theme attribute; when that
	 * attribute resolves to 0 the previous themeColor is kept. SRC_IN replaces the icon pixels
	 * with the color while keeping their shape.
	 */
	private void applyThemeColor(int textColor) {
		ImageView imageView;
		TextView textView;

		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		} else {
			themeColor = textColor;
		}

		imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * A background of -1 leaves both layouts unchanged; the text color is always passed on, and a
	 * -1 there makes applyThemeColor read the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Starts the service before binding so it keeps running after this screen unbinds in onStop.
	 * When already bound no new connection callback arrives, so the seek bar is refreshed
	 * directly.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * The same id can be reached from more than one branch of onCreateContextMenu, so an id
	 * already in the menu is not added again.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its own label.
	 */
	private void showCacheState(CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Cases that return skip the analytics event at the end. Cases 14 and 15, and case 11 once a
	 * track is found, break out of the switch and record a "Play" event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: { // Download_and_play
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast11630.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
						// With the cache service bound the download starts directly; otherwise the
						// same file, autoplay flag and PendingIntent travel in a DOWNLOAD intent,
						// so the request works before the binding completes.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			case 12: { // Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // Cancel_download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case 14: { // Stream
				// Always streams, whatever playMode the preferences chose.
				playWithMode(PlayMode.STREAM);
				break;
			}
			case 15: { // Play
				playWithMode(playMode);
				break;
			}
			case 16: { // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // Stop
				// Stop is sent only when the service holds this playlist, even if it is on a
				// different track.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // Rewind
				if (isPlaylistPlaying()) {
					// Seeks the service's current item, which can differ from the shown track; the
					// saved progress is reset for that same current item.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					SeekBar bar = getSeekBar();
					// The bar and time text are reset only when the shown track is the one the
					// service is on, so another episode's position on screen stays as it is.
					if ((bar != null) && this.isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast11630");
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle) {
		// super.onCreate is expected to set the content view, since the control stub is looked up
		// right after it.
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11630_activity_title);
		// Inflates the playback controls into the stub; a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the buttons container opens the
			// audio context menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11630");
		}
		// The restored index stays in trackIndex so that onStart shows it instead of the intent's
		// TRACK_INDEX.
		if (bundle != null) {
			// Restore the track shown before.
			trackIndex = bundle.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11630_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The menu is built only when the cache service and playlist are available. A downloadable
		// track that is not downloaded gets the download, cancel and stream entries; any other
		// track gets play, pause and stop according to the service state.
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isDownloadable() && (!audioCacheService.isDownloaded(getCurrentFileName()))) {
				if (downloadsEnabled && this.canDownload(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String currentFile = getCurrentFileName();
				boolean dontPlayThisTrack;
				// Stream is offered only while the file is not streaming, downloading, downloaded,
				// playing or paused.
				CacheStatus status = audioCacheService != null ? audioCacheService.getState(currentFile) : null;
				switch (status) {
					case STREAMING:
					case DOWNLOADING:
					case DOWNLOADED:
					case PLAYING:
					case PAUSED:
						dontPlayThisTrack = true;
						break;
					default:
						dontPlayThisTrack = false;
						break;
				}
				if (!dontPlayThisTrack) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the bar has moved past 0, and delete only when the file is
			// in the cache.
			boolean canRewind = seekBar != null && seekBar.getProgress() > 0;
			if (canRewind) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so that onPrepareOptionsMenu, updateMenuItems and updateGotoMenuItem
		// can toggle visibility later without searching the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		MenuItem shareItem;
		if (showShare) {
			shareItem = menu.findItem(R.id.share);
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes the new extras visible to later getIntent calls, such as the one in
		// onStart. The playlist is replaced only when the manager has one, and a missing
		// TRACK_INDEX keeps the shown track.
		if (intent != null) {
			super.setIntent(intent);

			Playlist playlist = Podcast11630_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the share and preferences cases leave an intent here; the download and delete paths
		// reset it to null after startService so that startActivity below does not receive it.
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, which is reported with a toast.
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
					intent = null;
				}
				handled = true;
				break;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				handled = true;
				break;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileName());
					startService(intent);
					intent = null;
				}
				handled = true;
				break;
			}
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem streamItem = playlist.getCurrentItem();
						if (streamItem != null) {
							audioCacheService.setProgress(streamItem.uri, 0);
						}
					}
					SeekBar bar = getSeekBar();
					if (bar != null && isPlayingCurrentTrack()) {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			}
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Builds the share text. Title "T", artist "A", album "B" and a parsable date give
				// "T (A, B, <date>) <uri>". Without an artist, "T (B, <date>) <uri>". With only a
				// date, "T (<date>) <uri>". The result is put into the listening_to string.
				String shareText = "";
				String who = this.getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String credits = audioItem.artist;
						String subCredits = audioItem.album;
						String dateTime = audioItem.date;
						boolean hasCredits = (credits != null) && (credits.length() > 0);
						boolean hasSubCredits = (subCredits != null) && (subCredits.length() > 0);
						boolean hasDate = (dateTime != null) && (dateTime.length() > 0);
						if (hasCredits || hasSubCredits || hasDate) {
							title += " (";
							if (hasCredits) {
								title += credits;
								if (hasSubCredits) {
									title += ", " + subCredits;
								}
								if (hasDate) {
									// A date that DateParser cannot parse is left out of the
									// parentheses.
									Date date = DateParser.parse(dateTime);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasSubCredits) {
								title += subCredits;
								if (hasDate) {
									Date date = DateParser.parse(dateTime);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateTime);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						shareText = title;
					}
					// With a playlist the page title is replaced by the composed episode text;
					// without one the title is shared.
					who = shareText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, who));
				handled = true;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				break;
			}
		}
		if (intent != null) {
			startActivity(intent);
		}

		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int servicePosition = playlist.getCurrentIndex();
				// The goto item appears only while the service plays this playlist and its current
				// index is a real track other than the shown one.
				boolean showMenuItem = audioPlaying && servicePosition != -1 && servicePosition != trackIndex;
				gotoTrackItem.setVisible(showMenuItem);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Without downloads enabled, a bound cache service and a playlist, all three
		// download-related items are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile);
			if ((downloadItem != null)) {
				downloadItem.setVisible(canDownload && this.canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && this.isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileName()));
			}
		} else {
			if ((downloadItem != null)) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate so that the same episode is shown after
		// recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the manager only when none is held yet, so one adopted from the
		// service is kept. A saved trackIndex takes priority over the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast11630_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex = -1;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started, and receives player type 2. It is
		// started later by startAndBindService when playback begins.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound; when it is already bound the cache files
		// are reloaded, because the connection callback that loads them will not run again.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11630_cache.dat");
			}
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
		}

		// Does nothing until the service is connected; the connection callback calls it again.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves before unbinding, because audioCacheService becomes null below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached views are cleared so that the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/*
	 * Methods - actions
	 */

	private void updatePlayControls(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Does nothing unless trackIndex is valid. Local files, assets and live streams play at once;
	 * downloaded episodes play from the cache; others either stream or, outside STREAM mode, start
	 * a download that plays afterwards.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			// The service gets this playlist first so that the TRACK_INDEX in the PLAY intent
			// refers to it.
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
				// Playback starts at the bar's position, and that position is saved as the file's
				// progress so that a later visit restores it.
				int startFrom = getSeekPosition();
				intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startFrom);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, startFrom);
				}

				showCacheState(item.isLiveStream() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				startAndBindService(intent);
			} else if (!item.isLiveStream() && item.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
						int startFrom = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startFrom);
						audioCacheService.setProgress(item.uri, startFrom);

						CacheStatus state;
						// Shows STREAMING when the service is already streaming this same file,
						// and PLAYING otherwise.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							state = CacheStatus.STREAMING;
						} else {
							state = CacheStatus.PLAYING;
						}
						showCacheState(state);
						startAndBindService(intent);
					} else {
						if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							int startFrom = getSeekPosition();
							intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startFrom);
							audioCacheService.setProgress(item.uri, startFrom);

							// PLAYING is shown when the service already holds this file in its
							// cache, and STREAMING otherwise.
							showCacheState(
											audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheStatus.PLAYING
															: CacheStatus.STREAMING);
							startAndBindService(intent);
						} else if (canDownload(item.uri)) {
							String downloadUrl = item.uri;
							if (downloadUrl != null && downloadUrl.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// true asks the cache to start playback when the download
									// finishes; a false return means no download began.
									boolean downloadStarted = audioCacheService.download(downloadUrl, true);
									if (!downloadStarted) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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

	/**
	 * Returns false while the file is queued, downloading, downloaded or playing, and when the
	 * cache service is unbound; any other state allows a download.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus state = audioCacheService.getState(currentFile);
		return state != CacheStatus.QUEUED && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING;
	}

	private void showTrack(int index) {
		String title = null;
		String description = null;
		String track = "";
		String author = "";
		String dateTime = "";

		if (this.playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		// Set before any view is updated, so that helpers such as getCurrentFileName already see
		// the new track.
		trackIndex = index;

		title = item.title;
		description = item.description;

		String dateText = item.date;
		if (dateText != null && dateText.length() > 0) {
			Date date = DateParser.parse(dateText);
			Date now = new Date();
			if (date != null) {
				// A parsable date becomes a relative span such as minutes or days ago; an
				// unparsable one is shown as it came.
				dateTime = DateUtils.getRelativeTimeSpanString(
						date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateTime = dateText;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is 1-based: index 0 of a 12-item list shows the values 1 and 12.
			track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (textView != null) {
				textView.setText(track);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if ((dateTime != null) && (dateTime.length() > 0)) {
			if (textView != null) {
				textView.setText(dateTime);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(description != null ? description : getString(R.string.no_description));
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (author.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(author);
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

		updateStatusFor(item.uri);
		// The download bar is hidden unless this track is downloading, so a bar left from another
		// episode does not remain.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		if (item.duration > 0) {
			String totalTime = TimeFormatter.formatDuration(item.duration);
			setTotalTimeText(totalTime);
			SeekBar bar = getSeekBar();
			if (bar != null) {
				// The duration is multiplied by 1000 to match the bar's units; 1800 gives a max of
				// 1,800,000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The steps after this one need trackIndex and the bar max set above.
		restoreSavedProgress(item.uri);
		updateGotoMenuItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
	}

	/*
	 * Methods - helpers, converters, checks
	 */

	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, even when it is stopped or on another
		// track.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus state = audioCacheService.getState(currentFile);
		return state == CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus state = audioCacheService.getState(currentFile);
		return state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
	}

	private boolean isPlayingCurrentTrack() {
		// Also true while the service is paused on this track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String filename) {
		// A null or empty name never matches, so updates for an unknown file are ignored.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileName());
	}

	private CacheStatus getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getState(filename);
		}
		return CacheStatus.NONE;
	}

	/*
	 * Methods
	 */

	private void pausePlayback() {
		// The cache state is marked PAUSED before the pause intent is sent, so the status is
		// correct when the state broadcast arrives.
		if ((audioService != null) && (playlist != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileName(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition() {
		SeekBar bar = getSeekBar();
		// 0 when the bar is not in the layout.
		return bar != null ? seekBar.getProgress() : 0;
	}

	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private String getCurrentFileName() {
		// Returns "" when no track is shown; callers check the length before comparing names.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void updateStatusFor(String filename) {
		if (audioCacheService != null) {
			showCacheState(audioCacheService.getState(filename));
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
	 * Only positive saved positions are applied. A position of 0 resets the bar to 0.
	 */
	private void restoreSavedProgress(String filename) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(filename);
			if (position > 0 && getSeekBar() != null) {
				// The max is widened first so that a position larger than the current max (for
				// example before the duration is known) is not clipped.
				seekBar.setMax(Math.max(seekBar.getMax(), position));
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * The menu is invalidated only when visibility actually changes, which avoids needless menu
	 * rebuilds on each track update.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if (wasVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Compares each item's current visibility with the wanted one and invalidates the menu at most
	 * once. The cancel item here follows DOWNLOADING only, while the context menu also offers
	 * cancel for QUEUED.
	 */
	private void updateMenuItems() {
		boolean shouldInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean currentAndNotDownloaded = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldBeVisible = currentAndNotDownloaded && canDownload(currentFile);
				if (wasVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					shouldInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = currentAndNotDownloaded && isDownloading(currentFile);
				if (wasVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					shouldInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileName());
				if (wasVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					shouldInvalidate = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
		}

		if (shouldInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Applies the service's playback state to this screen in the same way as the STATE_CHANGED
	 * broadcast does. When the service is on another track, the controls show play and the time
	 * blinks.
	 */
	private void syncWithService() {
		CacheStatus state;
		String currentFile;
		if (audioService != null && isPlayingCurrentTrack()) {
			updatePlayControls(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				currentFile = getCurrentFileName();
				state = resolveCacheState(currentFile, CacheStatus.PLAYING);
				showCacheState(state);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				state = CacheStatus.PAUSED;
				showCacheState(state);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				showCacheState(resolveCacheState(getCurrentFileName(), CacheStatus.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()
							&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		} else if (audioService != null) {
			updatePlayControls(false);
			startBlinking();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setupSeekBar() {
		// Always looks the view up again, because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean positionAvailable = false;

		boolean thisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean currentTrack = thisPlaylist && audioService.currentTrackIndex == trackIndex;

		// With the service prepared on this track the bar shows live duration and position, and
		// polling starts if it is playing. Otherwise the saved progress for the file is shown.
		if (audioService.isPrepared() && currentTrack) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				positionAvailable = true;
				seekBar.setProgress(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(positionAvailable ? TimeFormatter.formatTime(position) : "0:00");
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && audioItem != null) {
				int cachedPosition = audioCacheService.getProgress(audioItem.uri);
				if (cachedPosition > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), cachedPosition));
					seekBar.setProgress(cachedPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(cachedPosition > 0 ? TimeFormatter.formatTime(cachedPosition) : "0:00");
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled, so programmatic setProgress calls never seek. The
				// service seeks only when it is on this track, but the progress is saved for the
				// file in every case, so a later play starts there.
				if (fromUser) {
					if (audioService != null) {
						boolean thisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = thisPlaylist && audioService.currentTrackIndex == trackIndex;

						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Not impl.
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Not impl.
			}
		});

		// The pause button shows only when the service is playing this exact track.
		updatePlayControls(audioService.isPlaying() && currentTrack);
	}

	private void stopBlinking() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	private void startBlinking() {
		// Blinking needs the time view already looked up; the text starts visible.
		if (blinkController == null || timeCurrentText == null) {
			return;
		}
		blinkController.start();
		timeCurrentText.setVisibility(View.VISIBLE);
	}

	/*
	 * Classes
	 */

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast11630");
		}
	}

	/**
	 * Every event except LOADED applies only when its uri equals the shown file; LOADED applies
	 * when one of the two cache files named in onStart has loaded.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
										|| filename.equals("Podcast11630_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheStatus.DOWNLOADED);
					// The player's position is kept with the DOWNLOADED state. Unless the service
					// is on this track the position stays -1, and only the state is set.
					if (url != null && audioCacheService != null && playlist != null) {
						int position = -1;
						if (isPlayingCurrentTrack()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressWithState(url, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setState(url, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					setStatusText(context.getString(R.string.status_deleted));

					// "Deleted" stays visible for 4.5 seconds, after which the status returns to
					// the playback state or the file's cache state.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getState(getCurrentFileName()));
									}
								} else if (audioCacheService != null) {
									showCacheState(audioCacheService.getState(getCurrentFileName()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast11630_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					showCacheState(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName()))) {
					String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusStr != null) {
						// The status extra must be the name of a CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						showCacheState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * STATE_CHANGED applies only when player type 2 reports an item matching the shown track; any
	 * other report resets this screen to idle. POSITION_CHANGED updates the bar and saved progress
	 * for the shown file.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

				boolean isThisItem = false;
				if (playerType == 2 && playlist != null && audioItem != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioItem.isSameAs(playlist.getCurrentItem())) {
							isThisItem = true;
						}
					}
				}

				if (isThisItem) {
					// The state extra must be the name of a PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayControls(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						showCacheState(resolveCacheState(getCurrentFileName(), CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						showCacheState(CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						showCacheState(resolveCacheState(getCurrentFileName(), CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayControls(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					SeekBar bar = getSeekBar();
					if (bar != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text is not shown on this screen.
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this playlist and the
				// track differs from the shown one.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && trackIndex != Podcast11630_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheState(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Mirrors downloader events for the shown file onto the status text, the download bar and the
	 * menu items.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					// With a known total, the bar max and progress are converted with
					// toProgressValue and the bar hides once progress reaches the total. Without a
					// total only the downloaded byte count is shown.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressUnits = TimeFormatter.toProgressValue(progressBytes);
						int totalUnits = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							downloadProgress.setVisibility((progressUnits < totalUnits) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					showCacheState(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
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
