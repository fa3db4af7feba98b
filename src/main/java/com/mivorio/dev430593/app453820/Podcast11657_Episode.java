/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, stop,
 * download, cancel, delete and share it. onStart binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services,
 * unregisters the receivers and clears both service references. The shared state is the playlist
 * plus trackIndex, from which getCurrentFile derives the URI that most cache and downloader
 * broadcasts are matched against before they touch the screen. showTrack fills the text views and
 * then restores progress, menus and player state, while startPlayback chooses between streaming,
 * playing a cached or local file, and starting a download. Player state reaches the controls in
 * two ways: from broadcasts through playbackState, or from reading the bound service directly
 * through syncWithPlayer and updateSeekBar.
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

public class Podcast11657_Episode
		extends MivorioActivity
{
	/**
	 * Stays -1 until onCreate looks the index up through AppUtils.getActivityIndex. It is only
	 * read in showTrack, where it becomes part of the analytics category.
	 */
	int podcastId = -1;
	
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it with
	 * the "material" key.
	 */
	private static ParentChecker activityHelper = new ParentChecker();
	
	/**
	 * audioBound turns true only once onServiceConnected receives a non-null service. audioBinding
	 * is set just before bindService is called and is cleared in onStop, so it stays true while a
	 * connection is still pending or after the service disconnects on its own.
	 */
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBinding;
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * cacheBindRequested works like audioBinding: it makes onStop unbind even if the connection
	 * never completed. It also stops onStart from binding a second time.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * Static and shared by every instance. When it is false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and the context menu leaves out download and
	 * download-and-play.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * Holds the playlist index of the episode on screen, and -1 means none. showTrack assigns it
	 * only after it has confirmed the playlist has an item there, and onCreate can restore it from
	 * saved state.
	 */
	private int trackIndex = -1;
	
	/**
	 * When true, the share action is forced to always show with its own icon. When false,
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean showShare = true;
	/**
	 * Starts as STREAM, but onStart replaces it with the default from PodcastPreferences. The play
	 * button and context item 15 pass it to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private Playlist playlist;
	/**
	 * Only assigned when onToolbarSwatchReady receives a swatch other than -1. It is then applied
	 * to the music_controls and episode_header backgrounds.
	 */
	private int swatchColor;
	/**
	 * Tint for the play and pause icons and for the time, status, track and date texts.
	 * applyToolbarColor replaces it.
	 */
	private int iconColor = -536870913;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created when the activity object is built. The DELETED cache broadcast uses it for the
	 * delayed status refresh.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * These views are looked up lazily and cached. onStop clears seekBar and statusText, so they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	/**
	 * Flipped on each blink tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkOn;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	
	private final class PlayClickListener
			implements View.OnClickListener
	{
		
		public final void onClick(final View view)
		{
			// Uses the mode chosen in onStart from preferences. Context item 14 is the only caller
			// that passes STREAM as a fixed value.
			startPlayback(playMode);
			
			{
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast11657");
			}
		}
	};
	
	private final class PauseClickListener
			implements View.OnClickListener
	{
		
		public final void onClick(final View view)
		{
			// pausePlayback does nothing unless the service is playing this playlist at this
			// screen's track.
			pausePlayback();
		}
	};
	
	/**
	 * Single instances, so that updatePlayPauseButtons can switch the controls container between
	 * them as playback starts and stops.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(
				final ComponentName className,
				final IBinder service)
		{
			// The binder carries a reference that can return null. In that case audioBound stays
			// false and nothing else is set up.
			Podcast11657_Episode.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference
				.get());
			if (Podcast11657_Episode.this.audioService == null)
			{
				return;
			}
			
			Podcast11657_Episode.this.audioBound = true;
			
			// Fills the seek bar from the newly bound service before the playlist is reconciled. A
			// seek bar missing at this point makes the call return early.
			updateSeekBar();
			// With a playlist of its own, the screen can take one of three paths. If the service
			// has no playlist or an empty one, it receives this screen's playlist. If the service
			// holds the same playlist, the screen adopts the service's instance so indexes and
			// playback state agree. If the playlist differs, it is replaced only when the service
			// is not preparing, playing or paused, so playback started elsewhere is not cut off.
			if (Podcast11657_Episode.this.playlist != null)
			{
				Playlist currentPlaylist =
					Podcast11657_Episode.this.audioService
					.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					Podcast11657_Episode.this.audioService
						.setPlaylist(Podcast11657_Episode.this.playlist);
					Podcast11657_Episode.this.audioService.playerType = 2;
				}
				else if (Podcast11657_Episode.this.playlist.isSamePlaylist(currentPlaylist))
				{
					Podcast11657_Episode.this.playlist = currentPlaylist;
				}
				else if (
					currentPlaylist.playbackState != PlaybackState.Preparing
					&& currentPlaylist.playbackState != PlaybackState.Playing
					&& currentPlaylist.playbackState != PlaybackState.Paused)
				{
					Podcast11657_Episode.this.audioService
						.setPlaylist(Podcast11657_Episode.this.playlist);
					Podcast11657_Episode.this.audioService.playerType = 2;
				}
				// Rebuilds the options menu now that the service is known, so onPrepareOptionsMenu
				// can decide whether the goto item is visible.
				supportInvalidateOptionsMenu();
				
				// When the screen reattaches to a paused track that is both the playlist's current
				// entry and the service's current item, the paused blink starts again.
				if (Podcast11657_Episode.this.audioService != null
					&& Podcast11657_Episode.this.playlist.getCurrentIndex() == Podcast11657_Episode.this.trackIndex
					&& Podcast11657_Episode.this.audioService.state == PlaybackState.Paused)
				{
					AudioItem playlistItem =
						Podcast11657_Episode.this.playlist.getCurrentItem();
					if (playlistItem != null
						&& playlistItem
							.isSameAs(Podcast11657_Episode.this.audioService
								.getCurrentItem()))
					{
						startBlinking();
					}
				}
				
				return;
			}
			
			// Without a playlist of its own, the screen takes over the service's playlist only
			// when it is non-empty and was set with player type 2. The playlist's className must
			// also equal this activity's class name, or classNameFragment must be contained in
			// that name. The service's current track is then shown.
			Playlist currentPlaylist = Podcast11657_Episode.this.audioService.getPlaylist();
			if (currentPlaylist == null || currentPlaylist.size() <= 0)
			{
				return;
			}
			
			if (Podcast11657_Episode.this.audioService.getPlayerType() != 2)
			{
				return;
			}
			
			String activityClassName = Podcast11657_Episode.this.getClass().getName();
			if (activityClassName.equals(currentPlaylist.className)
				|| activityClassName.contains(currentPlaylist.classNameFragment))
			{
				Podcast11657_Episode.this.playlist = currentPlaylist;
				Podcast11657_Episode.this.showTrack(Podcast11657_Episode.this.playlist.getCurrentIndex());
			}
		}
		
		// Only audioBound is cleared here. audioBinding keeps its value from onStart, so onStop
		// still calls unbindService.
		public final void onServiceDisconnected(
				final ComponentName name)
		{
			Podcast11657_Episode.this.audioBound = false;
			Podcast11657_Episode.this.audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(
				final ComponentName className,
				final IBinder service)
		{
			// Unlike the audio connection, cacheBound becomes true even when the reference is
			// null. Later code therefore checks cacheService itself rather than the flag.
			Podcast11657_Episode.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference
				.get());
			Podcast11657_Episode.this.cacheBound = true;
			if (Podcast11657_Episode.this.cacheService != null)
			{
				// Loads the same pair of cache files that onStart loads when it is already bound.
				// The cache receiver's LOADED branch listens for exactly these two file names.
				Podcast11657_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast11657_Episode.this.cacheService.loadAndMerge("Podcast11657_cache.dat");
				if (Podcast11657_Episode.this.playlist != null)
				{
					// Restores the status text and saved progress for the displayed episode. When
					// the service already plays this playlist at this index, the saved progress is
					// skipped so it does not overwrite the live position.
					AudioItem playlistItem = Podcast11657_Episode.this.playlist.getItem(Podcast11657_Episode.this.trackIndex);
					if (playlistItem != null)
					{
						updateStatus(playlistItem.uri);
						
						boolean playingFile = false;
						if (Podcast11657_Episode.this.audioService != null)
						{
							if (Podcast11657_Episode.this.playlist
								.isSamePlaylist(Podcast11657_Episode.this.audioService.getPlaylist())
								&& Podcast11657_Episode.this.audioService.currentTrackIndex == Podcast11657_Episode.this.trackIndex)
							{
								playingFile = true;
							}
						}
						
						if (!playingFile)
						{
							restoreProgress(playlistItem.uri);
						}
					}
					// Runs only when a playlist is present. With no playlist, the menu keeps
					// whatever visibility it already had.
					updateDownloadMenu();
				}
			}
		}
		
		public final void onServiceDisconnected(final ComponentName name)
		{
			Podcast11657_Episode.this.cacheBound = false;
			Podcast11657_Episode.this.cacheService = null;
		}
	};
	
	public Podcast11657_Episode()
	{
		super();
	}
	
	public String[] getParentClassNamesArray()
	{
		// The parent activity names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged. The icon value is always
	 * handed on, and applyToolbarColor treats -1 as a request to derive the color from the theme.
	 */
	protected void onToolbarSwatchReady(
			int swatch,
			int icon)
	{
		if (swatch != -1)
		{
			this.swatchColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyToolbarColor(icon);
	}
	
	/**
	 * Resolves the tint and then applies it to the play and pause icons with SRC_IN, which keeps
	 * each icon's shape and replaces its colour. It also colours five text views. onCreate calls
	 * it with -1, so the screen starts with a theme-based tint before any swatch arrives.
	 */
	private void applyToolbarColor(int color)
	{
		// With -1, the toolbar_theme attribute is resolved and its text color is used. If the
		// attribute resolves to 0, iconColor keeps its previous value; for example, on first use
		// it keeps the field's initial value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				this.iconColor = color;
			}
		}
		else
		{
			this.iconColor = color;
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
		{
			time_current.setTextColor(iconColor);
		}
		TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null)
		{
			status_text.setTextColor(iconColor);
		}
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
		{
			time_total.setTextColor(iconColor);
		}
		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null)
		{
			track_text.setTextColor(iconColor);
		}
		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null)
		{
			date_text.setTextColor(iconColor);
		}
	}
	
	/**
	 * Skips an id that is already in the menu, so each id appears at most once. All items use
	 * group 0 and order 0, so they are listed in the order they are added.
	 */
	private static void addMenuItem(
			final ContextMenu contextMenu,
			final int itemId,
			final int titleId)
	{
		MenuItem existingItem = contextMenu.findItem(itemId);
		if (existingItem == null)
		{
			contextMenu.add(0, itemId, 0, titleId);
		}
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11657_activity_title);
	}
	
	/**
	 * Handles ids 11 to 19, which onCreateContextMenu adds. Only cases 11, 14 and 15 can leave the
	 * switch through break and log the Play analytics event; every other case returns true
	 * directly.
	 */
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		Intent intent;
		PlayMode playMode;
		switch (menuItem.getItemId())
		{
			// Item 14 always streams, whatever the preference says. Item 15 uses the mode loaded
			// from preferences.
			case 14:
				playMode = PlayMode.STREAM;
				startPlayback(playMode);
				break;
			case 15:
				playMode = this.playMode;
				startPlayback(playMode);
				break;
			case 11:
				// Download-and-play. Without a playlist or an item at trackIndex, it returns true
				// without downloading or logging.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						// Each request gets a new code from RequestCodes.next. PendingIntents with
						// different request codes are kept apart by Android, so an earlier
						// download-and-play request is not overwritten.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent =
							Podcast11657.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
						if (this.cacheService != null)
						{
							// When the cache service is bound, it is called directly. When it is
							// not, the same request goes out as a DOWNLOAD intent that carries the
							// URI, AUTOPLAY true and the play PendingIntent.
							this.cacheService.startDownload(getCurrentFile(), false, true, playPendingIntent);
							break;
						}
						intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
						break;
					}
				}
				return true;
			case 12:
				// Download only, with AUTOPLAY false. It falls back to a DOWNLOAD service intent
				// when the cache service is not bound.
				if (this.cacheService != null)
				{
					this.cacheService.download(getCurrentFile(), false);
					return true;
				}
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
					AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			case 13:
				// Cancelling only works through the bound service. When it is not bound, the item
				// does nothing but still reports the selection as handled.
				if (this.cacheService != null)
				{
					this.cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 16:
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			case 17:
				// Sends STOP only when the service holds this screen's playlist, whichever track
				// is playing.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				// Rewind seeks the service to 0 and saves progress 0 for the playlist's current
				// item, which is the one being played rather than necessarily the one on screen.
				// The seek bar and time are reset only when this screen shows the track the
				// service is on.
				if (isPlaylistActive())
				{
					this.audioService.seekTo(0);
					if ((this.cacheService != null) && (this.playlist != null))
					{
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null)
						{
							this.cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				// Deletes through the bound service, or otherwise through a DELETE service intent
				// that carries the URI.
				if (this.cacheService != null)
				{
					this.cacheService.deleteFile(getCurrentFile());
					return true;
				}
				intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast11657");
		
		return true;
	}
	
	public void onCreate(final Bundle savedInstanceState)
	{
		// The content view must exist before the stub and buttons are looked up below.
		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11657_activity_title);
		
		// The stub with id music_controls is replaced by the episode_controls layout. If inflation
		// yields no view, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the ids from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons and the controls container are registered for context menus,
		// so a long press on any of them opens the audio menu built in onCreateContextMenu.
		if (this.playButton == null)
		{
			this.playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.controlsView == null)
		{
			this.controlsView = findViewById(R.id.buttons);
		}
		if (this.controlsView != null)
		{
			registerForContextMenu(this.controlsView);
		}
		if (this.podcastId == -1)
		{
			this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11657");
		}
		// Reads back the "Track" value written by onSaveInstanceState. If the playlist is not
		// loaded yet, onStart shows this index once it loads the playlist.
		if (savedInstanceState != null)
		{
			this.trackIndex = savedInstanceState.getInt("Track");
			if ((this.playlist != null) && (this.trackIndex != -1))
			{
				showTrack(this.trackIndex);
			}
		}
		// Only runs when no track index was restored. It then takes the manager's current playlist
		// and shows the intent's TRACK_INDEX; an index of -1 makes showTrack return without
		// changes.
		if ((this.playlist != null) && (this.trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast11657_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		// Loads an ad into contentAdLayout. onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Builds the menu for the shown track, and only when the cache service is bound and a playlist
	 * exists. It has two branches: a downloadable episode that is not yet downloaded gets the
	 * download, cancel, stream, pause and stop choices. Every other episode gets the play, pause
	 * and stop choices.
	 */
	public void onCreateContextMenu(
			final ContextMenu contextMenu,
			final View view,
			final ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null)
		{
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (this.cacheService != null && this.playlist != null)
		{
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null && audioItem.isDownloadable() && !this.cacheService
				.isDownloaded(getCurrentFile()))
			{
				// Download entries need the static downloadEnabled flag and a cache state that is
				// not queued, downloading, downloaded or playing. Cancel needs the state to be
				// queued or downloading.
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				String currentFile = getCurrentFile();
				boolean isStreamable = false;
				CacheStatus cacheStatus;
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. For example, a state of NONE or CANCELLED offers
				// the stream entry.
				if (this.cacheService != null)
				{
					cacheStatus = this.cacheService.getState(currentFile);
					if (cacheStatus != CacheStatus.STREAMING
						&& cacheStatus != CacheStatus.DOWNLOADING
						&& cacheStatus != CacheStatus.DOWNLOADED
						&& cacheStatus != CacheStatus.PLAYING
						&& cacheStatus != CacheStatus.PAUSED)
					{
						isStreamable = true;
					}
				}
				if (isStreamable)
				{
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack only checks that the service is on this track, so the
				// service's isPlaying and isPaused decide between pause and stop.
				if (isPlayingCurrentTrack() && this.audioService.isPlaying())
				{
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack()
					&& (this.audioService.isPlaying() || this.audioService.isPaused()))
				{
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (this.audioService == null)
				{
					if (!isPlayingCurrentTrack() || !this.audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !this.audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && this.audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack()
						&& (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the seek bar is past zero, including progress restored
			// from the cache while nothing is playing.
			if (this.seekBar != null && this.seekBar.getProgress() > 0)
			{
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any downloaded file, in both branches above.
			if (this.cacheService.isDownloaded(getCurrentFile()))
			{
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Keeps references to four items so that onPrepareOptionsMenu and updateDownloadMenu can
		// change their visibility later without searching the menu again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (this.showShare)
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Repeats the ad load from onCreate when the base class triggers a delayed load.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Stores the new intent so that later getIntent calls, such as the one in onStart, read its
	 * TRACK_INDEX. The manager's current playlist replaces the field only when it is not null, and
	 * an index of -1 leaves the shown track unchanged.
	 */
	public void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast11657_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				this.playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}
	
	/**
	 * Options-menu counterparts of the context-menu actions, plus goto-current-track, preferences
	 * and share.
	 */
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			default:
				return super.onOptionsItemSelected(item);
			case R.id.goto_current_track:
				// Jumps to the playlist's current index. It shows no_current_track when that index
				// is -1, and error_no_playlist when there is no playlist.
				int messageId;
				if (this.playlist != null)
				{
					int currentTrackIndex = this.playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				// Download falls back to a DOWNLOAD service intent with AUTOPLAY false. Cancel
				// below works only while the cache service is bound.
				if (this.cacheService != null)
				{
					this.cacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (this.cacheService != null)
				{
					this.cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (this.cacheService != null)
				{
					this.cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			// Same steps as context item 18. The stored progress is reset for the playlist's
			// current item.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					this.audioService.seekTo(0);
					if ((this.cacheService != null) && (this.playlist != null))
					{
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null)
						{
							this.cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
				// Builds a line of text for ACTION_SEND. With no playlist it uses the window
				// title. With a playlist but no item at trackIndex, it sends an empty share value.
				String share;
				share = "";
				String title = getTitle().toString();
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						String itemTitle = audioItem.title;
						String author = audioItem.artist;
						String subtitle = audioItem.album;
						String dateText = audioItem.date;
						boolean _author = (author != null) && (author.length() > 0);
						boolean _subtitle = (subtitle != null) && (subtitle.length() > 0);
						boolean _authorAndOrSubtitle = (_author) || (_subtitle);
						boolean _date = (dateText != null) && (dateText.length() > 0);
						// When author, subtitle or date is present, the title gets a bracketed
						// suffix. For example, title "T", author "Host", subtitle "Show" and a
						// parseable date give "T (Host, Show, <abbreviated date>)", followed by a
						// space and the item URI.
						if ((_authorAndOrSubtitle) || (_date))
						{
							StringBuilder authorSubtitleDate = new StringBuilder();
							
							authorSubtitleDate.append(itemTitle).append(" (");
							
							if (_author)
							{
								authorSubtitleDate.append(author);
								if (_subtitle)
								{
									authorSubtitleDate.append(", ").append(subtitle);
								}
								if (_date)
								{
									// DateParser may return null. Then the date part and its
									// separating comma are left out, while the author and subtitle
									// stay.
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										authorSubtitleDate.append(", ").append(
											DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							}
							else if (_subtitle)
							{
								authorSubtitleDate.append(subtitle);
								if (_date)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										authorSubtitleDate.append(", ").append(
											DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							}
							else if (_date)
							{
								Date date = DateParser.parse(dateText);
								if (date != null)
								{
									authorSubtitleDate.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
								}
							}
							
							authorSubtitleDate.append(")");
							
							itemTitle = authorSubtitleDate.toString();
						}
						itemTitle = itemTitle + " ";
						share = itemTitle + audioItem.uri;
					}
				}
				else
				{
					share = title;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text is inserted into the listening_to string resource as its
				// argument.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share));
				startActivity(intent);
				return true;
		}
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The goto item is visible only when the service holds this playlist, the playlist has a
	 * current index, and that index differs from the shown track. Download, cancel and delete
	 * require downloadEnabled, a bound cache service and a playlist; without all three they are
	 * hidden.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (this.gotoTrackItem != null)
		{
			if (this.playlist != null && this.audioService != null)
			{
				boolean visible = false;
				boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
				if (playlistActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex)
				{
					visible = true;
				}
				this.gotoTrackItem.setVisible(visible);
			}
			else
			{
				this.gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && this.cacheService != null && this.playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			boolean showDownload = (audioItem != null) && audioItem.isDownloadable() && !this.cacheService.isDownloaded(currentFile);
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(showDownload && isDownloadable(currentFile));
			}
			if (this.cancelDownloadItem != null)
			{
				// Here cancel is visible for QUEUED or DOWNLOADING. updateDownloadMenu uses
				// DOWNLOADING only, and it does not look at downloadEnabled.
				this.cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentFile));
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible((audioItem != null) && this.cacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under "Track" and read back in onCreate. A value of -1 means no episode was shown.
		outState.putInt("Track", this.trackIndex);
	}
	
	public void onStart()
	{
		super.onStart();
		int trackIndex;
		// Loads the manager's playlist only if none is held yet. A restored trackIndex takes
		// priority over the intent's TRACK_INDEX.
		if (this.playlist == null)
		{
			this.playlist = Podcast11657_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null)
		{
			if (this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Reloaded on every start, so a preference changed while the screen was stopped applies to
		// the next play.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// audioBinding stops a second bind while the first connection is still pending.
		if (!this.audioBound && !this.audioBinding)
		{
			this.audioBinding = true;
			// The audio service is bound here, not started. startAudioService starts it once a
			// play request is made.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheBindRequested)
		{
			this.cacheBindRequested = true;
			// The cache service is started as well as bound, so Android keeps it running after
			// onStop unbinds, until it stops itself.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((this.cacheBound) && (this.cacheService != null))
		{
			this.cacheService.setCurrentFile("audio_cache.dat");
			this.cacheService.loadAndMerge("Podcast11657_cache.dat");
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so a start-stop cycle registers it once.
		if (this.audioReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, audioIntentFilter);
			}
		}
		if (this.downloadReceiver == null)
		{
			IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloadReceiver = new FileDownloaderReceiver();
			if (this.downloadReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.downloadReceiver, downloadIntentFilter);
			}
		}
		if (this.cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.cacheReceiver, cacheIntentFilter);
			}
		}
		// Returns early while the audio binding is still pending. onServiceConnected calls it
		// again once the service is available.
		updateSeekBar();
	}
	
	public void onStop()
	{
		super.onStop();
		
		// Saves the cache while cacheService is still set, because the reference is cleared a few
		// steps below.
		AudioCacheService.saveCacheIfChanged(this, this.cacheService);
		
		// Unbinds when the binding completed or was only requested, so a connection still pending
		// at stop time is released as well.
		if (this.audioBound || this.audioBinding)
		{
			unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBindRequested)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloadReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}
		if (this.cacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		// Clearing seekBar makes a queued progressUpdater tick return without rescheduling. Both
		// views are looked up again on the next use.
		this.statusText = null;
		this.seekBar = null;
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Returns the cache service's state, but substitutes defaultState when that state is NONE or
	 * the service is unbound. For example, NONE with default PLAYING gives PLAYING, while
	 * DOWNLOADED stays DOWNLOADED.
	 */
	private CacheStatus resolveCacheState(
			final String file,
			final CacheStatus defaultState)
	{
		CacheStatus cacheState;
		if (this.cacheService != null)
		{
			cacheState = this.cacheService.getState(file);
		}
		else
		{
			cacheState = CacheStatus.NONE;
		}
		if (cacheState == CacheStatus.NONE)
		{
			return defaultState;
		}
		return cacheState;
	}
	
	private SeekBar getSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		return this.seekBar;
	}
	
	/**
	 * A null or empty URL never matches, so broadcasts are ignored while getCurrentFile returns ""
	 * because no track is shown.
	 */
	private boolean isCurrentItem(
			final String url)
	{
		return (url != null) && (url.length() > 0) && (url.equals(getCurrentFile()));
	}
	
	/**
	 * Compares the playlist's own current index with the shown track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack()
	{
		return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
	}
	
	/**
	 * Returns false when the cache is unbound. Otherwise any state other than queued, downloading,
	 * downloaded or playing allows a download, for example NONE, CANCELLED, ERROR or PAUSED.
	 */
	private boolean isDownloadable(
			final String file)
	{
		if (this.cacheService == null)
		{
			return false;
		}
		CacheStatus cacheState = this.cacheService.getState(file);
		return (cacheState != CacheStatus.QUEUED)
			&& (cacheState != CacheStatus.DOWNLOADING)
			&& (cacheState != CacheStatus.DOWNLOADED)
			&& (cacheState != CacheStatus.PLAYING);
	}
	
	private boolean isDownloading(
			final String file)
	{
		if (this.cacheService == null)
		{
			return false;
		}
		return this.cacheService.getState(file) == CacheStatus.DOWNLOADING;
	}
	
	private boolean isPlaylistActive()
	{
		return (this.audioService != null)
			&& (this.playlist != null)
			&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}
	
	/**
	 * True whenever the service holds this playlist and sits on the shown track, whether it is
	 * playing, paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (this.audioService != null)
			&& (this.playlist != null)
			&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
			&& (this.audioService.currentTrackIndex == this.trackIndex);
	}
	
	private boolean isQueuedOrDownloading(
			final String file)
	{
		if (this.cacheService == null)
		{
			return false;
		}
		CacheStatus cacheState = this.cacheService.getState(file);
		return (cacheState == CacheStatus.QUEUED)
			|| (cacheState == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Starting the service first lets it keep running independently of the binding. The same PLAY
	 * intent is then used for binding if no connection exists; if one does, only the seek bar is
	 * refreshed.
	 */
	private void startAudioService(
			final Intent audioCacheIntent)
	{
		startService(audioCacheIntent);
		if (!this.audioBound)
		{
			this.audioBinding = true;
			bindService(audioCacheIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Does nothing unless trackIndex is valid for the playlist. A bound service first receives the
	 * playlist, player type 2 and autoplay. The item's kind then decides the path: local files and
	 * assets play directly. Live or non-downloadable remote items stream. Downloadable remote
	 * items play from the cache, stream, or start a download, depending on cache state and
	 * playMode.
	 */
	private void startPlayback(
			final PlayMode playMode)
	{
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex))
		{
			Intent intent;
			AudioItem audioItem;
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setAutoPlay(true);
			}
			
			audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null)
			{
				int seekPosition;
				String currentFile;
				if (!audioItem.isLocalFile() && !audioItem.isAsset())
				{
					if (audioItem.isLiveStream() || !audioItem.isDownloadable())
					{
						intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.trackIndex);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
						
						// Every PLAY intent carries the seek bar's position as SEEK_TO, so
						// playback starts where the bar shows. The same position is saved as the
						// file's progress.
						seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
						
						if (this.cacheService != null)
						{
							this.cacheService.setProgress(audioItem.uri, seekPosition);
						}
						setStatusState(CacheStatus.STREAMING);
						startAudioService(intent);
					}
					else
					{
						if (this.cacheService != null)
						{
							if (this.cacheService.isDownloaded(audioItem.uri))
							{
								intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
								
								int startPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startPosition);
								
								this.cacheService.setProgress(audioItem.uri, startPosition);
								CacheStatus cacheStatus;
								// For a cached file, the status reads STREAMING only if the
								// service is already on this file and reports streaming; otherwise
								// it reads PLAYING.
								if ((this.audioService != null) && (isCurrentItem(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()))
								{
									cacheStatus = CacheStatus.STREAMING;
								}
								else
								{
									cacheStatus = CacheStatus.PLAYING;
								}
								setStatusState(cacheStatus);
								startAudioService(intent);
							}
							else if (playMode == PlayMode.STREAM)
							{
								Intent streamIntent;
								CacheStatus cacheStatus;
								streamIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
								streamIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.trackIndex);
								streamIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
								seekPosition = getSeekPosition();
								streamIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
								
								this.cacheService.setProgress(audioItem.uri, seekPosition);
								// The reverse choice: the status reads PLAYING only if the service
								// is already on this file and reports it cached; otherwise it
								// reads STREAMING.
								if ((this.audioService != null) && (isCurrentItem(this.audioService.getCurrentItem().uri)) && (this.audioService.isCached()))
								{
									cacheStatus = CacheStatus.PLAYING;
								}
								else
								{
									cacheStatus = CacheStatus.STREAMING;
								}
								setStatusState(cacheStatus);
								
								startAudioService(streamIntent);
							}
							else if (isDownloadable(audioItem.uri))
							{
								currentFile = audioItem.uri;
								if ((currentFile == null) || (currentFile.length() <= 0))
								{
									return;
								}
								if (StorageUtils.isExternalStorageAvailable())
								{
									// The current position is saved before the download starts, so
									// a later play resumes from it. download returning false shows
									// the unable-to-start message.
									this.cacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!this.cacheService.download(currentFile, true))
									{
										Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					
					seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
					
					if (this.cacheService != null)
					{
						this.cacheService.setProgress(audioItem.uri, seekPosition);
					}
					setStatusState(CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}
	
	private void pausePlayback()
	{
		// Acts only when the service plays this playlist at this track. The cache state is marked
		// PAUSED before the PAUSE intent is sent, so the status label reads paused.
		if ((this.audioService != null)
			&& (this.playlist != null)
			&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
			&& (this.audioService.currentTrackIndex == this.trackIndex))
		{
			if (this.cacheService != null)
			{
				this.cacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Dispatches on the broadcast action. Every branch except LOADED acts only when the
	 * broadcast's file URI equals getCurrentFile; STATUS_CHANGE reads that URI from the FILE extra
	 * instead of FROM_URI.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		public void onReceive(
				final Context context,
				final Intent intent)
		{
			String extraFromUri;
			String intentActivity = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(intentActivity))
			{
				// Reacts only to the two cache file names that onStart and the connection callback
				// load.
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if ((filename != null) && (
					(filename.equals("audio_cache.dat")) || (filename.equals("Podcast11657_cache.dat"))))
				{
					Podcast11657_Episode.this.updateDownloadMenu();
				}
			}
			else
			{
				if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(intentActivity))
				{
					extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
					if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
					{
						Podcast11657_Episode.this.updateDownloadMenu();
					}
					return;
				}
				// A completed download and an already-cached file are handled the same way. The
				// download progress is hidden, the menu is refreshed, and the status is set to
				// DOWNLOADED before the state is stored.
				if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(intentActivity)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentActivity))
				{
					extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
					if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
					{
						Podcast11657_Episode.this.hideDownloadProgress();
						Podcast11657_Episode.this.updateDownloadMenu();
						Podcast11657_Episode.this.setStatusState(CacheStatus.DOWNLOADED);
						if ((extraFromUri != null)
							&& (Podcast11657_Episode.this.cacheService != null)
							&& (Podcast11657_Episode.this.playlist != null))
						{
							int audioServicePosition = -1;
							if (Podcast11657_Episode.this.isPlayingCurrentTrack())
							{
								audioServicePosition = Podcast11657_Episode.this.audioService.getPosition();
							}
							// A position of -1 means the audio service is not on this track. In
							// that case only the DOWNLOADED state is stored, and the saved progress
							// is left untouched.
							if (audioServicePosition != -1)
							{
								Podcast11657_Episode.this.cacheService.setProgressWithState(extraFromUri,
									audioServicePosition,
									CacheStatus.DOWNLOADED);
							}
							else
							{
								Podcast11657_Episode.this.cacheService.setState(extraFromUri,
									CacheStatus.DOWNLOADED);
							}
						}
					}
				}
				else
				{
					if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(intentActivity))
					{
						extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
						if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
						{
							Podcast11657_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
							if (Podcast11657_Episode.this.handler != null)
							{
								Podcast11657_Episode.this.handler.postDelayed(new Runnable()
								{
									public final void run()
									{
										CacheStatus cacheStatus;
										if (Podcast11657_Episode.this.audioService != null)
										{
											if (Podcast11657_Episode.this.audioService.isPlaying())
											{
												cacheStatus = CacheStatus.PLAYING;
												Podcast11657_Episode.this.setStatusState(cacheStatus);
											}
											else if (Podcast11657_Episode.this.audioService.isPaused())
											{
												cacheStatus = CacheStatus.PAUSED;
												Podcast11657_Episode.this.setStatusState(cacheStatus);
											}
											else if (Podcast11657_Episode.this.cacheService != null)
											{
												cacheStatus = Podcast11657_Episode.this.cacheService.getState(Podcast11657_Episode.this.getCurrentFile());
												Podcast11657_Episode.this.setStatusState(cacheStatus);
											}
										}
										else if (Podcast11657_Episode.this.cacheService != null)
										{
											cacheStatus = Podcast11657_Episode.this.cacheService.getState(Podcast11657_Episode.this.getCurrentFile());
											Podcast11657_Episode.this.setStatusState(cacheStatus);
										}
										Podcast11657_Episode.this.updateDownloadMenu();
									}
								}, 4500L);
							}
							Toast.makeText(Podcast11657_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(intentActivity))
						{
							extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
							if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
							{
								Podcast11657_Episode.this.setStatusState(CacheStatus.CANCELLED);
								Podcast11657_Episode.this.updateDownloadMenu();
							}
							return;
						}
						if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(intentActivity))
						{
							extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
							if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
							{
								String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
								if ((errorMessage != null) && (errorMessage.length() > 0))
								{
									Podcast11657_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
								}
								else
								{
									Podcast11657_Episode.this.setStatusState(CacheStatus.ERROR);
								}
								Podcast11657_Episode.this.updateDownloadMenu();
							}
							return;
						}
						if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(intentActivity))
						{
							extraFromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
							if ((extraFromUri != null) && (extraFromUri.length() > 0) && (extraFromUri.equals(Podcast11657_Episode.this.getCurrentFile())))
							{
								String cacheStatusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
								if (cacheStatusString != null)
								{
									// The STATUS extra must be the exact name of a CacheStatus
									// constant; otherwise valueOf throws IllegalArgumentException.
									CacheStatus status = CacheStatus.valueOf(cacheStatusString);
									Podcast11657_Episode.this.setStatusState(status);
									Podcast11657_Episode.this.updateDownloadMenu();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles player broadcasts. STATE_CHANGED and TRACK_CHANGED are not matched by file;
	 * POSITION_CHANGED is matched through the FILE extra.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		public void onReceive(
				final Context context,
				final Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
			{
				String stringExtra = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				
				// Any state change that does not belong to this screen's track resets the controls
				// to idle: progress 0, play button shown, no blink. That covers another player
				// type, no playlist, no item, a different current index, or a different item.
				if (!(playerType == 2)
					|| Podcast11657_Episode.this.playlist == null
					|| currentItem == null
					|| !(Podcast11657_Episode.this.playlist.getCurrentIndex() == Podcast11657_Episode.this.trackIndex)
					|| !currentItem.isSameAs(Podcast11657_Episode.this.playlist.getCurrentItem()))
				{
					Podcast11657_Episode.this.resetProgress();
					Podcast11657_Episode.this.updatePlayPauseButtons(false);
					Podcast11657_Episode.this.stopBlinking();
					return;
				}
				
				// STATE must name a PlaybackState constant, or valueOf throws. Only the Playing
				// state also refreshes the goto item.
				PlaybackState playbackState = PlaybackState.valueOf(stringExtra);
				Podcast11657_Episode.this.playbackState(playbackState);
				if (PlaybackState.valueOf(stringExtra) != PlaybackState.Playing)
				{
					return;
				}
				Podcast11657_Episode.this.updateGotoItem();
				
				return;
			}
			
			if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// Updates the seek bar and time, and saves the position, so a later
				// restoreProgress or startPlayback resumes from it.
				if (Podcast11657_Episode.this.isCurrentItem(filename))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (Podcast11657_Episode.this.getSeekBar() != null)
					{
						Podcast11657_Episode.this.seekBar.setProgress(seekPosition);
						Podcast11657_Episode.this.setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (Podcast11657_Episode.this.cacheService != null)
					{
						Podcast11657_Episode.this.cacheService.setProgress(filename, seekPosition);
					}
				}
				
				return;
			}
			
			// NOW_PLAYING_TEXT_CHANGED falls through to the final return and has no effect here.
			if (!"com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
				{
					int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
					// Follows the player to its new track, when it plays this playlist.
					if (trackIndex != Podcast11657_Episode.this.trackIndex && Podcast11657_Episode.this.isPlaylistActive())
					{
						Podcast11657_Episode.this.showTrack(trackIndex);
					}
					
					return;
				}
				
				// A player ERROR sets the ERROR status only while the service is bound, and it is
				// not checked against the shown file.
				if (!"com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)
					|| Podcast11657_Episode.this.audioService == null)
				{
					return;
				}
				
				Podcast11657_Episode.this.setStatusState(CacheStatus.ERROR);
			}
			return;
		}
	}
	
	/**
	 * Handles downloader progress, cancellation and error broadcasts that match the shown file's
	 * URI.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent)
		{
			String intentActivity = intent.getAction();
			String url;
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(intentActivity))
			{
				url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(Podcast11657_Episode.this.getCurrentFile())))
				{
					long downloaded = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows downloaded of total, and the bar uses
					// TimeFormatter.toProgressValue for both values. The bar hides once downloaded
					// reaches total. A total of 0 shows only the downloaded size.
					if (total > 0L)
					{
						Podcast11657_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context,
							downloaded,
							total,
							context
							.getString(R.string.downloading_x_of_y_bytesize)));
						
						int downloadedMax = TimeFormatter.toProgressValue(downloaded);
						int totalMax = TimeFormatter.toProgressValue(total);
						if (Podcast11657_Episode.this.downloadProgress == null)
						{
							Podcast11657_Episode.this.downloadProgress = ((ProgressBar)Podcast11657_Episode.this.findViewById(R.id.download_progress));
						}
						if (Podcast11657_Episode.this.downloadProgress != null)
						{
							Podcast11657_Episode.this.downloadProgress.setMax(totalMax);
							Podcast11657_Episode.this.downloadProgress.setProgress(downloadedMax);
							Podcast11657_Episode.this.downloadProgress
								.setVisibility(downloadedMax < totalMax ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						Podcast11657_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context,
							downloaded,
							context
							.getString(R.string.downloading_x_bytesize)));
					}
					Podcast11657_Episode.this.updateDownloadMenu();
				}
				return;
			}
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED"
				.equals(intentActivity))
			{
				url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(Podcast11657_Episode.this.getCurrentFile())))
				{
					Podcast11657_Episode.this.setStatusState(CacheStatus.CANCELLED);
					Podcast11657_Episode.this.hideDownloadProgress();
					Podcast11657_Episode.this.updateDownloadMenu();
				}
				return;
			}
			
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(intentActivity))
			{
				url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (url.equals(Podcast11657_Episode.this.getCurrentFile())))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						
						Podcast11657_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
					}
					else
					{
						// An empty or missing ERROR_MESSAGE falls back to the generic ERROR label.
						// In both cases the progress bar is hidden.
						Podcast11657_Episode.this.setStatusState(CacheStatus.ERROR);
					}
					Podcast11657_Episode.this.hideDownloadProgress();
					Podcast11657_Episode.this.updateDownloadMenu();
				}
			}
			return;
		}
	}
	
	private void setStatusState(
			final CacheStatus state)
	{
		if (this.statusText == null)
		{
			this.statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (this.statusText != null)
		{
			// STOPPED and READY clear the text. Every other state shows its label from getLabel.
			if (state == CacheStatus.STOPPED || state == CacheStatus.READY)
			{
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(state.getLabel(this));
			}
		}
	}
	
	private void setStatusMessage(
			final String message)
	{
		if (this.statusText == null)
		{
			this.statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (this.statusText != null)
		{
			this.statusText.setText(message);
		}
	}
	
	/**
	 * Returns without any change, trackIndex included, when there is no playlist or no item at the
	 * index. Otherwise it records the index, fills the views, and then restores status, progress,
	 * menus and player state for that item.
	 */
	private void showTrack(
			final int index)
	{
		String artist;
		String title;
		String date;
		
		if (this.playlist == null)
		{
			return;
		}
		
		AudioItem audioItem = this.playlist.getItem(index);
		if (audioItem == null)
		{
			return;
		}
		
		this.trackIndex = index;
		
		title = audioItem.title;
		String description = audioItem.description;
		date = "";
		// A parseable date is shown relative to now, abbreviated, with minute resolution. An
		// unparseable date string is shown as it is, and a missing or empty one hides the date
		// view.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date pubDate = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (pubDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = audioItem.date;
			}
		}
		
		TextView titleText = ((TextView)findViewById(R.id.title_text));
		if (titleText != null)
		{
			titleText.setText(title);
		}
		TextView trackText = ((TextView)findViewById(R.id.track_text));
		if ((this.trackIndex != -1) && (this.playlist != null))
		{
			// The position is shown 1-based. For example, index 0 in a 12-item playlist passes 1
			// and 12 to x_of_y.
			String trackTitle = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()) });
			
			if (trackText != null)
			{
				trackText.setText(trackTitle);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = ((TextView)findViewById(R.id.date_text));
		if ((date != null) && (date.length() > 0))
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
			{
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = ((TextView)findViewById(R.id.description_text));
		if (descriptionText != null)
		{
			// Only null is replaced by no_description; an empty description is shown empty.
			if (description == null)
			{
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		artist = "";
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		updateStatus(audioItem.uri);
		// The download bar stays visible only while the cache reports DOWNLOADING. With the cache
		// unbound the state is NONE, so the bar is hidden.
		if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		// A duration of 0 or less leaves the total time and the bar's maximum as they were. A
		// duration of 125 sets a maximum of 125000.
		if (audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null)
			{
				this.seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// The stored progress is restored after the maximum is set and before the goto, menu and
		// player sync steps, so syncWithPlayer can override it with the live position.
		restoreProgress(audioItem.uri);
		updateGotoItem();
		updateDownloadMenu();
		syncWithPlayer();
		
		{
			getActivityTitleForAnalytics();
			// The analytics category includes the app name for podcastId, and the label is the
			// episode title.
			Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, this.podcastId) + ")", "Show Track", title);
		}
	}
	
	/**
	 * Changes an item only when its visibility actually differs, and rebuilds the menu only if
	 * something changed. That keeps frequent progress broadcasts from rebuilding the menu each
	 * time. Cancel here depends on DOWNLOADING alone.
	 */
	private void updateDownloadMenu()
	{
		boolean isInvalidate = false;
		
		if ((this.cacheService != null)
			&& (this.playlist != null))
		{
			String currentFile = getCurrentFile();
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			boolean showDownload = (audioItem != null) && audioItem.isDownloadable() && !this.cacheService.isDownloaded(currentFile);
			if (this.downloadItem != null)
			{
				boolean visible = this.downloadItem.isVisible();
				boolean needVisible = (showDownload) && (isDownloadable(currentFile));
				if (visible != needVisible)
				{
					this.downloadItem.setVisible(needVisible);
					isInvalidate = true;
				}
			}
			if (this.cancelDownloadItem != null)
			{
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean needVisible = (showDownload) && (isDownloading(currentFile));
				if (visible != needVisible)
				{
					this.cancelDownloadItem.setVisible(needVisible);
					isInvalidate = true;
				}
			}
			if (this.deleteItem != null)
			{
				boolean visible = this.deleteItem.isVisible();
				boolean needVisible = (audioItem != null) && (this.cacheService.isDownloaded(getCurrentFile()));
				if (visible != needVisible)
				{
					this.deleteItem.setVisible(needVisible);
					isInvalidate = true;
				}
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				if (this.downloadItem.isVisible())
				{
					this.downloadItem.setVisible(false);
					isInvalidate = true;
				}
			}
			
			if (this.cancelDownloadItem != null)
			{
				if (this.cancelDownloadItem.isVisible())
				{
					this.cancelDownloadItem.setVisible(false);
					isInvalidate = true;
				}
			}
			
			if (this.deleteItem != null && (this.deleteItem.isVisible()))
			{
				this.deleteItem.setVisible(false);
				isInvalidate = true;
			}
		}
		
		if (isInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	private void updateGotoItem()
	{
		if (this.gotoTrackItem != null)
		{
			boolean visible = this.gotoTrackItem.isVisible();
			// Visible only when the service holds this playlist, a track is shown, and the
			// playlist's current index differs from it.
			boolean needVisible = (this.audioService != null && this.trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
			if (visible != needVisible)
			{
				this.gotoTrackItem.setVisible(needVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Always looks the seek bar up again, unlike getSeekBar, so a bar cleared in onStop is found
	 * again. It returns early with no bar or no bound service.
	 */
	private void updateSeekBar()
	{
		int duration;
		
		int position;
		String timeStr;
		
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if ((this.seekBar == null) || (this.audioService == null))
		{
			return;
		}
		
		boolean isCurrentItem = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
		
		AudioItem audioItem;
		// When the service is not prepared or is on another track, the bar shows the cache's
		// stored progress. The maximum is raised if needed; for example, a maximum of 100000 and a
		// stored position of 120000 give a maximum of 120000.
		if (!this.audioService.isPrepared() || !isCurrentItem)
		{
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(this.trackIndex);
			}
			else
			{
				audioItem = null;
			}
			if ((this.cacheService != null) && (audioItem != null))
			{
				position = this.cacheService.getProgress(audioItem.uri);
				if (position > 0)
				{
					this.seekBar.setMax(Math.max(this.seekBar.getMax(), position));
					this.seekBar.setProgress(position);
					timeStr = TimeFormatter.formatTime(position);
				}
				else
				{
					this.seekBar.setProgress(0);
					timeStr = "0:00";
				}
				setCurrentTime(timeStr);
			}
			else
			{
				this.seekBar.setProgress(0);
			}
		}
		else
		{
			// When live, the maximum, position and total time come from the service. A
			// progressUpdater tick is posted while it plays.
			this.seekBar.setMax(this.audioService.getDuration());
			position = this.audioService.getPosition();
			if (position > 0)
			{
				this.seekBar.setProgress(position);
				timeStr = TimeFormatter.formatTime(position);
			}
			else
			{
				this.seekBar.setProgress(0);
				timeStr = "0:00";
			}
			setCurrentTime(timeStr);
			duration = this.audioService.getDuration();
			timeStr = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTime(timeStr);
			if (this.audioService.isPlaying())
			{
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		}
		// The listener is replaced on each call. It reacts only to user drags while the service is
		// bound: the service seeks only if it is on this track. The stored progress is always
		// updated, so a later play starts from the dragged position.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				
				if ((fromUser)
					&& (Podcast11657_Episode.this.audioService != null))
				{
					boolean isCurrentItem = Podcast11657_Episode.this.playlist != null && Podcast11657_Episode.this.playlist.isSamePlaylist(
						Podcast11657_Episode.this.audioService.getPlaylist()) && Podcast11657_Episode.this.audioService.currentTrackIndex == Podcast11657_Episode.this.trackIndex;
					if (isCurrentItem)
					{
						Podcast11657_Episode.this.audioService.seekTo(progress);
					}
					Podcast11657_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
					if (Podcast11657_Episode.this.cacheService != null)
					{
						Podcast11657_Episode.this.cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{}
			public void onStopTrackingTouch(SeekBar seekBar)
			{}
		});
		// Shows pause only when the service is playing this exact track.
		updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentItem);
	}
	
	/**
	 * Reads the state straight from the service, with the same mapping as playbackState, but only
	 * when the service is on this track. Otherwise it shows the play button and stops blinking.
	 * Preparing shows buffering only for a downloadable item that is not cached, and it returns
	 * without setting a state label.
	 */
	private void syncWithPlayer()
	{
		if (this.audioService != null && isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(this.audioService.isPlaying());
			PlaybackState state = this.audioService.getPlaybackState();
			
			CacheStatus cacheState;
			if (state == PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				startBlinking();
				cacheState = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
			}
			else
			{
				if (state == PlaybackState.Preparing)
				{
					stopBlinking();
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(this.trackIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()))
						{
							if ((this.cacheService == null)
								|| (!this.cacheService.isDownloaded(audioItem.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}
			setStatusState(cacheState);
		}
		else if (this.audioService != null)
		{
			updatePlayPauseButtons(false);
			stopBlinking();
		}
	}
	
	/**
	 * Maps a broadcast state to the controls. Playing refreshes the seek bar, Paused blinks, and
	 * Stopped resets progress. Playing and Stopped use resolveCacheState, so a cached file can
	 * keep its cache label instead of PLAYING or STOPPED.
	 */
	private void playbackState(
			final PlaybackState playbackState)
	{
		updatePlayPauseButtons(playbackState == PlaybackState.Playing);
		
		CacheStatus cacheStatus;
		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			cacheStatus = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			startBlinking();
			cacheStatus = CacheStatus.PAUSED;
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();
			cacheStatus = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
		}
		else
		{
			if (playbackState == PlaybackState.Preparing)
			{
				stopBlinking();
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if ((audioItem != null) && (audioItem.isDownloadable())
						&& ((this.cacheService == null) || (!this.cacheService.isDownloaded(audioItem.uri))))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusState(cacheStatus);
	}
	
	/**
	 * Resets the seek bar and the current time to zero.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. A tap on the container does the
	 * opposite of the current state: it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(
			final boolean isPlaying)
	{
		if (this.playButton == null)
		{
			this.playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.controlsView == null)
		{
			this.controlsView = findViewById(R.id.buttons);
		}
		
		if (this.controlsView != null)
		{
			this.controlsView.setOnClickListener(isPlaying ? this.pauseListener : this.playListener);
		}
		if (this.playButton != null)
		{
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentItem and the
	 * receivers never match that empty value.
	 */
	private String getCurrentFile()
	{
		if (this.playlist != null)
		{
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheState(
			final String file)
	{
		if (this.cacheService != null)
		{
			return this.cacheService.getState(file);
		}
		return CacheStatus.NONE;
	}
	
	private void hideDownloadProgress()
	{
		if (this.downloadProgress == null)
		{
			this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
		}
		if (this.downloadProgress != null)
		{
			this.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing while the cache is unbound, so the bar keeps its earlier value. The maximum is
	 * raised to at least the stored position, just as in updateSeekBar.
	 */
	private void restoreProgress(
			final String file)
	{
		if (this.cacheService != null)
		{
			int position = this.cacheService.getProgress(file);
			// A stored progress of zero or less resets the seek bar to 0.
			if (position > 0 && getSeekBar() != null)
			{
				this.seekBar.setMax(Math.max(this.seekBar.getMax(), position));
				this.seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else if (getSeekBar() != null)
			{
				this.seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}
	
	private void setCurrentTime(
			final String currentTime)
	{
		if (this.timeCurrent == null)
		{
			this.timeCurrent = ((TextView)findViewById(R.id.time_current));
		}
		if (this.timeCurrent != null)
		{
			this.timeCurrent.setText(currentTime);
		}
	}
	
	private void setTotalTime(
			final String totalTime)
	{
		if (this.timeTotal == null)
		{
			this.timeTotal = ((TextView)findViewById(R.id.time_total));
		}
		if (this.timeTotal != null)
		{
			this.timeTotal.setText(totalTime);
		}
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return this.seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void updateStatus(
			final String file)
	{
		if (this.cacheService != null)
		{
			CacheStatus cacheState = this.cacheService.getState(file);
			setStatusState(cacheState);
		}
	}
	
	// Makes the current time blink while playback is paused.
	private void startBlinking()
	{
		if (this.blinkController == null)
		{
			return;
		}
		this.blinkController.start();
	}
	
	/**
	 * After stopping, the time is made visible again, so it does not stay hidden partway through a
	 * blink.
	 */
	private void stopBlinking()
	{
		if (this.blinkController == null || this.timeCurrent == null)
		{
			return;
		}
		this.blinkController.stop();
		
		this.timeCurrent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the text's space, so the
	 * layout does not shift while blinking.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public final void run()
		{
			if (Podcast11657_Episode.this.timeCurrent != null)
			{
				Podcast11657_Episode.this.timeCurrent
					.setVisibility(Podcast11657_Episode.this.blinkOn ? View.VISIBLE
					: View.INVISIBLE);
				Podcast11657_Episode.this.blinkOn = (!Podcast11657_Episode.this.blinkOn);
			}
		}
	});
	
	/**
	 * Stops when the seek bar is gone, the service is unbound, or the service is neither playing
	 * nor paused. The bar is refreshed only when the service is on this track. It reposts itself
	 * every 1000 ms only while playing, so after a pause it runs once more and ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run()
		{
			if (Podcast11657_Episode.this.seekBar == null || Podcast11657_Episode.this.audioService == null || (!Podcast11657_Episode.this.audioService
				.isPlaying() && !Podcast11657_Episode.this.audioService.isPaused()))
			{
				return;
			}
			
			boolean isCurrentItem = Podcast11657_Episode.this.playlist != null && Podcast11657_Episode.this.playlist
				.isSamePlaylist(Podcast11657_Episode.this.audioService.getPlaylist()) && Podcast11657_Episode.this.audioService.currentTrackIndex == Podcast11657_Episode.this.trackIndex;
			if (isCurrentItem)
			{
				int position = Podcast11657_Episode.this.audioService.getPosition();
				if (position > 0)
				{
					Podcast11657_Episode.this.seekBar.setProgress(position);
					Podcast11657_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					Podcast11657_Episode.this.seekBar.setProgress(0);
					Podcast11657_Episode.this.setCurrentTime("0:00");
				}
			}
			
			if (Podcast11657_Episode.this.audioService.isPlaying())
			{
				Podcast11657_Episode.this.seekBar.postDelayed(Podcast11657_Episode.this.progressUpdater, 1000L);
			}
		}
	};
	
}
