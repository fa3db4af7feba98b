/*
 * Holds one MediaPlayer and one Playlist. onStartCommand turns intents into play, pause, stop and
 * skip calls. play either resumes the track that is already loaded, or releases the player and
 * builds a new one, picks its data source by item type and prepares it asynchronously; onPrepared
 * then starts playback. Every state change goes through setState, which mirrors it into the
 * playlist and the audio cache and broadcasts it. Calls from the playlist managers' worker threads
 * are posted to a main-looper handler before they touch any field. The service binds
 * AudioCacheService when it is created and unbinds it when destroyed.
 */
package com.mivorio.dev430593.app453820;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a playlist with a MediaPlayer: a bundled asset under the playlist's
 * folder, a file on the device, or a remote URL: its downloaded file when the audio cache has it,
 * else streamed. Screens bind to it (action START) and
 * send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it tells them what happens through local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR)
 * and keeps a foreground notification while it plays, whose tap opens the playlist's podcast. It
 * writes the state of the item it holds into the audio cache, which the screens show, and its
 * position when it pauses or stops.
 * <p>
 * A PLAY intent for a playlist that the service doesn't hold (the autoplay intent of a finished
 * download, fired with no screen open) makes it send the intent's PLAYLIST_LOAD_INTENT; the
 * PlaylistManager then hands the loaded playlist to {@link #onPlaylistLoaded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared, or until a failure.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev430593.app453820.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_FILE = PREFIX + "extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * While the state is Playing, the position is broadcast once per interval.
	 */
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** the running service, for the playlist managers' static calls */
	private static volatile AudioService instance;

	/** kind of screen that started the playback (the sets send 2) */
	public int playerType;
	/** index of the loaded track in the playlist, -1 if none */
	public volatile int currentTrackIndex = -1;
	/**
	 * volatile so that callers on other threads see the latest value.
	 */
	public volatile PlaybackState state = PlaybackState.Stopped;

	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	/** the item the player holds, null if none */
	private AudioItem loadedItem;
	/**
	 * True only between onPrepared and releasePlayer; it guards every position and duration read
	 * from the player.
	 */
	private boolean prepared;
	/**
	 * True when a remote item plays from its URL rather than from a cached file; it decides
	 * whether the cache gets STREAMING or PLAYING.
	 */
	private boolean streaming;
	/**
	 * The start position applied in onPrepared; -1 means none.
	 */
	private int pendingSeek = -1;
	/** a PLAY waiting for the playlist manager to load its playlist */
	private String pendingPlaylistId;
	/**
	 * Saved together with pendingPlaylistId. Once the playlist arrives, pendingFile, when set,
	 * overrides pendingIndex.
	 */
	private int pendingIndex;
	private int pendingSeekTo;
	private String pendingFile;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any binder or service other than an AudioCacheService behind a ServiceBinder leaves
			// cacheService null, and every cache use checks for null.
			Object service = binder instanceof ServiceBinder ? ((ServiceBinder<?>) binder).serviceReference.get() : null;
			cacheService = service instanceof AudioCacheService ? (AudioCacheService) service : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** Gives up a waiting PLAY when its playlist manager can't load the playlist. */
	private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports only while a PLAY is still waiting, and unregisters itself in every case, so
			// it fires at most once per wait.
			if (pendingPlaylistId != null) {
				pendingPlaylistId = null;
				broadcastError(getString(R.string.audio_error_no_playlist));
			}
			broadcastManager.unregisterReceiver(this);
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules itself only while the state is Playing, so a pause or a
			// stop ends the loop.
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	// static calls of the playlist managers, made on their worker threads

	/** A playlist manager loaded a playlist; a PLAY waiting for it goes on. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/** A playlist manager expanded a playlist; a PLAY waiting for it goes on. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private static void deliver(final Playlist playlist) {
		final AudioService service = instance;
		// Posting to the main-looper handler runs playlistArrived on the main thread. A null
		// playlist, or one that arrives while no service is running, is dropped.
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(playlist);
				}
			});
		}
	}

	private void playlistArrived(Playlist arrived) {
		// Accepts only the awaited id with a non-empty playlist. Example: while waiting for p1, a
		// playlist p2, or an empty p1, is ignored and the wait goes on.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id) && arrived.size() > 0) {
			pendingPlaylistId = null;
			broadcastManager.unregisterReceiver(loadFailedReceiver);
			setPlaylist(arrived);
			// If pendingFile is set, whatever position indexOf returns goes to play, which reports
			// no_playlist when no item is found there.
			play(pendingFile != null ? arrived.indexOf(pendingFile) : pendingIndex, pendingSeekTo);
		}
	}

	// lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler uses the main looper, so position updates and deliver's posts both run on
		// the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// BIND_AUTO_CREATE starts the cache service if needed. Until onServiceConnected runs,
		// cacheService is null, so remote items stream and cache updates are skipped.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		// Does nothing when no load was pending, since LocalBroadcastManager ignores receivers it
		// doesn't hold.
		broadcastManager.unregisterReceiver(loadFailedReceiver);
		unbindService(cacheConnection);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder that refers to this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// With no index extra, the default is the playlist's current index, else 0; an
			// explicit -1 also becomes 0 below.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
					playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
			if (index == -1)
				index = 0; // no episode chosen: the first
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// the autoplay intent of a download started by AudioCacheService.download names its episode
			if (playlist != null && intent.hasExtra(EXTRA_FILE)
					&& (playlistId == null || playlistId.equals(playlist.id)))
				index = playlist.indexOf(intent.getStringExtra(EXTRA_FILE));
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
			// Example: holding playlist a, a PLAY for b goes through loading; a PLAY that names no
			// playlist, or names a, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
				loadPlaylistAndPlay(intent, playlistId, index, seekTo);
			else
				play(index, seekTo);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When previous or next return -1, nothing changes and nothing plays.
			if (playlist != null && playlist.previous() != -1)
				play(playlist.getCurrentIndex(), -1);
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1)
				play(playlist.getCurrentIndex(), -1);
		}
		// The service is not restarted after being killed; a null intent is handled anyway, as no
		// action.
		return START_NOT_STICKY;
	}

	private void loadPlaylistAndPlay(Intent intent, String playlistId, int index, int seekTo) {
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a load intent there is no way to obtain the playlist, so the PLAY fails at once.
		if (load == null) {
			broadcastError(getString(R.string.audio_error_no_playlist));
			return;
		}
		// A newer waiting PLAY overwrites these fields, so only the last one goes on.
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingSeekTo = seekTo;
		pendingFile = intent.getStringExtra(EXTRA_FILE);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Unregistering first keeps at most one registration, for the current manager's prefix
		// only. Without a prefix no failure is heard, and the PLAY waits until a matching playlist
		// arrives.
		broadcastManager.unregisterReceiver(loadFailedReceiver);
		if (managerPrefix != null) {
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailedReceiver, filter);
		}
		try {
			// CanceledException means the owner of the PendingIntent cancelled it, so the wait is
			// dropped.
			load.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			broadcastError(getString(R.string.audio_error_no_playlist));
		}
	}

	// playback

	private void play(int index, int seekTo) {
		// With no playlist or no item at the index, an error is broadcast and the current player
		// is left untouched.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.audio_error_no_playlist));
			return;
		}
		// Set before the resume check, so the playlist marks the chosen track even when that track
		// is already loaded.
		playlist.setCurrentIndex(index);
		// Example: a PLAY during Preparing only records the seek, and onPrepared starts the track.
		// A PLAY while Paused seeks if asked and resumes. A PLAY while Playing only seeks.
		if (item.isSameAs(loadedItem) && player != null && state != PlaybackState.Stopped) {
			// the loaded track: resume it, or let the running prepare start it
			if (seekTo >= 0)
				seekTo(seekTo);
			if (prepared && state != PlaybackState.Playing)
				startPlayer();
			return;
		}
		// The old player must be released while loadedItem still names the old track, because
		// releasePlayer writes that track's STOPPED position to the cache.
		releasePlayer();
		// Compared before currentTrackIndex is updated, so replaying the same index (such as a
		// repeat) sends no TRACK_CHANGED.
		boolean trackChanged = index != currentTrackIndex;
		currentTrackIndex = index;
		loadedItem = item;
		pendingSeek = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder pod1 and uri ep.mp3 open the asset pod1/ep.mp3; with no folder,
				// the uri is used as it is.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty()
						? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				fd.close();
				streaming = false;
			} else if (item.isLocalFile()) {
				// A "file:" uri is reduced to its path through Uri.getPath; any other local uri is
				// used as a path directly.
				player.setDataSource(item.uri.startsWith("file:") ? android.net.Uri.parse(item.uri).getPath() : item.uri);
				streaming = false;
			} else {
				String cached = cachedFile(item);
				streaming = cached == null;
				player.setDataSource(streaming ? item.uri : cached);
			}
		} catch (IOException | RuntimeException e) {
			// prepared is still false here, so fail's release writes nothing to the cache before
			// it reports the error with the item's title.
			fail(e.getMessage());
			return;
		}
		// Preparing is broadcast and the service enters the foreground before prepareAsync, so
		// screens update while a stream buffers.
		setState(PlaybackState.Preparing);
		if (trackChanged) {
			Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
			broadcast.putExtra(EXTRA_TRACK_INDEX, index);
			broadcastManager.sendBroadcast(broadcast);
		}
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		startForeground(R.id.audio_playback_notification, buildNotification());
		player.prepareAsync();
	}

	/** The downloaded file of a remote item, or null if the cache has none. */
	private String cachedFile(AudioItem item) {
		AudioCacheService cache = cacheService;
		// Only REMOTE items are looked up. A record that claims a download whose file is gone
		// falls back to streaming.
		if (cache == null || !item.isDownloadable() || !cache.isDownloaded(item.uri))
			return null;
		File file = new File(cache.getFilePath(item.uri));
		return file.isFile() ? file.getPath() : null;
	}

	private void startPlayer() {
		player.start();
		setState(PlaybackState.Playing);
		startForeground(R.id.audio_playback_notification, buildNotification());
		// Removing before posting keeps a single updater loop running.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause() {
		// Acts only from Playing. A pause during Preparing does nothing, so the track still starts
		// once it is prepared.
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlaybackState.Paused);
			// The position is sent after Paused so screens show where playback stopped;
			// stopForeground(false) leaves the foreground but keeps the notification.
			broadcastPosition();
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		// Ends the service once nothing is bound to it.
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// Only a prepared player has a meaningful position, so an unprepared one writes no
			// STOPPED record.
			if (prepared)
				updateCache(CacheItem.CacheStatus.STOPPED);
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		// loadedItem survives releasePlayer, so the error message names the track that failed.
		String title = loadedItem != null && loadedItem.title != null ? loadedItem.title : "";
		broadcastError(getString(R.string.audio_error_playing, title) + (message != null ? " (" + message + ")" : ""));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The mp != player checks ignore callbacks from players that have already been replaced.
		if (mp != player)
			return;
		prepared = true;
		// 0 and -1 both start from the beginning, so no seek is needed for them.
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		pendingSeek = -1;
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		broadcastPosition();
		if (autoPlay && playlist != null && playlist.next(Playlist.AdvanceMode.AUTO) != -1) {
			// Without this, play would treat a repeated track as already loaded and only resume
			// the finished player instead of reloading it.
			loadedItem = null; // a repeated track is loaded afresh
			play(playlist.getCurrentIndex(), -1);
		} else
			stop();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player)
			broadcastPosition();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// Only Playing and Paused write the cache here; Stopped's record comes from releasePlayer
		// and Preparing writes nothing. Example: a stream that starts playing writes STREAMING.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Paused)
			updateCache(newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
					: streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
		Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Writes the loaded item's state into the cache, whose record the screens show, and, when it
	 * pauses or stops, its position, where the next play goes on.
	 */
	private void updateCache(CacheItem.CacheStatus status) {
		AudioCacheService cache = cacheService;
		if (cache == null || loadedItem == null)
			return;
		// Paused and stopped states also save the position, which needs a live player, so
		// releasePlayer calls this before release.
		if (status == CacheItem.CacheStatus.PAUSED || status == CacheItem.CacheStatus.STOPPED)
			cache.setProgressWithState(loadedItem.uri, player.getCurrentPosition(), status);
		else
			cache.setState(loadedItem.uri, status);
	}

	private void broadcastPosition() {
		if (loadedItem == null)
			return;
		Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
		// -1, for an unprepared track, is sent as 0.
		broadcast.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
		broadcast.putExtra(EXTRA_FILE, loadedItem.uri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String message) {
		Intent broadcast = newBroadcast(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static Intent newBroadcast(String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists only updates it, so repeating this on
			// every build is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist != null && playlist.title != null ? playlist.title : "")
				.setOngoing(true);
		if (playlist != null && playlist.folder != null && !playlist.folder.isEmpty()) {
			// the podcast's list, which the playlist's folder names, expanded or not
			Intent intent = new Intent().setClassName(this, PREFIX + playlist.folder)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	// what the bound screens call

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist that the next PLAY intent's index refers to. A loaded track that the
	 * new playlist holds too stays its current track.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist == playlist)
			return;
		if (playlist != null)
			playlist.playbackState = PlaybackState.Stopped;
		playlist = newPlaylist;
		if (playlist != null) {
			// Example: if the loaded item is at position 4 of the new playlist, the track index
			// and the playlist's current index become 4 and the state is copied; if it is absent,
			// the index becomes -1 and the playlist's own current index is kept.
			int index = loadedItem != null ? playlist.indexOf(loadedItem) : -1;
			currentTrackIndex = index;
			if (index != -1) {
				playlist.setCurrentIndex(index);
				playlist.playbackState = state;
			}
		}
	}

	/** The loaded item, else the playlist's current one, else {@link AudioItem#empty()}. */
	public AudioItem getCurrentItem() {
		if (loadedItem != null)
			return loadedItem;
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		return item != null ? item : AudioItem.empty();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public int getPlayerType() {
		return playerType;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing, preparing or paused a remote URL. */
	public boolean isStreaming() {
		// streaming keeps its value until the player is released, so the state check hides it once
		// playback stops.
		return streaming && state != PlaybackState.Stopped;
	}

	/** Playing, preparing or paused a remote item from a local copy. */
	public boolean isCached() {
		// The item is remote but is playing from its cached local file rather than from its URL.
		return loadedItem != null && loadedItem.isRemote() && !streaming && state != PlaybackState.Stopped;
	}

	/** A track is loaded and ready: its position and duration are known. */
	public boolean isPrepared() {
		return prepared && player != null;
	}

	/** A track is playing, paused or being prepared. */
	public boolean isActive() {
		return loadedItem != null && state != PlaybackState.Stopped;
	}

	/** Position in milliseconds, -1 if no track is loaded. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Duration in milliseconds, -1 if no track is loaded. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Seeks the loaded track, or sets where the track being prepared starts. */
	public void seekTo(int millis) {
		if (isPrepared())
			player.seekTo(millis); // the new position is broadcast once the seek completes
		else if (player != null)
			pendingSeek = millis;
	}

	/** Whether the next track starts by itself when one ends. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Title of the active track, or the no_track text. */
	public String getNowPlayingText() {
		// isActive already guarantees that loadedItem is not null.
		if (isActive() && loadedItem.title != null && !loadedItem.title.isEmpty())
			return loadedItem.title;
		return getString(R.string.no_track);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
