/*
 * Ties the episode list to three collaborators. Podcast13658_PlaylistManager loads, expands and
 * saves the playlist and answers with local broadcasts. AudioService plays it, and
 * AudioCacheService tracks downloads and saved positions; both are bound in onStart and unbound in
 * onStop. The receiver registered in onCreate turns those broadcasts into a new playlist, a
 * spinner state or a row refresh. For track info, the context menu sets trackInfoItem and shows
 * dialog 3, whose onPrepareDialog starts a lookup that ends in dialog 2 built from the trackInfo
 * fields. Those fields, trackInfoItem and lastBadHtml survive recreation through the saved state.
 */
package com.mivorio.dev430593.app453820;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The episode list of podcast 13658. A playlist without feed entries is built from the track
 * arrays at once; one with feeds is loaded from the file that Podcast13658_PlaylistManager keeps,
 * or expanded by it when there is no fresh file. A tap on an episode opens Podcast13658_Episode; a
 * long press offers play, pause, stop and rewind. The track-info dialog is filled by the helpers
 * Podcast13658DownloadListener, TrackInfoCallback, ShowTrackInfoRunnable and ErrorRunnable.
 */
public class Podcast13658 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Prepended to the cache service's actions and broadcasts, the TITLE extra and the shared
	 * preferences name, so all of them are built from one string.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app453820.";
	/**
	 * createPlayIntent, onCreate, onStop and expandPlaylist all pass this name, so the load, the
	 * save and the expansion work on one file.
	 */
	private static final String PLAYLIST_FILE = "Podcast13658_playlist.json";
	/**
	 * Set as every expander's path, so each playlist built here carries the same key.
	 */
	private static final String PLAYLIST_KEY = "Podcast13658/podcast_playlist";

	/** Player type of the podcast screens, sent with every PLAY. */
	private static final int PLAYER_TYPE = 2;

	/** The track-info dialog, and the progress dialog shown while the info is fetched. */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created with the activity on the main thread and bound to its looper, so runnables posted
	 * here change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	/**
	 * Null until it is built from the arrays or delivered by the manager; showPlaylist and most
	 * actions do nothing while it is null.
	 */
	private Playlist playlist;
	/**
	 * Decides between building and loading in onCreate, whether onStop saves, and whether the
	 * refresh item is kept in the menu.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Remembers the last spinner state so onCreateOptionsMenu can apply it to an item made later.
	 */
	private boolean refreshing;

	private AudioService audioService;
	private boolean serviceBound;
	/** Set at bindService and cleared in onStop, so a bind still pending at stop is unbound too. */
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Same pairing as serviceBinding, for the cache connection.
	 */
	private boolean cacheBinding;

	/** What the track-info dialog shows; kept with the screen's state. */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The inflated dialog 2 view; it stays null until onCreateDialog makes it, which is why
	 * onSaveInstanceState and onPrepareDialog check it.
	 */
	private View trackInfoView;

	/** The episode whose info is being fetched, and the task fetching it. */
	AudioItem trackInfoItem;
	/**
	 * Cancelled in onDestroy and when the wait dialog is cancelled; cleared by showTrackInfo once
	 * a stream result arrives.
	 */
	TrackInfoTask<?, ?> trackInfoTask;
	/** A live stream without a status page: its info is not asked for again. */
	String lastBadHtml;

	/**
	 * A PLAY request that AudioService can carry out without this screen: it names the playlist
	 * and brings the request that loads it through the playlist manager. The episode screen hands
	 * it to the cache, which sends it once a download is done.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast13658_PlaylistManager.getActionPrefix());
		intent.putExtra(PREFIX + "extra.TITLE", title);
		// The load request gets its own PendingIntent with a fresh code from RequestCodes.next(),
		// so it is not matched with another pending intent.
		Intent load = Podcast13658_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
		// The caller's requestCode keeps this PLAY apart from those for other episodes, because
		// extras alone do not make PendingIntents distinct.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service comes through the binder's serviceReference; offerPlaylistToService
			// checks it for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The playlist is offered before the rows are redrawn, so showPlaylist sees the player
			// already holding it when it qualifies.
			offerPlaylistToService();
			showPlaylist();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceBinding stays true here, so onStop still unbinds the connection the system
			// keeps registered.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * The rows show each episode's cache state. The shared cache file is set before this
	 * podcast's own is merged into it, as on the episode screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast13658_cache.dat");
			}
			// Redrawn with the cache service so the rows can show download states.
			showPlaylist();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
			// The adapter is handed a null cache so it stops using the lost service.
			showPlaylist();
		}
	};

	/**
	 * The playlist manager's results, and the player's and the cache's changes that the rows show.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)
					|| Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Both broadcasts leave the result in the manager's static current playlist; a
				// null there keeps the playlist already shown.
				Playlist loaded = Podcast13658_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					offerPlaylistToService();
					showPlaylist();
				}
				// Only the expansion broadcast stops the spinner; a plain load never starts it.
				if (Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action))
				{
					showRefreshProgress(false);
				}
			}
			else if (Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No file, or one too old: the feeds are fetched again.
				expandPlaylist();
			}
			else if (Podcast13658_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action))
			{
				showRefreshProgress(false);
			}
			else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action))
			{
				// Only positions from this playlist's playback are shown; another podcast's are
				// dropped.
				if (isServingPlaylist())
				{
					// A missing position extra shows as 0.
					setText(R.id.time_current, TimeFormatter.formatTime(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
				}
			}
			else if (AudioService.BROADCAST_ERROR.equals(action))
			{
				// The player's error message is written over the track title line.
				setText(R.id.track_title, intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
			else if (recyclerView.getAdapter() != null)
			{
				// the player's state or track, or an episode's cache state, changed
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13658_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null)
		{
			// trackInfoItem is restored so that when Android reshows a managed dialog 3,
			// onPrepareDialog can start the lookup again for the same episode.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			lastBadHtml = savedInstanceState.getString("LastBadHtml");
			// Indexes 0 to 5 follow the order written in onSaveInstanceState; changing one side
			// means changing both.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			if (info != null)
			{
				trackInfoTitle = info[0];
				trackInfoArtist = info[1];
				trackInfoAlbum = info[2];
				trackInfoYear = info[3];
				trackInfoShoutcast = info[4];
				trackInfoDescription = info[5];
			}
		}

		// The receiver is registered here and unregistered in onDestroy, so broadcasts still
		// arrive while the screen is stopped.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
				Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
				Podcast13658_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED, Podcast13658_PlaylistManager.BROADCAST_ACTION_ERROR,
				AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_ERROR, PREFIX + "AudioCache.broadcast.STATUS_CHANGE", PREFIX + "AudioCache.broadcast.LOADED" })
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);

		// A playlist with feeds is loaded from the manager's file if that is at most a day old (else
		// the manager answers PLAYLIST_NOT_LOADED and the feeds are fetched); nothing is asked while
		// the manager is still loading or expanding it.
		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13658_track_types, R.array.Podcast13658_track_files);
		// Without feeds the playlist is built at once from the four arrays and never goes through
		// the manager.
		if (!playlistExpandable)
		{
			playlist = newExpander().addTracks(this, R.array.Podcast13658_track_files, R.array.Podcast13658_track_titles,
					R.array.Podcast13658_track_descriptions, R.array.Podcast13658_track_types).build();
			showPlaylist();
		}
		else if (Podcast13658_PlaylistManager.isExpanding(this))
		{
			showRefreshProgress(true);
		}
		else if (!Podcast13658_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The receiver is registered before this request, so the manager's reply cannot arrive
			// unheard.
			Intent load = new Intent(Podcast13658_PlaylistManager.ACTION_LOAD, null, this, Podcast13658_PlaylistManager.class);
			load.putExtra(Podcast13658_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			load.putExtra(Podcast13658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			startService(load);
		}

		// The volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Intent audioIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
		audioIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
		serviceBinding = true;
		bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);

		// Started as well as bound, so downloads go on while no screen is bound
		Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		cacheBinding = true;
		// BIND_IMPORTANT asks the system to raise the cache service to this screen's process
		// priority while it is in the foreground.
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist, with its current episode, goes back to the manager's file.
		if (playlistExpandable && playlist != null && !Podcast13658_PlaylistManager.isSavingOrExpanding(this))
		{
			// The manager saves its static current playlist, so this one is handed over before
			// ACTION_SAVE.
			Podcast13658_PlaylistManager.setCurrentPlaylist(playlist);
			Intent save = new Intent(Podcast13658_PlaylistManager.ACTION_SAVE, null, this, Podcast13658_PlaylistManager.class);
			save.putExtra(Podcast13658_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			startService(save);
		}
		// Unbinds whether the connection finished or is still pending; unbindService on a
		// connection that was never bound throws.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		// Saved before unbinding, while audioCacheService still refers to the service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
			// The rows are redrawn without the cache service, now that it is unbound.
			showPlaylist();
		}
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate.
		broadcastManager.unregisterReceiver(receiver);
		// A lookup still running is cancelled along with the screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The scroll is read from the live view only while dialog 2 is showing; otherwise the
		// stored value is saved as it is.
		if (showingTrackInfo && trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		// These keys must match those read back in onCreate.
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("LastBadHtml", lastBadHtml);
		outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription });
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// The list keeps the theme's colours
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13658_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	// The playlist

	/**
	 * The playlist's key, episode screen and repeat mode; the arrays' entries are added by the
	 * caller, or by the manager when it expands the feeds.
	 */
	private Playlist.PlaylistExpander newExpander()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		// The repeat mode is read from the shared preferences, so a new playlist starts with the
		// last mode chosen.
		expander.repeatMode = getRepeatMode();
		expander.itemClassName = Podcast13658_Episode.class.getName();
		return expander;
	}

	/**
	 * Has the manager fetch the feeds and save the expanded playlist; it expands the playlist it
	 * holds, so it is given an empty one with this podcast's key first.
	 */
	private void expandPlaylist()
	{
		Podcast13658_PlaylistManager.setCurrentPlaylist(newExpander().build());
		Intent expand = new Intent(Podcast13658_PlaylistManager.ACTION_EXPAND, null, this, Podcast13658_PlaylistManager.class);
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast13658_track_files);
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast13658_track_titles);
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast13658_track_descriptions);
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast13658_track_types);
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// The manager saves after expanding, so a later onCreate can load the file instead of
		// fetching the feeds.
		expand.putExtra(Podcast13658_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
		// The spinner stays on until an EXPANDED or ERROR broadcast arrives.
		showRefreshProgress(true);
	}

	/**
	 * The refresh item's spinner; a state set before the menu exists is applied when it is made.
	 */
	private void showRefreshProgress(boolean show)
	{
		refreshing = show;
		// Before onCreateOptionsMenu runs, only the field is set.
		if (refreshItem != null)
		{
			if (show)
			{
				MenuItemCompat.expandActionView(refreshItem);
			}
			else
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
		}
	}

	/**
	 * The adapter is made once; later calls hand it the current playlist and cache.
	 */
	private void showPlaylist()
	{
		// Nothing can be shown before a playlist exists; a later call from the receiver or a
		// connection fills the list in.
		if (playlist == null)
		{
			return;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null)
		{
			// The first call creates the adapter with this activity as its click, episode-click
			// and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast13658));
		}
		else
		{
			adapter.setPlaylist(playlist);
			adapter.setCacheService(audioCacheService);
		}
	}

	/**
	 * An idle player takes this playlist, and one playing this podcast takes the newer copy (it
	 * keeps its episode); a player busy with another podcast is left alone.
	 */
	private void offerPlaylistToService()
	{
		if (audioService != null && playlist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current == null || current.size() == 0 || current.isSamePlaylist(playlist))
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
			}
		}
	}

	private boolean isServingPlaylist()
	{
		// A null service or a null playlist gives false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when the player has this episode loaded: playing, paused or being prepared.
	 */
	private boolean isCurrentEpisode(int index)
	{
		// A stopped player does not count, even when its index still points at this episode.
		return isServingPlaylist() && audioService.currentTrackIndex == index && !audioService.isStopped();
	}

	private void setText(int id, String text)
	{
		TextView view = (TextView) findViewById(id);
		if (view != null)
		{
			view.setText(text);
		}
	}

	// Playback

	/**
	 * Plays the episode at index; one that isn't loaded starts where it was left, as the episode
	 * screen keeps that position in the cache.
	 */
	private void playEpisode(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// A missing item or an unbound service makes this a no-op.
		if (item == null || audioService == null)
		{
			return;
		}
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
		// Example: an episode that is not loaded, with saved progress 90000, gets EXTRA_SEEK_TO
		// 90000; one with progress 0, or the episode already loaded, gets no seek.
		if (audioCacheService != null && !isCurrentEpisode(index) && audioCacheService.getProgress(item.uri) > 0)
		{
			intent.putExtra(AudioService.EXTRA_SEEK_TO, audioCacheService.getProgress(item.uri));
		}
		// The playlist and the service are updated before the PLAY is sent, so the service plays
		// from this list at this index.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE;
		audioService.setAutoPlay(true);
		startService(intent);
		Analytics.trackEvent("Podcast", "Play", "Podcast13658");
	}

	private void sendToPlayer(String action)
	{
		// A bare action with no extras, sent as a start request, so it works even when the service
		// is not bound.
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * The repeat mode goes to the player and is kept in the launcher's preferences; the mode in
	 * use shows as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode)
	{
		// The playlist, the player and the preferences are each updated, so the mode holds for the
		// shown list, the playing one and playlists built later.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		// commit() writes at once on this thread; getRepeatMode reads the same file and key.
		getSharedPreferences(PREFIX + "SoundBoardActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		int message = R.string.repeat_is_off;
		if (mode == Playlist.RepeatMode.ONE_TRACK)
		{
			message = R.string.repeating_current_song;
		}
		else if (mode == Playlist.RepeatMode.ALL_TRACKS)
		{
			message = R.string.repeating_all_songs;
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Falls back to OFF when nothing is stored; valueOf throws on a stored name that is not a
		// RepeatMode constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFIX + "SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * The playlist's order: the player follows the playlist it holds, which is this one once it
	 * plays from this screen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode)
	{
		// Only the playlist changes; the player is not called here.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The buttons above the list (android:onClick in audio_main). Previous and next move the
	 * player when it plays this podcast, else only the list's current episode.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.play:
				// Play starts the list's current episode, or the first one when none is current
				// (-1).
				playEpisode(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
				break;

			case R.id.pause:
				sendToPlayer(AudioService.ACTION_PAUSE);
				break;

			case R.id.stop:
				sendToPlayer(AudioService.ACTION_STOP);
				break;

			case R.id.prev:
			case R.id.next:
				if (isServingPlaylist())
				{
					sendToPlayer(view.getId() == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT);
				}
				else if (playlist != null)
				{
					if (view.getId() == R.id.prev)
					{
						playlist.previous();
					}
					else
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
					}
					showPlaylist();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggle: SHUFFLE goes to SEQUENTIAL, and anything else, including no playlist,
				// goes to SHUFFLE.
				setShuffleMode(playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
						? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
				break;

			case R.id.indicator_repeat:
				// off, then all episodes, then the current one, then off again
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();
				if (mode == Playlist.RepeatMode.OFF)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
				}
				else if (mode == Playlist.RepeatMode.ALL_TRACKS)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
				}
				else
				{
					setRepeatMode(Playlist.RepeatMode.OFF);
				}
				break;
		}
	}

	/**
	 * Opens the episode screen, which takes the playlist from the manager.
	 */
	@Override
	public void onEpisodeClick(int index)
	{
		Intent intent = new Intent(this, Podcast13658_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the task and closes the screens above it,
		// instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast13658_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * A row's menu: group = action, item id = the row's index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		menu.setHeaderTitle(item.title != null ? item.title : getString(R.string.audio_context_menu_title));
		// current being true also means audioService is non-null, which the calls on it below
		// depend on.
		boolean current = isCurrentEpisode(index);
		if (current && audioService.isPlaying())
		{
			// Example: the current episode while playing gets Pause; a paused or stopped player,
			// or any other episode, gets Play.
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
		}
		else
		{
			menu.add(15, index, 0, R.string.audio_context_menu_play);
		}
		if (current)
		{
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		// Rewind: the player's position on the current episode, the saved one on any other
		if (current ? audioService.getPosition() > 0 : audioCacheService != null && audioCacheService.getProgress(item.uri) > 0)
		{
			menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		}
		// Cancel is offered only while the cache reports DOWNLOADING, and delete only once
		// isDownloaded is true; without a bound cache service neither appears.
		if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
		{
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		}
		if (audioCacheService != null && audioCacheService.isDownloaded(item.uri))
		{
			menu.add(19, index, 0, R.string.audio_context_menu_delete);
		}
		// Track info is always offered; group 6 is handled in onContextItemSelected.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		switch (menuItem.getGroupId())
		{
			case 6:
				// Track info: the wait dialog starts the lookup (onPrepareDialog)
				trackInfoItem = playlist != null ? playlist.getItem(index) : null;
				// A null item still shows the dialog; onPrepareDialog then posts the error
				// runnable.
				showDialog(DIALOG_GETTING_TRACK_INFO);
				return true;

			case 15:
				playEpisode(index);
				return true;

			case 16:
				// Checked again because the player may have moved on since the menu was built.
				if (isCurrentEpisode(index))
				{
					sendToPlayer(AudioService.ACTION_PAUSE);
				}
				return true;

			case 17:
				if (isCurrentEpisode(index))
				{
					sendToPlayer(AudioService.ACTION_STOP);
				}
				return true;

			case 18:
				if (isCurrentEpisode(index))
				{
					// Rewind resets both the player's position and the saved progress, so the
					// episode restarts from 0 either way.
					audioService.seekTo(0);
				}
				if (audioCacheService != null && playlist != null && playlist.isValidIndex(index))
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
				}
				showPlaylist();
				return true;

			case 13:
				if (audioCacheService != null && playlist != null && playlist.isValidIndex(index))
				{
					audioCacheService.cancelDownload(playlist.getUri(index));
				}
				return true;

			case 19:
				// The index is checked again because the receiver may have replaced the playlist
				// since the menu was built.
				if (playlist != null && playlist.isValidIndex(index))
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(playlist.getUri(index));
					}
					else
					{
						// Without a bound cache service the delete goes as a start request, which
						// starts the service to carry it out.
						Intent intent = new Intent(PREFIX + "AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PREFIX + "extra.FROM_URI", playlist.getUri(index));
						startService(intent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	// Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// This podcast offers no sharing; refresh only where there are feeds to fetch.
		menu.removeItem(R.id.share);
		if (playlistExpandable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			showRefreshProgress(refreshing);
		}
		else
		{
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Refresh always fetches the feeds again, whatever the file's age.
				expandPlaylist();
				return true;

			case R.id.goto_current_track:
				// -1 means the player has no current track.
				if (isServingPlaylist() && audioService.currentTrackIndex != -1)
				{
					onEpisodeClick(audioService.currentTrackIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF);
				return true;

			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
				return true;

			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
				return true;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
				return true;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
				return true;

			case R.id.stop:
				sendToPlayer(AudioService.ACTION_STOP);
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Track info

	/**
	 * Shows a live stream's status (StreamInfo.empty() when there is none) in the track-info
	 * dialog. The stream task's listener calls it, so the dialogs are changed in a posted run.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared before the post, so onDestroy or a cancel no longer tries to stop the finished
		// task.
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// The platform line separator joins the stream's status lines.
				String eol = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// StreamInfo.empty() (compared by identity) means the server gave no status.
				if (info != null && info != StreamInfo.empty())
				{
					// Example: an item titled A with song B reads A, a blank line, then B; an
					// empty song title leaves just A.
					if (info.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + eol + eol + info.getSongTitle();
					}
					// A status of 0 reads as offline and anything else as online; the listener,
					// peak, max and bitrate values fill the format strings.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ eol + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ eol + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Always blanked on this path, so values from an earlier episode are not shown.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_TRACK_INFO)
		{
			// The dialog is made once and refilled in onPrepareDialog each time it is shown;
			// trackInfoView keeps the view for that and for onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
							// stops reading the scroll from the view.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Giving up the wait gives up the lookup; removing the dialog makes a new one next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup of trackInfoItem's info: a live stream's server status (unless
	 * its address gave no status page before), else the tags of the bundled or remote file. Dialog
	 * 2 shows the result, each section only when it has a value.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Read once into a local; the branches below depend on item being non-null.
			AudioItem item = trackInfoItem;
			if (item == null)
			{
				// The error runnable is posted, so it runs after this dialog preparation has
				// returned.
				handler.post(new Podcast13658ErrorRunnable(this));
			}
			else if (item.isLiveStream())
			{
				// Example: a stream whose uri equals lastBadHtml, or whose uri is null, skips the
				// network and shows only its title and description.
				if (item.uri != null && !item.uri.equals(lastBadHtml))
				{
					StreamInfoTask task = new StreamInfoTask(new Podcast13658DownloadListener(this, item));
					trackInfoTask = task;
					// The task is stored before execute, so a cancel or onDestroy can stop it.
					task.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else if (item.isAsset())
			{
				try
				{
					// Bundled episodes sit in the playlist's asset folder
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder "ep" and uri "a.mp3" open "ep/a.mp3"; a null or empty folder
					// opens "a.mp3".
					AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
					AssetInfoTask task = new AssetInfoTask(new Podcast13658TrackInfoCallback(this, item));
					trackInfoTask = task;
					task.execute(file);
				}
				catch (IOException e)
				{
					// Unreadable: the dialog shows the episode's own title and description
					handler.post(new Podcast13658ShowTrackInfoRunnable(this, item));
				}
			}
			else
			{
				// Anything neither live nor bundled is read through its uri by RemoteInfoTask.
				RemoteInfoTask task = new RemoteInfoTask(new Podcast13658TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
		else if (id == DIALOG_TRACK_INFO && trackInfoView != null)
		{
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title falls back to the no-title string.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// Posted, so it scrolls once the new text is laid out
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	/**
	 * A section of the track-info dialog, hidden when it has no text.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
	{
		// Example: a null or empty artist hides its heading, line and text together; any text
		// shows all three.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}
}
