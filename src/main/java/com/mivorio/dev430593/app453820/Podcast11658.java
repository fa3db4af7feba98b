package com.mivorio.dev430593.app453820;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player controls, and it handles row clicks and
 * row context menus for the PlaylistAdapter it creates in bindPlaylist.
 */
public class Podcast11658 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
	 * GETTING_TRACK_INFO shows a progress dialog while metadata is fetched, then replaces itself
	 * with TRACK_INFO.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Lower-cases the type and appends a suffix, so the result is "podcast_event".
	 */
	static private String getAnalyticsEventName() {
		String type = "Podcast", event = type.toLowerCase() + "_event";
		return event;
	}
	/**
	 * Static, so one value is shared by every instance of this screen. It gates the download and
	 * download-and-play entries in the item context menu.
	 */
	private static boolean offlineDownloadEnabled;
	/**
	 * Shared static helper that isParentReachable queries with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Wraps the play intent from buildPlayIntent in a service PendingIntent. The download-and-play
	 * menu action hands it to the cache service. PendingIntents that differ only in their extras
	 * are treated as the same, so callers pass a fresh request code from RequestCodes.next() to
	 * keep each one distinct.
	 */
	static PendingIntent getPlayPendingIntent(Context context,
			Playlist playlist, int position, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, position, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY command for AudioService with the track index and player type 2, the same
	 * type this activity writes into the service everywhere else. The playlist id is added only
	 * when a playlist is given, and the title only when it is non-empty. Every call also draws a
	 * new request code for a nested PendingIntent that asks the playlist manager to load the saved
	 * playlist file, and ships it as an extra with the command.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int position, String title) {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra(
					"com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(
				"com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast11658_PlaylistManager
						.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra(
					"com.mivorio.dev430593.app453820.extra.TITLE", title);
		}
		Intent playlistLoadIntent = Podcast11658_PlaylistManager
				.newLoadIntent(context, "Podcast11658_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), playlistLoadIntent, 0);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}
	
	/**
	 * -1 means not resolved yet; onCreate fills it in from AppUtils, and it is used to look up the
	 * app name for share messages.
	 */
	int podcastId = -1;
	private Playlist playlist;
	/**
	 * Holds a ringtone request (type 1 to 3 and playlist position) while the permission dialogs or
	 * the system settings screen are open. -1 in either field means nothing is pending, and each
	 * exit path of the request resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Set when the service connection arrives; most actions check this field for null and silently
	 * do nothing until the service is connected.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Toast toast = null;
	private int primaryTextColor = -536870913,
			secondaryTextColor = -536870913;
	/**
	 * The started flags are set as soon as a bind is requested, before the connection callback
	 * runs. This stops onStart from binding twice and lets onStop unbind even if the callback
	 * never ran.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private boolean ringtoneAllowed = false, notificationSoundAllowed = false,
			alarmSoundAllowed = false;
	private boolean shareEnabled = false, shareMenuEnabled = false;
	/**
	 * Inflated once in onCreateDialog and then filled on each onPrepareDialog call. The trackInfo
	 * strings below are the dialog's content and are saved and restored across recreation.
	 */
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
	 * uses it to pick the maximum age of the playlist load.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Track whose metadata is being fetched. It is saved in the instance state, so a recreated
	 * activity reopens the progress dialog and starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. The progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml to decide whether a live stream's info is requested again; it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The refresh menu item whose action view shows the expand progress; it stays null while the
	 * menu has not been created or the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh action; it is set only when the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressRunning;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the metadata callbacks run on the main thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// Another activity has requested that we play a specific track
	private int autoPlayTrack = -1;
	// Play the first track once the service and the playlist are ready
	private boolean playFirstPending;
	private int toolbarColor;
	private boolean retainingInstance;
	/**
	 * When the audio service connects, the activity's playlist and the service's playlist are
	 * reconciled, the cache sync is restarted, and any pending autoplay request is carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// The binder carries a reference to the service object, so the activity calls the
			// service directly instead of only sending intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as none. A different non-empty playlist
				// in the service is left alone, and only the sync and autoplay steps below run.
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					// The service already plays this playlist, so take over its copy
					if (playlist.isSamePlaylist(savedPlaylist)) {
						// Adopting the service's instance means the current index and playback
						// state are shared with the player instead of being copied.
						playlist = savedPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					// The service doesn't have a playlist. Pass it the
					// playlist that we loaded or expanded locally.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				// An AsyncTask instance can run only once, so each resync cancels the previous
				// task and starts a new one.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the launching intent wins over playing the first track.
				// Both requests are cleared so each fires at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending == true) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// The visibility of goto_current_track depends on audioService, so the menu is rebuilt
			// once the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheStatusSource;
	/**
	 * When the cache service connects it selects the shared cache file, merges this screen's own
	 * cache file into it, gives the adapter the service so rows can show download states, and
	 * resyncs.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11658_cache.dat");
			// Attempt to correct playlist and player if they are out of sync
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			// If the adapter is ready, update it with the cache service
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// The adapter is detached so rows stop reading from a service that is gone; the next
		// connection attaches it again.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((AudioCacheApi) null);
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the player position to the seek bar and the time label. A position of -1 means there
	 * is none, so the label reads 0:00. The runnable reposts itself every 1000 ms only while the
	 * player is playing, so the loop ends by itself when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

		// Looks the label up lazily and caches it; the cached reference is kept until the activity
		// drops it.
		private void setCurrentTime(String newText) {
			if (currentTimeView == null) {
				currentTimeView = (TextView) findViewById(R.id.time_current);
			}
			if (currentTimeView != null) {
				currentTimeView.setText(newText);
			}
		}
	};
	/**
	 * Hands a freshly loaded or expanded playlist to the player without losing the track it is on.
	 * If the service has no playlist, the new one is handed over as is. If the service's playlist
	 * differs from the activity's current one and is not the same playlist as the new one either,
	 * the method returns and the player keeps its own playlist.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.prepare();
				if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
					// Current playlist differs from service playlist
					// If new isn't the same either, bail
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused as it stands when the item at that index is
					// the item being played. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by uri. For example, a player on item X
					// at index 3 whose new list has X at index 5 and a different item at 3 gets
					// index 5.
					int position = serviceCurrentPlaylist.getCurrentIndex();
					// Find the service's current track in the new playlist
					if (position == -1
							|| !AudioItem.areSame(serviceCurrentPlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							position = newPlaylist.indexOf(playingTrack);
							if (position == -1) {
								position = newPlaylist
										.indexOf(playingTrack.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The playback state is copied whenever the service had a playlist, so rows
				// reflect the real player even after the list was replaced.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService
					.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Lazily finds and caches the time label and ignores the call if the layout has none.
	 */
	private void setCurrentTime(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	/**
	 * Receives the cache service's local broadcasts and turns them into list refreshes, resyncs or
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
				return;
			}
			// The deleted-file toast appears only when the uri belongs to this screen's playlist,
			// so deletions from other screens stay silent.
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& playlist != null
						&& playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast11658.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			// Only the two cache files this screen loads trigger a resync; loads of other screens'
			// files are ignored.
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast11658_cache.dat"))) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				// An empty or missing message produces no toast.
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11658.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Mirrors the player's broadcasts in this screen while the player is playing this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Bail now if we're not the current playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				// Refresh the visible view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position extra counts as 0 and shows 0:00.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (message != null) {
					// The error text replaces the track title and is also kept in statusText, so
					// it survives recreation.
					setStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's load, expand, save and error results for this screen's
	 * playlist file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service
				// exists and either has no playlist or has the same playlist as the old one. For
				// example, a service playing another screen's list gives false, and the new list
				// is then not pushed to it at the end.
				boolean playlistAttached = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called while the field still holds the old playlist, so the loaded list takes
				// over the previous shuffle mode; the repeat mode is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11658_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					bindPlaylist();
					// Writes the loaded list back through the manager. The expanded branch below
					// has no such call, because the expand request already asks the manager to
					// save after expanding.
					savePlaylist();
					if (playlistAttached) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays; the result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistAttached = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11658_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					bindPlaylist();
					if (playlistAttached) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Ends the refresh spinner started by expandPlaylist.
				stopProgress();
			} else if ("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra(
						"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only a failed expansion ends the spinner; other
					// error statuses change nothing here.
					PlaylistStatus status = PlaylistStatus
							.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * stored files and with what the player is doing.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are copied to locals once, so the whole pass works on the same objects
			// even if the main thread replaces the fields meanwhile.
			final AudioCacheService audioCacheService = Podcast11658.this.audioCacheService;
			final Playlist playlist = Podcast11658.this.playlist;
			final AudioService audioService = Podcast11658.this.audioService;
			boolean foundChanges = false;
			if (playlist != null && audioCacheService != null) {
				AudioItem currentItem;
				String uri;
				boolean isCurrentTrack, isCurrentPlaylist;
				CacheItem cacheItem;
				// Both storage checks are made once per pass instead of once per track.
				final boolean sdMounted = StorageUtils.isExternalStorageAvailable();
				final boolean externalSdMounted = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					isCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item takes the place of the
					// player's item; the isCurrentPlaylist test at the state update below also
					// keeps this playlist's tracks from being marked as playing.
					currentItem = isCurrentPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled before each track, so a cancelled pass stops
					// part way through and onPostExecute then ignores its result.
					for (int index = 0, count = playlist.size(); index < count
							&& !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							uri = audioItem.uri;
							isCurrentTrack = audioItem.isSameAs(currentItem);

							if (audioCacheService.isInCache(uri)) {
								cacheItem = audioCacheService
										.getCacheItem(uri);
								// An entry marked downloaded whose file is missing, or whose
								// storage is not mounted, has its keep flag cleared.
								if (cacheItem.downloaded) {
									boolean isFileReady = sdMounted
											&& isCacheFileReady(audioCacheService, cacheItem.fileName);
									if (!isFileReady) {
										audioCacheService
												.setKeepFile(uri, false);
										foundChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isFileReady = sdMounted
											&& isCacheFileReady(audioCacheService, cacheItem.fileName);
									if (isFileReady) {
										audioCacheService
												.setKeepFile(uri, true);
									} else {
										audioCacheService
												.setState(uri, CacheItem.CacheStatus.NONE);
									}
									foundChanges = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued downloads are started only when downloading is allowed
								// and the item is a downloadable non-live track.
								if (externalSdMounted
										&& cacheStatus == CacheItem.CacheStatus.QUEUED) {
									// Start queued downloads
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setState(uri,
											CacheItem.CacheStatus.STOPPED);
									foundChanges = true;
								}
							}
							// The player's track gets STREAMING or PLAYING while it plays,
							// depending on whether it streams, and PAUSED while paused; any other
							// player state leaves the stored state as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri,
												CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setState(uri,
												CacheItem.CacheStatus.PLAYING);
									}
									foundChanges = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri,
											CacheItem.CacheStatus.PAUSED);
									foundChanges = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run. The continue statements skip
					// entries that need no change, so foundChanges is set only when a state was
					// actually written.
					for (int index = 0, count = playlist.size(); index < count
							&& !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (audioCacheService.isInCache(uri)) {
								cacheItem = audioCacheService
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean isFileReady = sdMounted
											&& isCacheFileReady(audioCacheService, cacheItem.fileName);
									if (!isFileReady) {
										audioCacheService
												.setKeepFile(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isFileReady = sdMounted
											&& isCacheFileReady(audioCacheService, cacheItem.fileName);
									if (isFileReady) {
										audioCacheService
												.setKeepFile(uri, true);
									} else {
										audioCacheService
												.setState(uri, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}
								foundChanges = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return foundChanges;
		}

		/**
		 * True only for a non-null, non-empty file name whose file exists at the path the cache
		 * service gives for it.
		 */
		private boolean isCacheFileReady(AudioCacheService audioCacheService, String filename) {
			return audioCacheService != null && filename != null
					&& filename.length() > 0
					&& new File(audioCacheService.getFilePath(filename)).exists();
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the pass finished uncancelled and changed at least one
		 * state.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean foundChanges = (Boolean) result;
			if (!isCancelled() && foundChanges && recyclerView != null) {
				// Update status and title flags of existing views
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for a track as "title (artist, album, date) uri" and wraps it in the
	 * listening_to string. Parts that are missing or empty are left out together with their
	 * separators. For example, title "Ep 1" with album "News" and no artist or date gives "Ep 1
	 * (News) " followed by the uri. A track without a title is described by its uri alone, and a
	 * null track by an empty string inside the template.
	 */
	private String describeTrack(AudioItem playlistItem) {
		String trackOwner = "";
		if (playlistItem != null) {
			String title = playlistItem.title;
			if (title != null && title.length() > 0) {
				String trackArtist = playlistItem.artist;
				String trackAlbum = playlistItem.album;
				String trackPublicationDate = playlistItem.date;
				boolean hasTrackArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null
						&& trackAlbum.length() > 0;
				boolean hasTrackPublicationDate = trackPublicationDate != null
						&& trackPublicationDate.length() > 0;
				if (hasTrackArtist || hasTrackAlbum
						|| hasTrackPublicationDate) {
					title += " (";
					if (hasTrackArtist) {
						title += trackArtist;
						if (hasTrackAlbum) {
							title += ", " + trackAlbum;
						}
						if (hasTrackPublicationDate) {
							// The stored date string is parsed and then formatted as an
							// abbreviated date for the current locale.
							Date date = DateParser.parse(trackPublicationDate);
							title += ", "
									+ DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasTrackAlbum) {
						title += trackAlbum;
						if (hasTrackPublicationDate) {
							Date date = DateParser.parse(trackPublicationDate);
							title += ", "
									+ DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasTrackPublicationDate) {
						Date date = DateParser.parse(trackPublicationDate);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += playlistItem.uri;
				trackOwner = title;
			} else {
				String uri = playlistItem.uri;
				if (uri != null && uri.length() > 0) {
					trackOwner = playlistItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackOwner);
	}

	/**
	 * Sets a ringtone, notification sound or alarm sound (types 1, 2, 3) from a playlist track,
	 * asking for external storage write access first if needed. The request code passed to
	 * requestPermissions is the ringtone type itself, which is how onRequestPermissionsResult
	 * later knows which sound to set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationaleMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button handler reads the pending fields when the user clicks, not
						// when the dialog was built. Cancel and any other button drop the request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Podcast11658.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(rationaleMessage, okListener, cancelListener);
			} else {
				// We haven't asked the user yet, so just do it
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// With permission already granted, the local type codes are mapped to RingtoneManager
			// types; any code other than 1 to 3 sets nothing.
			switch (ringtoneType) {
				case 1:
					setRingtone(position,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			// Quietly ensure that we don't set a ringtone now
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum acceptable age.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// onCreate passes one day as the maximum age, or 0 while a track info dialog is being
		// restored; onRestart passes one day.
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11658_PlaylistManager.class
		);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11658_playlist.json"
		);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds
		);
		startService(intent);
	}

	/**
	 * Fills the track info dialog for a live stream from its stream info and opens it. The work is
	 * posted to the main-thread handler, so this method can be called from a background callback.
	 */
	void showTrackInfo(final AudioItem playlistItem,
			final StreamInfo status) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String status_;
					// Stream info that is present and is not the shared empty instance adds the
					// current song below the title, two line separators down, and builds a status
					// block from the online flag, listener counts and bitrate.
					if (status != null && status != StreamInfo.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle = playlistItem.title + lineSeparator
									+ lineSeparator + status.getSongTitle();
						} else {
							trackInfoTitle = playlistItem.title;
						}
						status_ = getString(status.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, status.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, status.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, status.bitrate);
					} else {
						trackInfoTitle = playlistItem.title;
						status_ = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for streams.
					trackInfoShoutcast = status_;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = playlistItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(playlistItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the player, the playlist and a preferences file, then shows the
	 * optional message in the reused toast. commit writes the preference synchronously before the
	 * method returns.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
									  String message) {
		if (audioService != null) {
			// Store in service
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// Store in playlist
			playlist.repeatMode = repeatMode;
		}
		// Keep in local preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app453820.SoundBoardActivity",
				MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name()
				);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the shuffle mode in the player's playlist and in the playlist. The repeat toast is
	 * reused for the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Unlike the repeat mode, the shuffle mode is not written to preferences; it lives only in
		// the two playlists.
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = shuffleMode;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Keeps the text in statusText, so onSaveInstanceState can store it, and looks the title view
	 * up lazily.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * One listener serves both buttons, and the which argument tells them apart; dismissing the
	 * dialog with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener
			yesNoButtonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoButtonListener)
				.setNegativeButton(android.R.string.cancel, yesNoButtonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True for a non-null uri that differs from the one recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow changes to system settings before setting a sound. OK opens the
	 * system settings screen for this package with request code 50, and onActivityResult resumes
	 * the request from the pending fields when that screen returns.
	 */
	private void requestWriteSettingsThenRingtone(int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesNoButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, yesNoButtonListener,
				cancelListener);
	}

	/**
	 * Makes a track current and asks the player to play it. Nothing plays until the service has
	 * connected, because the command is sent only through a live service reference. Playback
	 * resumes at the position the cache service stored for the uri, if that value is 0 or more.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playlistItem = null;
		if (adapter != null) {
			playlistItem = adapter.getItem(position);
		}
		// The adapter's item is checked so an invalid position sends no command; the playlist
		// index was already moved above.
		if (playlistItem != null) {
			if (audioService != null) {
				audioService
						.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					int progress = audioCacheService
							.getProgress(playlistItem.uri);
					if (progress >= 0) {
						intent.putExtra(
								"com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
					}
				}
				startService(intent);
				// The title view is dropped so the next status update looks it up again.
				trackTitleView = null;
				// This bind runs only when a service reference is still held but the connection
				// was marked unbound.
				if (!audioServiceBound) {
					audioServiceStarted = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the track is not a live stream, and that a ringtone goes only to a
	 * device with phone service. Each failed check shows its own toast. When all pass, the track,
	 * its folder and the type are handed to SetRingtoneService.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem currentTrack = null;
				if (playlist.isValidIndex(position)) {
					currentTrack = playlist.getItem(position);
				}
				if (currentTrack != null) {
					if (!currentTrack.type.isLiveStream()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", currentTrack);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String description = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										description),
								Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			String description = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, description),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setRingtone and throws for any other
	 * value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to the playlist file. The empty playlist built here is stored in the manager first and
	 * carries the path, source, modes and item class the expansion uses. The spinner started at
	 * the end is stopped when PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11658_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast11658/podcast_playlist_44";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11658_Episode";
		Podcast11658_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11658_track_files);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11658_track_titles);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11658_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11658_track_types);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11658_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist and cache
	 * service, then restores the saved scroll position.
	 */
	private void bindPlaylist() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this,
							this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11658));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		// A pending autoplay runs only if the player is stopped, or paused on another playlist, so
		// a track already playing or paused here is not restarted. Both requests are cleared
		// either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true
						|| (audioService.isPaused() == true && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if (playFirstPending == true) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true
						|| (audioService.isPaused() == true && !isCurrentPlaylist)) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Takes the shuffle mode from the playlist first, then from the player, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the content ad container once the superclass reports it is time.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is expected to set the content view, since the views below are looked up
		// right after this call.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11658_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}
		boolean trackInfoDialogShown = false;
		// Restores the dialog and progress state saved in onSaveInstanceState. A pending track
		// item means the progress dialog was open, which counts as a dialog being shown.
		if (savedInstanceState != null) {
			trackInfoDialogShown = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoDialogShown;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoDialogShown = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressRunning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay request is read only on a fresh start, so recreating the activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// If the manager is not already loading or expanding, this activity starts the work.
		// Otherwise it only restores the flags and, if an expansion is running, the spinner, and
		// waits for the manager's broadcast.
		if (!Podcast11658_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// No thread running. Start one to load or expand
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Podcast11658_track_types,
							R.array.Podcast11658_track_files);
			// An expandable playlist is loaded asynchronously and arrives through
			// PlaylistManagerReceiver. A playlist with nothing to expand is built synchronously
			// and bound right away.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load from the cache unless a track info dialog is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoDialogShown ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Nothing to expand, so build the playlist now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast11658/podcast_playlist_44";
				Playlist.PlaylistExpander manager = expander.addTracks(
						this,
						R.array.Podcast11658_track_files,
						R.array.Podcast11658_track_titles,
						R.array.Podcast11658_track_descriptions,
						R.array.Podcast11658_track_types);
				manager.source = Playlist.PlaylistSource.MANUAL;
				manager.shuffleMode = getShuffleMode();
				manager.repeatMode = Playlist.RepeatMode.OFF;
				manager.itemClassName = "com.mivorio.dev430593.app453820.Podcast11658_Episode";
				playlist = manager.build();
				bindPlaylist();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Podcast11658_track_types,
								R.array.Podcast11658_track_files);
			}
			if (Podcast11658_PlaylistManager
					.isExpanding(this)) {
				startProgress();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adHolder);
		Display defaultDisplay = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)
		).getDefaultDisplay();
		if (defaultDisplay != null) {
			// Records the display rotation at creation time.
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons. Play, pause and stop need a connected service. Previous
	 * and next go to the player only while it plays this playlist; otherwise they just move this
	 * playlist's own index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The playlist's current index is the track to play, or 0 when there is no
				// playlist.
				intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast11658");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two modes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
				return;
			}
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// A null repeat mode counts as OFF, and each press moves one step through OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles the options menu. Items that need a playlist report themselves unhandled when there
	 * is none, and unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				boolean playingCurrentPlaylist = false;
				int position = -1;
				if (playlist != null && audioService != null) {
					playingCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					position = playlist.getCurrentIndex();
				}
				// Opens the episode screen on the player's track only when the player is on this
				// playlist and it has a current index. The playlist reaches that screen through
				// the manager's static slot, not through the intent.
				if (playingCurrentPlaylist && position != -1) {
					intent = new Intent(this, Podcast11658_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", position);
					Podcast11658_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt, so
				// they can be restored afterwards.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast11658");
				break;
			case R.id.share:
				String message = "";
				// While the player is active, the message uses its now-playing text, unless that
				// is the no_track placeholder, followed by the track uri. Otherwise the playlist's
				// current track is described, and if nothing else gives text, the app name is
				// used.
				if (audioService != null && audioService.isActive() == true) {
					// Use active track info
					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null && trackInfo.length() > 0
							&& !trackInfo.equals(
							getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								trackInfo);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += trackItem.uri;
					}
				} else {
					// Try alternate info provided by playlist
					if (playlist != null) {
						int currentPosition = playlist.getCurrentIndex();
						if (currentPosition != -1) {
							message = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (message.length() == 0) {
					String appName = AppUtils
							.getAppName(this, podcastId);
					message = getString(R.string.listening_to, appName);
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
				} else {
					handled = false;
				}
				break;
			}
			default:
				handled = false;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Shows goto_current_track only under the same condition the handler checks: the player is on
	 * this playlist and the playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrack = menu
				.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			boolean playingCurrentPlaylist = false;
			int position = -1;
			if (playlist != null && audioService != null) {
				playingCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				position = playlist.getCurrentIndex();
			}
			gotoCurrentTrack.setVisible(playingCurrentPlaylist
					&& position != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When sharing is enabled, share is shown as a toolbar action with its icon; otherwise it
		// is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu
					.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A progress request recorded
		// before the menu existed is replayed now that the item can show it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The manager takes the playlist from its static slot, so the slot is filled before the save
	 * service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11658_PlaylistManager.class
		);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11658_playlist.json"
		);
		Podcast11658_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Scrolls to the first row saved by savePlaybackState, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get the first visible item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the player and the playlist exist and the player holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			playingCurrentPlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
		}
		return playingCurrentPlaylist;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. An
		// empty result array means the request was cancelled, and then nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		// Quietly ensure that we don't set a ringtone now
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A missing telephony manager counts as having phone service, so only a device that reports no
	 * phone type is refused a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean hasPhoneService = tManager == null ||
				tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	private boolean canWriteSettings() {
		// The write-settings permission is checked at runtime only from Android M on; earlier
		// versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code of the system write-settings screen opened by
		// requestWriteSettingsThenRingtone. If access was given, the stored request resumes and
		// may still ask for storage permission next; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1) {
					if (pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType,
								pendingTrackIndex);
					}
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Connects to both services and registers the four local receivers. The audio service is only
	 * bound with the START action; it is started with startService only when a command is sent.
	 * The cache service is started and bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences
				.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev430593.app453820.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class
			);
			// Start and bind, the cache service is synced once it is connected
			startService(intent);
			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11658_cache.dat");
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so no receiver is registered twice.
		if (audioCacheReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter
					.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter
					.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter
					.addAction("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter
					.addAction("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev430593.app453820.Podcast11658.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * When returning to an expandable playlist, the manager's last status decides what to do: an
	 * EXPANDED status rebuilds the playlist, a SAVED status reloads it, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast11658_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if it is older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Fills a dialog each time it is shown. For track info, each section (artist, album, year,
	 * stream status, description) shows its heading, divider and text only for a non-empty value
	 * and is GONE otherwise. For the progress dialog, the metadata fetch is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					String title = (trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle : getString(
							R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeadingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextTextView != null) {
						artistTextTextView.setText(trackInfoArtist);
						artistTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextTextView != null) {
						artistTextTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextTextView != null) {
						albumTextTextView.setText(trackInfoAlbum);
						albumTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextTextView != null) {
						albumTextTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// new text has been laid out; scrolling earlier would be limited by
							// the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams ask for stream info only when the uri differs from lastBadHtml;
				// otherwise the dialog opens with empty info at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								new TrackStreamListener(this, trackItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				TrackInfoCallback callbacks = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result leaves every field null, so the title falls back to the
						// track's own title and the other sections are hidden.
						final String title = info != null ? info.title : null, album = info != null ? info.album : null,
								artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									trackInfoTitle = title != null && title.length() > 0
											? title : trackItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				// Asset tracks are read from the APK assets, with the playlist folder put in front
				// of the uri when there is one. If the file cannot be opened, the dialog still
				// opens with the track's own title and description.
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
					trackInfoTask = assetInfoTask;
					try {
						String uri = trackItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						String filePath;
						if (assetFolder == null || "".equals(assetFolder)) {
							filePath = uri;
						} else {
							filePath = assetFolder + "/" + uri;
						}
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(
									new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
											showTrackInfo(trackItem, StreamInfo.empty());
										}
									});
						}
					}
					return;
				}
				// Any other track is read from its uri by a remote fetch.
				RemoteInfoTask task = new RemoteInfoTask(callbacks);
				trackInfoTask = task;
				task.execute(new String[] { trackItem.uri });
				return;
			}
			// With no pending item, for example after a recreation that finished the fetch, the
			// progress dialog is removed instead of staying open.
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu and uses the item id as the playlist
	 * position. Groups 1 to 3 are the ringtone, notification and alarm codes and are passed on
	 * unchanged as the ringtone type. An item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			// Groups 1 to 3 act only when that sound type is allowed. When system settings can be
			// written, the sound is set directly; otherwise the settings screen is requested
			// first.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1,
									position);
						} else {
							requestWriteSettingsThenRingtone(1,
									position);
						}
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2,
									position);
						} else {
							requestWriteSettingsThenRingtone(2,
									position);
						}
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3,
									position);
						} else {
							requestWriteSettingsThenRingtone(3,
									position);
						}
					}
					break;
				case 4:
					// Share the selected track
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist
									.getItem(position);
							if (trackItem != null) {
								String message = describeTrack(trackItem);
								// describeTrack wraps its text in the listening_to template, and
								// the app-name fallback applies only if that result is empty.
								if (message.length() == 0) {
									String appName = AppUtils
											.getAppName(this, podcastId);
									message = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Showing the progress dialog starts the fetch in onPrepareDialog for the item
					// set here.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				// Download and play
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() &&
								!trackItem.type.isLiveStream()) {
							// The play command is wrapped so the cache service can start playback
							// once the download finishes. If the cache service is not connected,
							// the same request goes out as a DOWNLOAD intent with autoplay set and
							// the wrapped command attached.
							PendingIntent pendingIntent = null;
							int playRequestCode = RequestCodes
									.next();
							pendingIntent = getPlayPendingIntent(
									this,
									playlist,
									position,
									trackItem.title,
									playRequestCode
							);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											trackItem.uri,
											false,
											true,
											pendingIntent
									);
								} else {
									// autoplay is true
									Intent intent = new Intent(
											"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra(
											"com.mivorio.dev430593.app453820.extra.FROM_URI",
											trackItem.uri);
									intent.putExtra(
											"com.mivorio.dev430593.app453820.extra.AUTOPLAY",
											true
									);
									intent.putExtra(
											"com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
											pendingIntent
									);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast11658");
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				// Download
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() &&
								!trackItem.type.isLiveStream()) {
							// Without a connected cache service the download is started by intent
							// with autoplay off; otherwise the service is called directly.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.mivorio.dev430593.app453820.extra.FROM_URI",
										trackItem.uri
								);
								// autoplay is false
								intent.putExtra(
										"com.mivorio.dev430593.app453820.extra.AUTOPLAY",
										false
								);
								startService(intent);
							} else {
								audioCacheService.download(
										trackItem.uri,
										false);
							}
						}
					}
					break;
				// Cancel download
				case 13:
					// Cancelling needs a connected cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist
								.getItem(position);
						if (trackItem != null) {
							audioCacheService
									.cancelDownload(trackItem.uri);
						}
					}
					break;
				// Stream or play an uncached item
				case 15:
				case 14:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast11658");
					break;
				// Pause and stop (groups 16 and 17) act only on the player's current track of this
				// playlist; other rows are ignored.
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist
								&& playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						}
					}

					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist
								&& playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						}
					}
					break;
				case 18:
					boolean seekBeginning = false;
					// For the player's current track, rewind seeks the player to 0 and clears the
					// saved progress. For any other track it only clears the saved progress, which
					// needs the cache service. The list is redrawn only if something was reset.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist
								&& playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setProgress(
										uri,
										0
								);
							}
							seekBeginning = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(
									uri, 0);
							seekBeginning = true;
						}
						if (seekBeginning) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete from cache
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist
								.getItem(position);
						if (trackItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.mivorio.dev430593.app453820.extra.FROM_URI",
										trackItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(trackItem.uri);
							}
						}
					}
					break;
				// Unknown groups fall through to the superclass; handled ones return true below.
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Creates the two dialogs. The track info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(
						this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both closing paths clear the flag, so a closed dialog is not
								// reopened on recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the fetch and forgets the
								// item. removeDialog discards the cached dialog, so the next
								// request builds a new one; with no task running nothing is done.
								if (trackInfoTask != null) {
									trackInfoTask
											.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantRgb, int titleTextRgb) {
		// A swatch of -1 leaves the stored toolbar colour unchanged.
		if (vibrantRgb != -1) {
			toolbarColor = vibrantRgb;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11658_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Saves the dialog and progress state under the same keys that onCreate reads; renaming a key
	 * on one side only would lose that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise only
		// the earlier stored value is kept in the field.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains the instance, and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and playback state every time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart in a set order. The playlist is saved unless the manager is already saving or
	 * expanding, the sync is cancelled, and the audio service is unbound. The adapter is detached
	 * from the cache and the cache is saved while the service reference still exists; only then is
	 * the cache unbound and the reference dropped. Finally the receivers are unregistered and the
	 * cached views cleared.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy keeps this save from overlapping a save or
		// expansion already running.
		if (playlistExpandable && !Podcast11658_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((AudioCacheApi) null);
		}
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onDestroy() {
		// A fetch still running is cancelled here so its callback does not open a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Shows the refresh progress, or remembers to once the menu item exists
	private void startProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// With the item present the spinner is shown at once, so no deferred request remains.
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and also drops any deferred request.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Opens the episode screen for a row; negative positions are ignored. The playlist is passed
	 * through the manager's static slot, and the launch goes through an interstitial ad that
	 * starts the intent.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(
				this,
				Podcast11658_Episode.class
		);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11658_PlaylistManager
				.setLoadedPlaylist(playlist);
		final IntentLauncher intentLauncher = new IntentLauncher(this,
				intent);
		AdLoader.showInterstitial(this, intentLauncher);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the row's context menu. The group id encodes the action and the item id the position,
	 * which is the pair onContextItemSelected decodes. Only valid positions get a menu, track info
	 * is always offered, and every download and playback entry needs a connected cache service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem playlistItem = playlist
					.getItem(position);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if (audioCacheService != null) {
				boolean isPlaylistPlaying;
				// This branch covers downloadable remote tracks not yet downloaded; every other
				// track falls to the play, pause, stop and delete branch below.
				if (playlistItem != null
						&& playlistItem.isDownloadable()
						&& !playlistItem.isLocalFile()
						&& !audioCacheService.isDownloaded(playlistItem.uri)) {
					// Track that can still be downloaded or streamed
					if (offlineDownloadEnabled) {
						String uri = playlistItem.uri;
						CacheItem.CacheStatus cacheStatus;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing, and download-and-play is also hidden while the track is
						// streaming.
						boolean showDownloadMenu = audioCacheService != null
								&& (cacheStatus = audioCacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						if (showDownloadMenu) {
							if (audioCacheService
									.getState(playlistItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(
										11,
										position,
										0,
										R.string.audio_context_menu_download_and_play
								);
							}
							menu.add(
									12,
									position,
									0,
									R.string.audio_context_menu_download
							);
						}
					}
					String itemUri = playlistItem.uri;
					if (audioCacheService != null
							&& audioCacheService.getState(itemUri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(
								13,
								position,
								0,
								R.string.audio_context_menu_cancel_download
						);
					}
					// Offer streaming?
					String uri = playlistItem.uri;
					CacheItem.CacheStatus cacheStatus;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					if (audioCacheService != null
							&& (cacheStatus = audioCacheService.getState(uri)) != CacheItem.CacheStatus.STREAMING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(
								14,
								position,
								0,
								R.string.audio_context_menu_stream
						);
					}
					// Pause needs the player playing this track; stop also accepts paused. Rewind
					// needs a player position above 0, or, for a track the player is not on, saved
					// progress above 0.
					isPlaylistPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					if (isPlaylistPlaying && audioService.isPlaying()) {
						menu.add(
								16,
								position,
								0,
								R.string.audio_context_menu_pause
						);
					}
					if (isPlaylistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(
								17,
								position,
								0,
								R.string.audio_context_menu_stop
						);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									0,
									R.string.audio_context_menu_rewind
							);
						}
					} else if (audioCacheService.getProgress(playlistItem.uri) > 0) {
						menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind
						);
					}
				} else {
					// Unlike the branch above, this one uses the playlist's stored playback state
					// rather than asking the player. Play is offered unless this is the current
					// track and the state is Playing; pause needs Playing or Preparing, and stop
					// any state but Stopped.
					isPlaylistPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isPlaylistPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(
								15,
								position,
								0,
								R.string.audio_context_menu_play
						);
					}
					if (isPlaylistPlaying) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(
									16,
									position,
									0,
									R.string.audio_context_menu_pause
							);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(
									17,
									position,
									0,
									R.string.audio_context_menu_stop
							);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									0,
									R.string.audio_context_menu_rewind
							);
						}
					} else if (audioCacheService.getProgress(playlistItem.uri) > 0) {
						menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind
						);
					}
					// Delete is offered only for tracks whose download is complete.
					if (playlistItem != null && audioCacheService.isDownloaded(playlistItem.uri)) {
						menu.add(
								19,
								position,
								0,
								R.string.audio_context_menu_delete
						);
					}
				}
			}
			// Sharing comes last and does not need the cache service.
			if (shareEnabled) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share
				);
			}
		}
	}

}
