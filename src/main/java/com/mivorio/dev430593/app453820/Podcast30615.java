/*
 * Runs the podcast's episode list screen. onCreate either builds the playlist from resource arrays
 * or asks Podcast30615_PlaylistManager for it. The manager's broadcasts then replace the playlist,
 * offer it to AudioService and redraw the rows. The player and cache services are bound in onStart
 * and released in onStop, and each connection change redraws the list through showPlaylist. Track
 * info uses managed dialogs: a menu choice sets trackInfoItem and shows dialog 3, onPrepareDialog
 * starts a task whose helper callbacks fill the trackInfo fields and open dialog 2, and those
 * fields survive recreation through the saved-instance Bundle.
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
 * The episode list of podcast 30615. Its playlist comes from the four track arrays: one without
 * feed entries is built at once, one with feeds is loaded from the file that
 * Podcast30615_PlaylistManager keeps, or expanded by it when there is no fresh file. A tap on an
 * episode opens Podcast30615_Episode; a long press offers play, pause, stop and rewind. The
 * track-info dialog is filled by the helpers
 * Podcast30615DownloadListener, TrackInfoCallback, ShowTrackInfoRunnable and ErrorRunnable.
 */
public class Podcast30615 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Every action, extra and broadcast name this screen sends or listens for is built from this
	 * prefix, so changing it renames all of them together.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app453820.";
	/**
	 * Manager extras are this prefix plus a name, e.g. MANAGER_EXTRA + "FILENAME" gives
	 * "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME".
	 */
	private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
	/**
	 * The one file the manager loads from, saves to and expands into; onCreate, onStop,
	 * expandPlaylist and buildPlayPendingIntent all name it.
	 */
	private static final String PLAYLIST_FILE = "Podcast30615_playlist.json";
	/**
	 * Given to every playlist this screen builds as its path, through newExpander.
	 */
	private static final String PLAYLIST_KEY = "Podcast30615/podcast_playlist";

	/** Context menu groups; the item id of an entry is the episode's index. */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	/**
	 * onContextItemSelected tells entries apart by these group ids alone, so each value must stay
	 * distinct.
	 */
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;

	/** The track-info dialog, and the progress dialog shown while the info is fetched. */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * onCreateDialog, onPrepareDialog and showTrackInfo branch on or pass these two ids.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so one instance serves every instance of this screen; only isParentReachable uses
	 * it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * True when the track arrays hold feed entries. It decides whether the playlist comes from the
	 * manager, whether onStop saves it, and whether the refresh item stays in the menu.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Keeps the wanted spinner state for when refreshItem is created later in onCreateOptionsMenu.
	 */
	private boolean refreshing;

	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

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
	 * Set only when dialog 2 is created and null before that, which is why onSaveInstanceState and
	 * onPrepareDialog check it.
	 */
	private View trackInfoView;

	/** The episode whose info is being fetched, and the task fetching it. */
	AudioItem trackInfoItem;
	TrackInfoTask<?, ?> trackInfoTask;
	/** A live stream without a status page: its info is not asked for again. */
	String lastBadHtml;

	/**
	 * A PLAY request that AudioService can carry out without this screen: it names the playlist
	 * and brings the request that loads it through the playlist manager. The episode screen hands
	 * it to the cache, which sends it once a download is done. The request code must differ per
	 * episode, since PendingIntents that differ only in their extras are the same one.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// AudioService is named explicitly, so the action string selects only what the service
		// does.
		Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value this screen gives audioService.playerType when it hands
		// over its playlist.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
		intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast30615_PlaylistManager.getActionPrefix());
		intent.putExtra(PREFIX + "extra.TITLE", title);
		// The nested load request gets its own fresh request code from RequestCodes.next(),
		// separate from the caller's requestCode.
		Intent load = Podcast30615_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
		// Both PendingIntents are immutable, so whoever later sends them cannot change the intents
		// they wrap.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The playlist may still be null here; offerPlaylistToService then does nothing, and
			// the manager's PLAYLIST_LOADED broadcast offers it later.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			offerPlaylistToService();
			showPlaylist();
		}

		// The framework calls this only when the service's process goes away, not on
		// unbindService, which is why onStop clears the same fields itself.
		public void onServiceDisconnected(ComponentName name)
		{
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
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Only the file setup needs the service; showPlaylist below runs either way and passes
			// whatever reference was obtained.
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30615_cache.dat");
			}
			showPlaylist();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
			// Redraws so the rows stop showing cache states from a service that is gone.
			showPlaylist();
		}
	};

	/**
	 * The playlist manager's results, and the player's and the cache's changes that the rows
	 * show. Registered for the screen's whole life, so a result that comes while another screen
	 * is in front is not lost.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Manager broadcasts are its action prefix plus a name, e.g. getActionPrefix() +
			// "broadcast.PLAYLIST_LOADED", the same strings onCreate registers.
			String manager = Podcast30615_PlaylistManager.getActionPrefix() + "broadcast.";

			if ((manager + "PLAYLIST_LOADED").equals(action) || (manager + "PLAYLIST_EXPANDED").equals(action))
			{
				// The manager hands the playlist over through its static getter, not the intent; a
				// null leaves the current list in place.
				Playlist loaded = Podcast30615_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// The repeat mode stored in preferences replaces the one that came with the
					// loaded playlist.
					playlist.repeatMode = getRepeatMode();
					offerPlaylistToService();
					showPlaylist();
				}
				// Only an expansion ends the spinner; a plain load never started it.
				if ((manager + "PLAYLIST_EXPANDED").equals(action))
				{
					showRefreshProgress(false);
				}
			}
			else if ((manager + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// No file, or one too old: the feeds are fetched again.
				expandPlaylist();
			}
			else if ((manager + "ERROR").equals(action))
			{
				String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				// Any other error status leaves the spinner as it is.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status))
				{
					showRefreshProgress(false);
				}
			}
			else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action))
			{
				// Updates from a player serving another playlist are ignored, so this list's time
				// view never shows another podcast's position.
				if (isServingPlaylist())
				{
					TextView timeView = (TextView) findViewById(R.id.time_current);
					// A broadcast without SEEK_POSITION shows as time 0.
					timeView.setText(TimeFormatter.formatTime(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0)));
				}
			}
			else if ((PREFIX + "broadcast.ERROR").equals(action))
			{
				// A player error is written into the track title view.
				TextView statusView = (TextView) findViewById(R.id.track_title);
				statusView.setText(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
			}
			else
			{
				// the player's state or track, or an episode's cache state, changed
				showPlaylist();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30615_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Restores the track-info state that onSaveInstanceState wrote; the keys here must match
		// the ones used there.
		if (savedInstanceState != null)
		{
			// trackInfoItem is what onPrepareDialog reads to start the fetch for dialog 3.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			lastBadHtml = savedInstanceState.getString("LastBadHtml");
		}

		String manager = Podcast30615_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(manager + "PLAYLIST_LOADED");
		filter.addAction(manager + "PLAYLIST_NOT_LOADED");
		filter.addAction(manager + "PLAYLIST_EXPANDED");
		filter.addAction(manager + "ERROR");
		filter.addAction(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
		filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction(PREFIX + "AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any manager request is sent below, so the manager's first answer
		// cannot arrive before the receiver is listening.
		broadcastManager.registerReceiver(receiver, filter);

		// A playlist with feeds is loaded from the manager's file if that is at most a day old
		// (else the manager answers PLAYLIST_NOT_LOADED and the feeds are fetched); nothing is
		// asked while the manager is still loading or expanding it.
		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30615_track_types, R.array.Podcast30615_track_files);
		// Without feeds, the arrays alone give the whole playlist, so no manager round trip or
		// later save is needed.
		if (!playlistExpandable)
		{
			playlist = newExpander().addTracks(this, R.array.Podcast30615_track_files, R.array.Podcast30615_track_titles,
					R.array.Podcast30615_track_descriptions, R.array.Podcast30615_track_types).build();
			showPlaylist();
		}
		else if (!Podcast30615_PlaylistManager.isLoading(this))
		{
			// Sent only when the manager is idle; a busy manager answers through its own broadcast
			// later.
			Intent load = new Intent(Podcast30615_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Podcast30615_PlaylistManager.class);
			load.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
			// 24 * 60 * 60 * 1000L = 86,400,000 ms, one day; the L makes the product a long.
			load.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			startService(load);
		}
		else if (Podcast30615_PlaylistManager.isExpanding(this))
		{
			// When the manager is already busy, this new instance sends nothing and only shows the
			// spinner again if that work is an expansion.
			showRefreshProgress(true);
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Intent audioIntent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
		audioIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		// Bound with BIND_AUTO_CREATE only, so the binding alone creates the player service if
		// needed.
		bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);

		Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
		// Started as well as bound, so the cache service keeps running after onStop unbinds it.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist, with its current episode, goes back to the manager's file.
		if (playlistExpandable && playlist != null && !Podcast30615_PlaylistManager.isSavingOrExpanding(this))
		{
			// The manager saves the playlist it holds, so it is handed this one first.
			Podcast30615_PlaylistManager.setLoadedPlaylist(playlist);
			Intent save = new Intent(Podcast30615_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Podcast30615_PlaylistManager.class);
			save.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
			startService(save);
		}

		// onStart binds both every time, so both are unbound here, connected or still pending.
		unbindService(audioConnection);
		serviceBound = false;
		audioService = null;

		// Saved before unbinding, while audioCacheService still refers to the bound service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		// Redraws with no cache service, so the rows drop cache states while the screen is
		// stopped.
		showPlaylist();
	}

	@Override
	public void onDestroy()
	{
		broadcastManager.unregisterReceiver(receiver);
		// A fetch still running is cancelled, with interruption allowed, and the field cleared as
		// the screen goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		// Keys must match those read back in onCreate.
		state.putParcelable("GettingTrackInfo", trackInfoItem);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putInt("TrackInfoScrollY", trackInfoScrollY);
		state.putString("LastBadHtml", lastBadHtml);
	}

	/**
	 * The playlist's key, episode screen and repeat mode; the arrays' entries are added by the
	 * caller, or by the manager when it expands the feeds.
	 */
	private Playlist.PlaylistExpander newExpander()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.repeatMode = getRepeatMode();
		expander.itemClassName = Podcast30615_Episode.class.getName();
		return expander;
	}

	/**
	 * Has the manager fetch the feeds and save the expanded playlist; it expands the playlist it
	 * holds, so it is given an empty one with this podcast's key first.
	 */
	private void expandPlaylist()
	{
		Podcast30615_PlaylistManager.setLoadedPlaylist(newExpander().build());
		Intent expand = new Intent(Podcast30615_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Podcast30615_PlaylistManager.class);
		expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast30615_track_files);
		expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast30615_track_titles);
		expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30615_track_descriptions);
		expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30615_track_types);
		expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The manager writes the expanded result to PLAYLIST_FILE, so a later onCreate can load it
		// instead of fetching the feeds.
		expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR with an expanding status, arrives
		// at the receiver.
		showRefreshProgress(true);
	}

	/**
	 * The refresh item's spinner; a state set before the menu exists is applied when it is made.
	 */
	private void showRefreshProgress(boolean show)
	{
		// Stored first, so onCreateOptionsMenu can apply it if the menu does not exist yet.
		refreshing = show;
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
	 * Shows the playlist in the list (the adapter is made once), with the cache states if the
	 * cache is bound.
	 */
	private void showPlaylist()
	{
		// Nothing is shown until a playlist exists; the manager's broadcast calls this again once
		// one arrives.
		if (playlist == null)
		{
			return;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30615));
		}
		else
		{
			// Later calls update the existing adapter in place with the current playlist and cache
			// service, which may be null.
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
			// Example: a player with no playlist or an empty one takes this one; a player holding
			// another podcast's list keeps it.
			if (current == null || current.size() == 0 || current.isSamePlaylist(playlist))
			{
				audioService.setPlaylist(playlist);
				// Matches the PLAYER_TYPE 2 that this screen sends with its play intents.
				audioService.playerType = 2;
			}
		}
	}

	private boolean isServingPlaylist()
	{
		// Compares with isSamePlaylist rather than by reference.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when the player has this episode loaded, playing, paused or being prepared.
	 */
	private boolean isCurrentEpisode(int index)
	{
		// Example: a player serving this list at index 4 while paused makes isCurrentEpisode(4)
		// true and isCurrentEpisode(5) false; once it stops, both are false.
		return isServingPlaylist() && audioService.currentTrackIndex == index && !audioService.isStopped();
	}

	/**
	 * Plays the episode at index. An episode that isn't loaded starts where it was left, as the
	 * episode screen keeps that position in the cache.
	 */
	private void playEpisode(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// A missing item or an unbound player makes this do nothing.
		if (item == null || audioService == null)
		{
			return;
		}
		// The play action string is taken from the service rather than a fixed name.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		// A saved position is sent only when this episode is not the player's current one, so a
		// paused current episode resumes where the player holds it; e.g. cached progress 90000
		// sends SEEK_TO 90000.
		if (audioCacheService != null && !isCurrentEpisode(index) && audioCacheService.getProgress(item.uri) > 0)
		{
			intent.putExtra(PREFIX + "extra.SEEK_TO", audioCacheService.getProgress(item.uri));
		}
		// Set before startService, so the service already holds this playlist at this index when
		// the play intent arrives.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setAutoPlay(true);
		startService(intent);
	}

	private void sendToPlayer(String action)
	{
		// Commands go through startService rather than the binding, so they are sent even when the
		// player is not bound.
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * The repeat mode is kept in the launcher's preferences; the mode in use shows as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		if (isServingPlaylist())
		{
			audioService.setRepeatMode(mode);
		}
		// commit writes at once; getRepeatMode reads the same preferences file and key.
		getSharedPreferences(PREFIX + "SoundBoardActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		// OFF shows repeat_is_off, ONE_TRACK shows repeating_current_song, and ALL_TRACKS shows
		// repeating_all_songs.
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
		// With no stored value the mode is OFF; Enum.valueOf throws IllegalArgumentException for a
		// name that is no constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFIX + "SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(Playlist.ShuffleMode mode)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (isServingPlaylist())
		{
			// The service's own playlist object is changed too, since isServingPlaylist does not
			// require it to be the same object as this screen's.
			audioService.getPlaylist().shuffleMode = mode;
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
				// Plays the list's current episode, or index 0 when none is set (-1) or there is
				// no playlist.
				playEpisode(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
				break;

			case R.id.pause:
				sendToPlayer(PREFIX + "audio.action.PAUSE");
				break;

			case R.id.stop:
				sendToPlayer(PREFIX + "audio.action.STOP");
				break;

			case R.id.prev:
			case R.id.next:
				if (isServingPlaylist())
				{
					// While the player serves this list it does the moving itself, so the previous
					// or next action comes from the service.
					sendToPlayer(view.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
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
					// Only the list's current index changed here, so a redraw shows the new
					// position without touching the player.
					showPlaylist();
				}
				break;

			case R.id.indicator_shuffle:
				// SHUFFLE becomes SEQUENTIAL; any other mode, or no playlist at all, becomes
				// SHUFFLE.
				setShuffleMode(playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
						? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
				break;

			case R.id.indicator_repeat:
				// off, then all episodes, then the current one, then off again
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();
				// The starting mode is the playlist's when there is one, else the stored
				// preference.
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
		Intent intent = new Intent(this, Podcast30615_Episode.class);
		// CLEAR_TOP means an episode screen already in the task is brought to the front with this
		// intent instead of a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// Set before the launch, because the episode screen reads the playlist from the manager.
		Podcast30615_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		menu.setHeaderTitle(item.title != null ? item.title : getString(R.string.audio_context_menu_title));
		// Example: current and playing gives pause, stop and maybe rewind; not current gives play,
		// plus rewind when the cache holds progress for it.
		boolean current = isCurrentEpisode(index);
		if (!current || !audioService.isPlaying())
		{
			menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
		}
		if (current && audioService.isPlaying())
		{
			menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
		}
		if (current)
		{
			menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
		}
		// Rewind needs a position to undo: the player's for the current episode, the cache's saved
		// progress for any other.
		if (current ? audioService.getPosition() > 0 : audioCacheService != null && audioCacheService.getProgress(item.uri) > 0)
		{
			menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
		{
			menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
		}
		if (audioCacheService != null && audioCacheService.isDownloaded(item.uri))
		{
			menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
		}
		// Track info is offered for every episode, whatever its play or cache state.
		menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		switch (menuItem.getGroupId())
		{
			case MENU_TRACK_INFO:
				// A null item still shows dialog 3; onPrepareDialog then posts the error runnable.
				trackInfoItem = playlist != null ? playlist.getItem(index) : null;
				showDialog(DIALOG_GETTING_TRACK_INFO);
				return true;

			case MENU_PLAY:
				playEpisode(index);
				return true;

			case MENU_PAUSE:
				// Checked again because the player may have moved to another episode since the
				// menu was built.
				if (isCurrentEpisode(index))
				{
					sendToPlayer(audioService.getPauseAction());
				}
				return true;

			case MENU_STOP:
				if (isCurrentEpisode(index))
				{
					sendToPlayer(audioService.getStopAction());
				}
				return true;

			case MENU_REWIND:
				if (isCurrentEpisode(index))
				{
					// Both the player's position (if it is on this episode) and the cached
					// progress are reset, so neither a resume nor playEpisode's SEEK_TO starts
					// partway through.
					audioService.seekTo(0);
				}
				if (audioCacheService != null && playlist != null)
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
				}
				showPlaylist();
				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null && playlist != null)
				{
					audioCacheService.cancelDownload(playlist.getUri(index));
				}
				return true;

			case MENU_DELETE:
				if (playlist != null)
				{
					// Without a bound cache, the delete is sent to AudioCacheService as a DELETE
					// action through startService.
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(playlist.getUri(index));
					}
					else
					{
						Intent intent = new Intent(PREFIX + "AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PREFIX + "extra.FROM_URI", playlist.getUri(index));
						startService(intent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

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
			// Applies a spinner state set before the menu existed, e.g. by onCreate while an
			// expansion was running.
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
				expandPlaylist();
				return true;

			case R.id.goto_current_track:
				// A current index of -1 means the player has no current track, which also gets the
				// toast.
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
				sendToPlayer(PREFIX + "audio.action.STOP");
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the track info of a live stream (with its server's status when there is one) or of a
	 * stream whose status page is known to be missing. Called from the stream task's listener.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared at once on the calling thread; the dialog work is posted to the handler, so it
		// runs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String lineBreak = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// StreamInfo.empty() (compared by identity) means the server gave no status.
				if (info != null && info != StreamInfo.empty())
				{
					// Example: item title "Live" with song "Tune" gives "Live", a blank line, then
					// "Tune".
					if (info.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
					}
					// A status of 0 reads as offline and any other value as online; the listener
					// counts and bitrate fill the format strings.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// A stream never has tag data, so these three sections stay hidden.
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

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_TRACK_INFO)
		{
			// Kept in a field because onPrepareDialog and onSaveInstanceState reach the dialog's
			// views through it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so a later save does not
							// record the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the fetch; removing the dialog makes a new one next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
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
	 * Dialog 3 starts the fetch of trackInfoItem's info: a live stream's server status (unless its
	 * address gave no status page before), a bundled episode's tags, or a remote episode's tags.
	 * Dialog 2 shows the result, each section only when it has a value.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Runs every time dialog 3 is shown, so each showing starts a new fetch.
			AudioItem item = trackInfoItem;
			if (item == null)
			{
				// Posted rather than run directly, so the dialog is removed after this preparation
				// has finished.
				handler.post(new Podcast30615ErrorRunnable(this));
			}
			else if (item.isLiveStream())
			{
				// A null address, or one equal to lastBadHtml, skips the network request and shows
				// only the item's own data.
				if (item.uri != null && !item.uri.equals(lastBadHtml))
				{
					StreamInfoTask task = new StreamInfoTask(new Podcast30615DownloadListener(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				}
				else
				{
					// StreamInfo.empty() makes showTrackInfo leave the shoutcast section blank.
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else if (item.isAsset())
			{
				try
				{
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or
					// empty folder opens "ep1.mp3".
					AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
					AssetInfoTask task = new AssetInfoTask(new Podcast30615TrackInfoCallback(this, item));
					trackInfoTask = task;
					task.execute(file);
				}
				catch (IOException e)
				{
					// what the playlist knows is shown instead
					handler.post(new Podcast30615ShowTrackInfoRunnable(this, item));
				}
			}
			else
			{
				// Any item that is neither live nor an asset is looked up remotely by its uri.
				RemoteInfoTask task = new RemoteInfoTask(new Podcast30615TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
		else if (id == DIALOG_TRACK_INFO && trackInfoView != null)
		{
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the track_has_no_title text instead.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// after the new text is laid out: the top for a new dialog, else where it was
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable()
			{
				public void run()
				{
					// trackInfoScrollY is 0 after a fresh result and the saved position after
					// recreation.
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
	{
		// Heading, line and text are hidden together for a null or empty value; e.g. a blank year
		// removes the whole year section.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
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
		// the list has no views of its own in the toolbar's colours
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad goes into the contentAdLayout view of the audio_main layout this screen sets.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
