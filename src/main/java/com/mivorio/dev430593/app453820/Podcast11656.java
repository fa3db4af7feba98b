/*
 * Shows a podcast's episodes in a RecyclerView through a PlaylistAdapter and hands playback to a
 * bound AudioService and download bookkeeping to a bound AudioCacheService. onStart starts or
 * binds both services and registers four local broadcast receivers; onStop saves state, cancels
 * the background cache pass, unbinds and unregisters them. Because of that cycle, every callback
 * that touches audioService or audioCache must cope with null. Loading, expanding and saving the
 * playlist run in Podcast11656_PlaylistManager: the playlist is passed through its static
 * current-playlist holder, and results come back as broadcasts that replace the playlist field and
 * resync it with the service. Context-menu and options-menu choices are dispatched by group or
 * item id to play, download, share, show track info, or set a track as a ringtone after permission
 * checks.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;
import com.mivorio.dev430593.app453820.Playlist.AdvanceMode;
import com.mivorio.dev430593.app453820.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app453820.Playlist.PlaylistSource;
import com.mivorio.dev430593.app453820.Playlist.RepeatMode;
import com.mivorio.dev430593.app453820.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listeners: onClick handles the transport and mode buttons, while onEpisodeClick
 * and onCreateItemContextMenu are called by PlaylistAdapter rows with the tapped track index.
 */
public class Podcast11656 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one instance is shared by every instance of the activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static ParentChecker themeHelper = new ParentChecker();
	
	/**
	 * Created lazily and reused by setRepeatMode and setShuffleMode, so a new mode message
	 * replaces the one already on screen instead of queueing another toast.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Holds the visibility the blink runnable applies on its next run; each run flips it, so
	 * successive runs alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;
    private TextView currentTimeView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getPodcastId, and the share paths
	 * use it to name the app when there is no track text.
	 */
	int podcastId = -1;

	private Playlist playlist;
	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if the default display is
	 * null.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none. It is consumed and reset to -1 by onServiceConnected or refreshList, whichever
	 * first finds both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no index is pending, the first track (index 0) is played instead; onCreate
	 * always clears it.
	 */
	private boolean autoPlayPending;

    private AudioService audioService;
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * serviceBound is true only after onServiceConnected; serviceBinding marks a bind that has
     * been requested. onStop unbinds when either is set, so a bind still in progress is released
     * as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private TextView trackTitleView;
    private boolean shareVisible;
    private boolean shareEnabled;
    private SeekBar seekBar;
    /**
     * Decides the whole load path: true means the playlist comes from the PlaylistManager service
     * (load, expand, save, refresh on restart); false means onCreate builds it directly from
     * resource arrays. Saved across recreation.
     */
    private boolean playlistExpandable;
	/**
	 * Each run flips the current-time label between visible and invisible; the null check covers
	 * runs before setCurrentTimeText has looked the view up.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
			
		}
	});
	private final Handler mainHandler = new Handler();

	/**
	 * Polls the service position once per run and reschedules itself on the seek bar after 1000 ms
	 * only while the service reports playing, so polling stops by itself on pause or stop. A
	 * position of -1 is written to the bar as is and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Both must be present: seekBar is cleared in onStop and audioService in onDestroy, so
			// a run queued before those is a no-op.
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu;
	 * refreshActionReady records that its progress view should be expanded once the menu exists,
	 * because expansion can be requested before onCreateOptionsMenu runs.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshActionReady;
	/**
	 * Track-info dialog state: showingTrackInfo plus the info strings are saved in
	 * onSaveInstanceState and restored in onCreate so a recreated activity shows the same content.
	 */
	boolean showingTrackInfo;
	private View infoDialogView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose details are being fetched; non-null means a fetch is in progress, and it is
	 * saved as the "GettingTrackInfo" parcelable so onCreate can tell a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask loadingTask;
	/**
	 * URI compared by hasNewHtml to decide whether stream info is fetched again; volatile so a
	 * value written on another thread is visible on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates the Download and Download-and-play context entries; being static, the flag is shared
	 * by all instances.
	 */
	private static boolean downloadOptionsEnabled;
	
	/**
	 * At most one cache pass is kept; each new one cancels the previous, and onStop cancels and
	 * clears it.
	 */
	private CacheRefreshTask cacheTask;
	private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * audioCacheStarted is set before the bind is requested so onStart does not start the cache
     * service twice while the connection is pending; onStop unbinds when either flag is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCache;
    private AudioCacheApi cacheProvider;
    
    /**
     * Receives the AudioService once the bind from registerForAudioService or playTrack completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Adopts the service's playlist when it is the same one, so the list shows the
			// service's current index and state. When the service holds no playlist or an empty
			// one, it is given ours. A service holding a different non-empty playlist is left
			// alone and nothing is handed over.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    // Use the service's playlist if it is the same one we loaded
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        final boolean same = playlist.isSamePlaylist(servicePlaylist);
						if (same) {
							playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            // Update our adapter
                            final PlaylistAdapter adapter 
                                    = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Hand the playlist we loaded to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }
                    // Runs the cache pass now that the service is known, so it can mark the
                    // current track as playing, streaming or paused.
                    startCacheRefresh();
                    // A pending index takes priority over autoPlayPending, and both are cleared,
                    // so a later reconnect does not start the track again.
                    if (autoPlayTrack >= 0) {
                        // Start the track we were asked to play
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilds the options menu because the visibility of goto_current_track depends on
            // audioService.
            supportInvalidateOptionsMenu();
		}
	};

	@Override
	public void onEpisodeClick(int episode) {
		if (episode < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11656_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", episode);
		Podcast11656_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(CONTEXT_MENU_GROUP_SHOW_DETAILS, trackIndex, 0, R.string.audio_context_menu_track_info);
			if (audioCache != null) {
				boolean playingItem;
				// Remote items that are not local files and not yet downloaded get download and
				// stream options; every other item falls to the play, pause, stop and delete
				// branch.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
					if (downloadOptionsEnabled) {
						CacheStatus status;
						// Example: a state of NONE allows downloading, so Download is added, and
						// Download-and-play is added too unless the state is STREAMING; a state of
						// DOWNLOADING blocks both but adds Cancel below.
						boolean canDownload = audioCache != null
								&& (status = audioCache.getState(item.uri)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCache.getState(item.uri) != CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY,
										trackIndex,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD,
									trackIndex,
									0,
									R.string.audio_context_menu_download);
						}
					}
					if (audioCache != null
							&& audioCache.getState(item.uri) == CacheStatus.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
								trackIndex,
								0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamStatus;
					// Stream is offered unless the URI is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCache != null
							&& (streamStatus = audioCache.getState(item.uri)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_GROUP_STREAM,
								trackIndex,
								0,
								R.string.audio_context_menu_stream);
					}
					// playingItem means the service holds this playlist and this track is its
					// current one. Pause needs it to be playing, Stop needs playing or paused, and
					// Rewind a position above zero; any other track gets Rewind only when the
					// cache has saved progress for its URI.
					playingItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);
					if (playingItem && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE,
								trackIndex,
								0,
								R.string.audio_context_menu_pause);
					}
					if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP,
								trackIndex,
								0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND,
									trackIndex,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND,
								trackIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					playingItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);
					// This branch reads the state stored on the playlist rather than asking the
					// service. Play is offered unless this is the current track and Playing, so a
					// paused current track gets Play and Stop, plus Rewind when its position is
					// above zero.
					PlaybackState state = playlist.playbackState;
					if (!playingItem || state != PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY,
								trackIndex,
								0,
								R.string.audio_context_menu_play);
					}
					if (playingItem) {
						if (state == PlaybackState.Playing
								|| state == PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE,
									trackIndex,
									0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP,
									trackIndex,
									0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND,
									trackIndex,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND,
								trackIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for a URI the cache reports as downloaded.
					if (item != null && audioCache.isDownloaded(item.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE,
								trackIndex,
								0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share depends only on shareEnabled, not on whether the cache is bound.
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE,
						trackIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Because PendingIntent matching ignores
	 * extras, callers pass a distinct request code so intents for different tracks are not merged
	 * into one.
	 */
	static PendingIntent createPendingIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String trackTitle,
			int requestCode)
	{
		Intent intent = createPlayIntent(
				context,
				playlist,
				trackIndex,
				trackTitle);
		return PendingIntent.getService(
				context,
				requestCode,
				intent,
				0);
	}
	
	/**
	 * The intent carries the track index, a fixed player type, the playlist id when there is a
	 * playlist, the manager's preferences name and, only when non-empty, the title.
	 */
	private static Intent createPlayIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String trackTitle)
	{
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11656_PlaylistManager.getPrefsName());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
		}
		// A nested PendingIntent built from createLoadIntent for the saved playlist file rides
		// along, with a fresh request code from RequestCodes.next().
		Intent loadIntent
				= Podcast11656_PlaylistManager.createLoadIntent(context, "Podcast11656_playlist.json");
		intent.putExtra(
				"com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
						context,
						RequestCodes.next(),
						loadIntent,
						0));
		return intent;
	}

	// Context menu groups
	/** Set as ringtone */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/** Set as notification sound */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	/** Set as alarm sound */
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	/** Share track */
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	/** Show track details */
	private static final int CONTEXT_MENU_GROUP_SHOW_DETAILS = 6;
	/** Download and play */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	/** Download */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	/** Cancel download */
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/** Stream */
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	/** Play */
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	/** Pause */
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	/** Stop */
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	/** Rewind */
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	/** Delete downloaded file */
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11656_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of the activities that may act as this screen's parent, read from a string-array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Builds share text. With a title, optional details go in parentheses and the URI follows.
	 * Example: title "Intro", album "Season 2", no artist or date gives "Intro (Season 2) " plus
	 * the URI; an artist with a date gives "Intro (Artist, <abbreviated date>)". With no title
	 * only the URI is used, and a null item leaves it empty. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackTitle(AudioItem item) {
        String result = "";
        if (item != null){
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String format = title + " (";
                    if (hasArtist) {
                        format += artist;
                        if (hasAlbum) {
                            format += ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted as an abbreviated date
                            // in the device locale.
                            format += ", " + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            format += album;
                            if (hasDate) {
                                format += ", " + DateUtils.formatDateTime(
                                        this,
                                        DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                format += DateUtils.formatDateTime(
                                        this,
                                        DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    format += ")";
                    title = format;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
		return getString(
				R.string.listening_to,
				result);
	}
	
	/**
	 * Gate the ringtone, notification-sound and alarm-sound actions in onContextItemSelected, one
	 * flag per group.
	 */
	private boolean storageGroup1Enabled;
	private boolean storageGroup2Enabled;
	private boolean storageGroup3Enabled;
	/**
	 * Remember which action and track waited on a permission dialog or the system settings screen,
	 * since those callbacks only return a request code; -1 means nothing is pending.
	 */
	private int pendingStorageGroup = -1;
	private int pendingStorageIndex = -1;
	/**
	 * These request codes equal the ringtone, notification and alarm group constants (1, 2, 3),
	 * because ensureStorageAccess passes the group itself as the request code and
	 * onRequestPermissionsResult switches on it.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped unless the service holds this activity's playlist.
		 * STATE_CHANGED redraws all rows, POSITION_CHANGED moves the seek bar and time label, and
		 * ERROR puts its message in the status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isServicePlaying()) {
				return;
			}
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			} 
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Stores the pending group and index first, because the permission callback and the dialog
	 * listeners only see those fields. If storage write is not granted, a rationale dialog or a
	 * direct request follows; if granted, the action runs at once and the pending values are
	 * cleared.
	 */
	private void ensureStorageAccess(int group, int trackIndex) {
		pendingStorageGroup = group;
		pendingStorageIndex = trackIndex;
	    if (ContextCompat.checkSelfPermission(
	            this,
	            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
	    {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(
	                this,
	                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            showConfirmDialog(
	                    getString(R.string.file_save_permission_request),
	                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both dialog buttons; only the positive
                            // button requests the permission, and any other button clears the
                            // pending action.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast11656.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingStorageGroup);
                                break;
                            default:
                                pendingStorageGroup = -1;
                                pendingStorageIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingStorageGroup = -1;
                            pendingStorageIndex = -1;
                        }
                    });
	        } else {
	            // The group constant doubles as the request code, so group 2 comes back as
	            // REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND.
	            ActivityCompat.requestPermissions(
	                    this,
	                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                    group);
	        }
	    } else {
	        switch (group) {
	        case CONTEXT_MENU_GROUP_RINGTONE:
	            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
	            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case CONTEXT_MENU_GROUP_ALARM_SOUND:
	            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	            break;
	        default:
	            break;
	        }
	        pendingStorageGroup = -1;
	        pendingStorageIndex = -1;
	    }
	}

	private void requestWriteSettings(int group, int trackIndex) {
		// Opens the system screen for changing system settings for this package. The answer
		// arrives in onActivityResult with code 50, which rechecks the permission and continues
		// with ensureStorageAccess using the stored group and index.
		pendingStorageGroup = group;
		pendingStorageIndex = trackIndex;
        showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						default:
							pendingStorageGroup = -1;
							pendingStorageIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingStorageGroup = -1;
					pendingStorageIndex = -1;
				}
			});
	}

	private void showConfirmDialog(
			String message,
			final DialogInterface.OnClickListener confirmListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons report to confirmListener, which tells them apart by the button code;
		// dismissing with back or outside goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast only
		 * when the URI belongs to this playlist, and ERROR toasts any non-empty message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) 
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null 
							&& playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast11656.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only the two cache files opened by the cache connection (the shared one and this
				// podcast's) trigger a fresh cache pass and a redraw.
				if (filename != null 
						&& (filename.equals("audio_cache.dat")
								|| filename.equals("Podcast11656_cache.dat"))) {
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String message 
						= intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11656.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Background pass that brings the cache's records back in line with the files on disk and with
	 * what the service is doing. It copies the activity fields once, on a worker thread, checks isCancelled
	 * on every row so onStop can end it early, and returns true only when a record changed.
	 */
	final class CacheRefreshTask 
			extends AsyncTask<Void,Void,Boolean> 
	{		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean dirty = false;
			// Takes one snapshot of the shared fields, so the loop keeps working on the same
			// objects even if onStop clears the fields while it runs.
			final AudioCacheService audioCache = Podcast11656.this.audioCache;
			final Playlist playlist = Podcast11656.this.playlist;
			final AudioService audioService = Podcast11656.this.audioService;

			if (playlist != null && audioCache != null) {
				// When external storage is unavailable, every downloaded record is treated as
				// missing and its keep flag is cleared.
				final boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				final boolean checkQueue = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// For another playlist the current track is an empty item. Every later use
					// pairs matchesCurrent with playingTracks, so the result does not depend on
					// that comparison.
					final boolean playingTracks = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentTrack = playingTracks
							? audioService.getCurrentItem()
							: AudioItem.empty();
					final int trackCount = playlist.size(); 
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem currentItem = playlist.getItem(i);
						if (currentItem != null) {
							final String fromUri = currentItem.uri;
							final boolean matchesCurrent 
									= currentItem.isSameAs(currentTrack);
							if (audioCache.isInCache(fromUri)) {
								final CacheItem cacheItem = audioCache.getCacheItem(fromUri);
								// A record flagged downloaded whose file is gone loses its keep
								// flag. A record whose status is DOWNLOADED without the flag gets
								// the flag if the file exists, or is reset to NONE if not; both
								// cases mark the pass dirty.
								if (cacheItem.downloaded) {
									if (!checkFiles 
											|| !isFileCached(audioCache, cacheItem.fileName))
									{
										audioCache.setKeepFile(fromUri, false);
										dirty = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (checkFiles 
											&& isFileCached(audioCache, cacheItem.fileName)) {
										audioCache.setKeepFile(fromUri, true);
									} else {
										audioCache.setState(fromUri, CacheStatus.NONE);
									}
									dirty = true;
								}
								final CacheStatus status = cacheItem.status;
								// Queued downloads are issued again only when downloads are
								// allowed and the item is remote and not a live stream; the record
								// is not changed here, so dirty stays as it was.
								if (checkQueue 
										&& status == CacheStatus.QUEUED) {
									// Queue the download again
									if (currentItem.isRemote()
											&& !currentItem.type.isLiveStream())
									{
										audioCache.download(currentItem.uri, false);
									}
								} else {
									// A PLAYING or STREAMING status left on a track that is not
									// the service's current one is corrected to STOPPED.
									if ((status == CacheStatus.PLAYING
											|| status == CacheStatus.STREAMING)
											&& (!playingTracks 
												|| !matchesCurrent)) {
										audioCache.setState(fromUri, CacheStatus.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track's status is copied from the service (STREAMING or
							// PLAYING while playing, PAUSED while paused), even when it had no
							// cache record; a stopped service leaves the status as it is.
							if (playingTracks && matchesCurrent) {
								if (audioService.isPlaying()) {
									audioCache.setState(
											fromUri,
											audioService.isStreaming()
													? CacheStatus.STREAMING
													: CacheStatus.PLAYING);
									dirty = true;
								} else if (audioService.isPaused()) {
									audioCache.setState(
											fromUri,
											CacheStatus.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback status is changed.
					final int trackCount = playlist.size(); 
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem currentItem = playlist.getItem(i);
						if (currentItem != null) {
							final String fromUri = currentItem.uri;
							if (audioCache.isInCache(fromUri)) {
								final CacheItem cacheItem = audioCache.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (!checkFiles || !isFileCached(audioCache, cacheItem.fileName)) {
										audioCache.setKeepFile(fromUri, false);
										dirty = true;
									}
								} else {
									if ((cacheItem.status == CacheStatus.DOWNLOADED)) {
										if (checkFiles && isFileCached(audioCache, cacheItem.fileName)) {
											audioCache.setKeepFile(fromUri, true);
										} else {
											audioCache.setState(fromUri, CacheStatus.NONE);
										}
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cache = audioCache;
			}
			return dirty;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The adapter is redrawn only for a finished pass that changed a record.
			if (!isCancelled() 
					&& result 
					&& recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Cancels any running pass with interruption, then starts a new task, since an AsyncTask
	 * instance can only be executed once.
	 */
	private void startCacheRefresh() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}
	
	/**
	 * Receives the AudioCacheService bound in onStart; on disconnect the adapter is detached from
	 * the cache so rows stop querying it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheProvider = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setCacheService((AudioCacheApi)null);
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCache = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;

			// Selects the shared cache file and merges this podcast's file into it; onStart
			// repeats the same two calls when the cache service is already bound.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast11656_cache.dat");
			
			// Sets auto-play on the service when it is playing this playlist.
			if (audioService != null 
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setCacheService(audioCache);
			}
			
			// Restarts the cache pass, as startCacheRefresh does, now that the cache is available.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}
	};

	/**
	 * Asks the PlaylistManager service to load the saved playlist file. The answer arrives in
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * reloadPlaylist.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		// Load the saved playlist if it is not older than the given age
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11656_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11656_playlist.json");
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once and posts the rest to mainHandler, which was created on the
	 * main thread, so callers on other threads do not touch views. The posted step swaps the
	 * progress dialog for the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		loadingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					applyTrackInfo(item, streamInfo);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private static String eventName()
	{
		// Lowercases the activity type, giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Installs a fresh expander-built playlist in the manager's holder, then asks the manager to
	 * expand the track arrays named by the resource ids and save the result to the playlist file.
	 * The answer arrives as PLAYLIST_EXPANDED or ERROR; meanwhile updateRefreshMenu shows progress
	 * in the refresh item.
	 */
	private void reloadPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11656_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Podcast11656/podcast_playlist_36";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = currentPlayMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast11656_Episode";
		Podcast11656_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11656_track_files);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11656_track_titles);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11656_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11656_track_types);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11656_playlist.json");
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		updateRefreshMenu();
	}
	
	/**
	 * The text is kept in statusText so it survives recreation; the view is looked up lazily
	 * because onStop and playTrack drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist and cache,
	 * then restores the saved scroll position. It returns early when nothing is waiting to
	 * auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// Called too early
			return; 
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCache,
					R.layout.podcast_list_row_podcast11656);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			playlistAdapter.setPlaylist(playlist);
			if (audioCache != null) {
				playlistAdapter.setCacheService(audioCache);
			}
		}
		restoreScrollPosition();

		// A pending auto-play is consumed only once the service is bound, and it starts playback
		// only when the service is stopped, or paused on another playlist. Example: a service
		// playing another playlist is neither, so nothing starts, but the request is still
		// cleared.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() 
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() 
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Keys for this activity's private preferences: the list position restored by
	 * restoreScrollPosition and the playback state written by savePlaybackState.
	 */
	private static final class Prefs {
		static final String KEY_LIST_INDEX = "listIndex";
		static final String KEY_CURRENT_TRACK = "currentTrack";
		static final String KEY_PLAYER_STATE = "playerState";
	}
	
	/**
	 * Ids of the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11656_activity_title);

		// The RecyclerView and its layout manager must exist before refreshList runs further down,
		// which returns early without them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}

		boolean creatingTrackInfo;
		// Restores the dialog and refresh-menu state from onSaveInstanceState; a saved pendingItem
		// means a details fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			creatingTrackInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			creatingTrackInfo = false;
		}
		
		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent. Expandability
		// is recomputed only on a fresh start, and the refresh item shows progress if expansion is
		// under way.
		if (Podcast11656_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable 
						= Playlist.isExpandable(
								this,
								R.array.Podcast11656_track_types,
								R.array.Podcast11656_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11656_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		} else {
			// Load the default playlist
			playlistExpandable 
					= Playlist.isExpandable(
							this,
							R.array.Podcast11656_track_types,
							R.array.Podcast11656_track_files);
			if (playlistExpandable) {
				// Load the saved playlist in the background if it is not
				// 		too old
				needRefreshAction = true;
				// A maximum age of 0 is passed instead while a track-info
				// dialog is open or being fetched.
				refreshPlaylist(showingTrackInfo || creatingTrackInfo
						? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				final PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.path = "Podcast11656/podcast_playlist_36";
				final PlaylistExpander expanderWithTracks = playlistExpander
						.addTracks(
							this,
							R.array.Podcast11656_track_files,
							R.array.Podcast11656_track_titles,
							R.array.Podcast11656_track_descriptions,
							R.array.Podcast11656_track_types);
				expanderWithTracks.source = PlaylistSource.MANUAL;
				expanderWithTracks.shuffleMode = currentPlayMode();
				expanderWithTracks.repeatMode = RepeatMode.OFF;
				expanderWithTracks.itemClassName = "com.mivorio.dev430593.app453820.Podcast11656_Episode";
				// Update our adapter with the new data
				playlist = expanderWithTracks.build();

				refreshList();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case DIALOG_TRACK_INFO: {
			infoDialogView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setCancelable(true)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState
							// from recording the dialog as open.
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
		}
    	break;
    	case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and discards the dialog, so the
			// next request creates a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadingTask != null) {
						loadingTask.cancel(true);
						loadingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
		}
    	break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
	}

    /**
     * With stream info, the title gets the current song after a blank line, and the stream block
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line. Without
     * it, the plain title is used and the stream block is empty. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem currentItem, StreamInfo streamInfo) {
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			infoTitle = streamInfo.getSongTitle().length() > 0
					? currentItem.title + newline
							+ newline + streamInfo.getSongTitle()
					: currentItem.title;
			StringBuilder sb = new StringBuilder();
			sb.append(getString(streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(getString(
					R.string.metadata_current_listeners,
					streamInfo.currentListeners,
					streamInfo.uniqueListeners));
			sb.append(newline);
			sb.append(getString(
					R.string.metadata_peak_listeners,
					streamInfo.peakListeners));
			sb.append(newline);
			sb.append(getString(
					R.string.metadata_max_listeners,
					streamInfo.maxListeners));
			sb.append(newline);
			sb.append(getString(
					R.string.metadata_bitrate,
					streamInfo.bitrate));
			infoShoutcast = sb.toString();
		} else {
			infoTitle = currentItem.title;
			infoShoutcast = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = currentItem.description;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case DIALOG_TRACK_INFO: {
			// Each section's heading, divider and text are shown together when its string is
			// non-empty and hidden together otherwise; an empty title shows the track_has_no_title
			// string.
			if (showingTrackInfo && infoDialogView != null) {
				TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(infoTitle != null && infoTitle.length() > 0
							? infoTitle
							: getString(R.string.track_has_no_title));
				}

				View headerView = infoDialogView.findViewById(R.id.artist_heading);
				View lineView = infoDialogView.findViewById(R.id.artist_line);
				textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headerView = infoDialogView.findViewById(R.id.album_heading);
				lineView = infoDialogView.findViewById(R.id.album_line);
				textView = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headerView = infoDialogView.findViewById(R.id.year_heading);
				lineView = infoDialogView.findViewById(R.id.year_line);
				textView = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headerView = infoDialogView.findViewById(R.id.shoutcast_heading);
				lineView = infoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headerView = infoDialogView.findViewById(R.id.description_heading);
				lineView = infoDialogView.findViewById(R.id.description_line);
				textView = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after layout, when the ScrollView
							// has content to scroll; it restores the position saved in
							// onSaveInstanceState.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
    	}
    	break;
    	// Preparing the progress dialog is what starts the fetch. A live stream uses
    	// StreamInfoTask unless its URI equals lastBadHtml, in which case empty info is shown at
    	// once; an asset uses AssetInfoTask; anything else uses RemoteInfoTask.
    	case DIALOG_PROGRESS: {
			final AudioItem currentItem = pendingItem; 
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					if (hasNewHtml(currentItem.uri)) {
						pendingItem = currentItem;
						Downloader.DownloadListener callback = new Podcast11656DownloadListener(this, currentItem);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						loadingTask = streamTask;
						streamTask.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem, StreamInfo.empty());
					}
				} else {
					pendingItem = currentItem;
					TrackInfoCallback callback = new Podcast11656TrackInfoCallback(this, currentItem);
					if (currentItem.isAsset() )
					{
						loadingTask = new AssetInfoTask(callback);
						try
						{
							// Asset paths are relative to the playlist folder when it is set: uri
							// "ep1.mp3" with folder "audio" opens "audio/ep1.mp3".
							String filename = currentItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								filename = audioFolder + '/' + filename;
							}
							((AssetInfoTask)loadingTask).execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the fetch state is cleared, and the
							// dialog removal is posted so it runs after this preparation returns.
							e.printStackTrace();
							loadingTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						loadingTask = remoteTask;
						remoteTask.execute(currentItem.uri);
					}
				}
			} else {
				// No pending item, for example after a restore that lost it, closes the dialog and
				// reports that the item could not be found.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Podcast11656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
    	}
    	break;
    	default: break;
    	}
    }
    
    /**
     * False for a null URI; otherwise true unless the URI equals lastBadHtml.
     */
    private boolean hasNewHtml(String trackUri) {
    	return trackUri != null && !trackUri.equals(lastBadHtml);
    }
    
    @Override
    public void onDestroy() {
        // Cancels any details fetch still running before the activity is torn down.
        if (loadingTask != null) {
        	loadingTask.cancel(true);
        	loadingTask = null;
        }
    	pendingItem = null;
    	audioService = null;
        super.onDestroy();
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	final int menuItemId = item.getItemId();
		if (menuItemId == -1) {
			return super.onContextItemSelected(item); // No action defined for this item
		}
		switch (item.getGroupId()) {
    	case CONTEXT_MENU_GROUP_SHARE: {
    		if (shareEnabled) {
    			Intent intent = null;
    			if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(menuItemId);
					if (currentItem != null) {
						String shareMessage = buildTrackTitle(currentItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(
									R.string.listening_to,
									AppUtils.getAppName(this, podcastId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    			if (intent != null) {
    				startActivity(intent);
    			}
    		}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_RINGTONE: {
			if (storageGroup1Enabled) {
				// Write-settings access is checked first; without it the system screen is opened,
				// and the stored group and index carry the request through to ensureStorageAccess
				// afterwards.
				if (canWriteSettings()) {
					ensureStorageAccess(CONTEXT_MENU_GROUP_RINGTONE, menuItemId);
				} else {
					requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, menuItemId);
				}
			}
		}
		break;
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
			if (storageGroup2Enabled) {
				if (canWriteSettings()) {
					ensureStorageAccess(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, menuItemId);
				} else {
					requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, menuItemId);
				}
			}
		}
		break;
		case CONTEXT_MENU_GROUP_ALARM_SOUND: {
			if (storageGroup3Enabled) {
				if (canWriteSettings()) {
					ensureStorageAccess(CONTEXT_MENU_GROUP_ALARM_SOUND, menuItemId);
				} else {
					requestWriteSettings(CONTEXT_MENU_GROUP_ALARM_SOUND, menuItemId);
				}
			}
		}
		break;
    	case CONTEXT_MENU_GROUP_SHOW_DETAILS: {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(menuItemId);
				if (currentItem != null) {
					// Only records the item and shows the progress dialog; onPrepareDialog then
					// starts the fetch for pendingItem.
					pendingItem = currentItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
    		if (playlist != null) {
    			final AudioItem selected = playlist.getItem(menuItemId);
				// Only remote, non-live items can be downloaded. The PendingIntent plays this
				// track and is handed to the cache; when the cache is not bound, a DOWNLOAD intent
				// carries the same PendingIntent and the AUTOPLAY flag instead.
				if (selected != null && selected.isRemote()
						&& !selected.type.isLiveStream()) {
					final int requestCode = RequestCodes.next();
					final PendingIntent pendingIntent = createPendingIntent(
							this,
							playlist,
							menuItemId,
							selected.title,
							requestCode);
					if (pendingIntent != null) {
						if (audioCache != null)
						{
							audioCache.startDownload(selected.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent(
									"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast11656");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_DOWNLOAD: {
    		if (playlist != null) {
    			final AudioItem selected = playlist.getItem(menuItemId);
				// Same as download-and-play but with auto-play off and no PendingIntent.
				if (selected != null && selected.isRemote()
						&& !selected.type.isLiveStream()) {
					if (audioCache != null) {
						audioCache.download(selected.uri, false);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", selected.uri);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
    		if (playlist != null && audioCache != null){
    			final AudioItem currentItem = playlist.getItem(menuItemId);
    			if (currentItem != null) {
					audioCache.cancelDownload(currentItem.uri);
				}
    		}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_STREAM:
    	// Stream and Play share the same path: playTrack sets the index, hands the playlist to the
    	// service and sends the play action.
    	case CONTEXT_MENU_GROUP_PLAY: {
    		playTrack(menuItemId);
    		eventName();
    		getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast", "Play", "Podcast11656");
    	}
    	break;
    	case CONTEXT_MENU_GROUP_PAUSE: {
    		// Pause and Stop act only when the service holds this playlist and the track is its
    		// current one; the action is sent as an intent to the service class rather than as a
    		// direct call.
    		if (audioService != null
    				&& playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.isCurrent(menuItemId)) {
    			audioService.playerType = 2;
    			audioService.setAutoPlay(true);
    			startService(new Intent(
    					audioService.getPauseAction(),
    					null,
    					this,
    					audioService.getClass()));
    		}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_STOP: {
    		if (audioService != null
    				&& playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.isCurrent(menuItemId)) {
    			audioService.playerType = 2;
    			audioService.setAutoPlay(true);
    			startService(new Intent(
    					audioService.getStopAction(),
    					null,
    					this,
    					audioService.getClass()));
    		}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_REWIND: {
    		if (audioService != null && playlist != null) {
    			boolean updateList = false;
    			// For the current track the player seeks to 0 and the saved progress is reset; for
    			// any other track only the saved progress is reset, and only when the cache is
    			// bound.
    			if (playlist.isSamePlaylist(audioService.getPlaylist())
    					&& playlist.isCurrent(menuItemId)) {
    				audioService.playerType = 2;
    				audioService.setAutoPlay(true);
    				audioService.seekTo(0);
    				if (audioCache != null) {
    					audioCache.setProgress(playlist.getUri(menuItemId), 0);
    				}
    				updateList = true;
    			} else if (audioCache != null) {
    				audioCache.setProgress(playlist.getUri(menuItemId), 0);
    				updateList = true;
    			}
    			if (updateList) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	}
    	break;
    	case CONTEXT_MENU_GROUP_DELETE: {
    		if (playlist != null) {
    			final AudioItem currentItem = playlist.getItem(menuItemId);
    			if (currentItem != null) {
	    			// Deletes directly through the bound cache, or sends a DELETE intent when it
	    			// is not bound.
	    			if (audioCache != null) {
	    				audioCache.deleteFile(currentItem.uri);
	    			} else {
			    		Intent intent = new Intent(
			    				"com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
			    				null,
			    				getApplicationContext(),
			    				AudioCacheService.class);
			    		intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", currentItem.uri);
			    		startService(intent);
	    			}
    			}
    		}
    	}
    	break;
    	default:
    		return super.onContextItemSelected(item);
    	}
    	return true;
    }

	/**
	 * True whenever the service holds this playlist, whatever its play state.
	 */
	private boolean isServicePlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so the check always passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		// The request codes match the three ringtone groups; pending values are cleared afterwards
		// in every case, including codes passed to the superclass and denied requests.
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE_RINGTONE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got the needed permission
				setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got the needed permission
				setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_STORAGE_ALARM_SOUND:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// We got the needed permission
				setAsRingtone(pendingStorageIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingStorageGroup = -1;
		pendingStorageIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// Called on return from the write-settings screen; if access was granted, the stored
			// action continues into the storage-permission step, otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingStorageGroup != -1 && pendingStorageIndex != -1) {
					ensureStorageAccess(pendingStorageGroup, pendingStorageIndex);
				}
			} else {
				pendingStorageGroup = -1;
				pendingStorageIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the given track as ringtone, notification sound or alarm sound.
	 *
	 * @param trackIndex The index of the track in the playlist.
	 * @param type The ringtone type code.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;
				if (selected != null) {
					// Live streams cannot be used. A device without a phone radio cannot take a
					// ringtone, though notification and alarm sounds are still allowed. Otherwise
					// SetRingtoneService receives the item, the playlist folder and the type.
					if (selected.type.isLiveStream()) {
						Toast.makeText(
								Podcast11656.this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Podcast11656.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(Podcast11656.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Podcast11656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast11656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Podcast11656.this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other type
	 * throws IllegalArgumentException.
	 */
	private String ringtoneLabel(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void registerForAudioService() {
		// Binds with BIND_AUTO_CREATE, so the service is created if needed; the result arrives in
		// audioConnection.
		final Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.audio.action.START",
				null,
				this,
				AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
	    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing when the service or the new playlist is null. If the service holds a different
	 * playlist that is also not the same playlist as newPlaylist, it returns without touching the
	 * service. Otherwise newPlaylist takes the service's playback state and is handed to the
	 * service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have already assigned newPlaylist to the playlist field, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. PLAYLIST_NOT_LOADED falls back to expanding from
		 * resources, and the saved notice needs no action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Apply repeat and shuffle modes
				final boolean wasPlaying;
				final RepeatMode repeatMode;
				final ShuffleMode shuffleMode;
				repeatMode = RepeatMode.OFF;
				shuffleMode = currentPlayMode();
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one; a service without a playlist also counts.
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// We loaded a saved playlist, use it instead of the current one
				final Playlist loadedPlaylist
						= Podcast11656_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets repeat off and the current shuffle mode, is synced
					// with the service, shown, and saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
            } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Apply repeat and shuffle modes
				final boolean wasPlaying;
				final RepeatMode repeatMode;
				final ShuffleMode shuffleMode;
				repeatMode = RepeatMode.OFF;
				shuffleMode = currentPlayMode();
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
                // Use the expanded playlist instead of the current one
                final Playlist loadedPlaylist
                        = Podcast11656_PlaylistManager.getCurrentPlaylist();
                // Like the loaded case but without saving, since the expand request already asked
                // the manager to save; the refresh progress is then collapsed.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
				hideRefreshMenu();
            } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect, collapsing the
					// refresh progress.
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusName);
					switch (currentStatus) {
						case ERROR_EXPANDING:
						{
							hideRefreshMenu();
						}
						break;
						default:
						{

						}
					}
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
	 * in a shared preferences file with a synchronous commit. A null or empty message shows no
	 * toast, which is how the options-menu paths call it.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app453820.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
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
	 * Applies the shuffle mode to the service's playlist and the playlist. The repeat toast is
	 * reused for the message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		// Shuffle is set on the service's playlist object and on ours, and is not persisted.
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = mode;
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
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
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode currentPlayMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode
					: audioService != null
						? audioService.getShuffleMode()
						: ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	

	/**
	 * Scrolls to the first fully visible row saved by savePlaybackState, or to the top when
	 * nothing is saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(Prefs.KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The item is read from the adapter, so without an adapter nothing plays; the playlist index
	 * is still updated. The play intent carries the track index and, when the cache has saved
	 * progress of zero or more, a SEEK_TO position.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter
    			= (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem currentItem = adapter != null
    			? adapter.getItem(trackIndex)
				: null;
    	if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
    		Intent intent = new Intent(
    				audioService.getPlayAction(),
    				null,
    				Podcast11656.this,
    				audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
    		if (audioCache != null) {
    			int seekTo = audioCache.getProgress(currentItem.uri);
    			if (seekTo >= 0) {
    				intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
    			}
    		}
			startService(intent);
			trackTitleView = null;
			// The same play intent is used to bind when no connection exists yet, so the activity
			// receives the service through audioConnection.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
    	}
	}

	/**
	 * The view is looked up lazily and kept until it is found.
	 */
	private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView 
            		= (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
	}
	
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager
				= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE
		// reports no phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state name and current index. Example: rows 4 to 9 fully visible store 4.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(Prefs.KEY_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(
								Prefs.KEY_PLAYER_STATE,
								playlist.playbackState.name());
						editor.putInt(Prefs.KEY_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only if the manager is not already saving or expanding, so two
		// writes of the file do not overlap.
		if (playlistExpandable) {
			boolean alreadySaved 
					= Podcast11656_PlaylistManager.isSavingOrExpanding(this);
			if (!alreadySaved) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
			serviceBinding = false;
        }
		
		// The adapter is detached from the cache before the cache is saved and unbound, so rows
		// stop querying a service that is going away.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter)adapter).setCacheService((AudioCacheApi)null);
		}
		AudioCacheService.saveCacheIfChanged(this, audioCache);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Reads the default play mode preference each time the screen starts.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
        	registerForAudioService();
        }

		// Start the service that manages access to the disk and list of
		// cached files
		if (!audioCacheBound && !audioCacheStarted) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; when it is already bound, the cache files are just reloaded.
			audioCacheStarted = true;
			final Intent intent = new Intent(
					"com.mivorio.dev430593.app453820.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast11656_cache.dat");
		}

		registerLocalComm();
	}
	
	/**
	 * The playlist is handed over through the manager's static holder, and the intent only names
	 * the file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11656_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast11656_playlist.json");
		Podcast11656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * False for a null cache or an empty name; otherwise asks whether the path returned by the
	 * cache for the file exists on disk.
	 */
	private boolean isFileCached(AudioCacheService audioCache, String filename) {
		return audioCache != null
				&& filename != null
				&& filename.length() > 0
				&& (new File(audioCache.getFilePath(filename)).exists());
	}

	/**
	 * Each receiver is created and registered only while its field is null; onStop unregisters and
	 * clears them, so each start registers exactly one of each.
	 */
	private void registerLocalComm() {
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver,
						filter);
			}
		}
	}

    /**
     * If the refresh item exists, its action view is expanded now and nothing stays pending;
     * otherwise refreshActionReady records the request so onCreateOptionsMenu can expand it once
     * the menu exists.
     */
    private void updateRefreshMenu()
    {
        boolean wasVisible = true;
        if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
            wasVisible = false;
        }
        refreshActionReady = wasVisible;
    }

	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionReady = false;
	}

	/**
	 * Saves everything onCreate reads back under the same keys; the dialog's scroll offset is
	 * captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View v = infoDialogView.findViewById(R.id.scrollview);
			if (v != null) {
				infoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		// Keeps the toolbar color unless the swatch reports -1.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here, rather than in onStop, captures the list position each time the screen
		// loses focus.
		savePlaybackState();
		retainingConfig = false;
	}
	
    @Override
	public void onClick(View v) {
    	if (v != null) {
    		Intent intent;
    		final int buttonId = v.getId();
    		if (buttonId == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
        			intent = new Intent(
        					audioService.getPlayAction(),
        					null,
        					this,
        					audioService.getClass());
        			intent.putExtra(
        					"com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
        					playlist != null ? playlist.getCurrentIndex() : 0);
        			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        			startService(intent);
        			
        			eventName();
        			getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast11656");
    			}
    		} else if (buttonId == R.id.pause) {
    			if (audioService != null) {
        			intent = new Intent(
        					audioService.getPauseAction(),
        					null,
        					this,
        					audioService.getClass());
        			startService(intent);
    			}
    		} else if (buttonId == R.id.stop) {
    			if (audioService != null) {
        			intent = new Intent(
        					audioService.getStopAction(),
        					null,
        					this,
        					audioService.getClass());
        			startService(intent);
    			}
    		} else if (buttonId == R.id.prev) {
    			if (isServicePlaying()) {
    				intent = new Intent(
        					audioService.getPreviousAction(),
        					null,
        					this,
        					audioService.getClass());
        			startService(intent);
    			}  else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    		} else if (buttonId == R.id.next) {
    			if (isServicePlaying()) {
    				intent = new Intent(
        					audioService.getNextAction(),
        					null,
        					this,
        					audioService.getClass());
        			startService(intent);
	   			} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    		} else if (buttonId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode reported
				// by currentPlayMode.
				if (currentPlayMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
    		} else if (buttonId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				}
    		}
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share stays in the menu only when shareVisible is set. The refresh item is kept only
		// when needed, and its progress view is expanded if a request was left pending.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
						
		boolean handled;
		Intent intent;
		switch (item.getItemId())
		{
			// Goes to the playing episode only when the service holds this playlist with a current
			// index; otherwise a toast says there is no current track. Either way the item counts
			// as handled.
			case R.id.goto_current_track:
			{
				final Playlist listedTracks;
				final Playlist playingTracks;
				final int playingIndex;
				final boolean canSkipToTrack;
				listedTracks = playlist;
				playingTracks = audioService != null ? audioService.getPlaylist() : null;
				playingIndex = playlist != null ? playlist.getCurrentIndex() : -1;
				canSkipToTrack = listedTracks != null
						&& audioService != null
						&& listedTracks.isSamePlaylist(playingTracks)
						&& playingIndex != -1;
				if (canSkipToTrack)
				{
					intent = new Intent(this, Podcast11656_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playingIndex);
					Podcast11656_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
				else
				{
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					handled = true;
				}
			}
			break;
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
	        	handled = true;
			}
			break;
			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				handled = false;
				if (playlist != null)
				{
					setShuffleMode(mode, null);
					handled = true;
				}
			}
			break;
			case R.id.shuffle_mode_off:
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				handled = false;
				if (playlist != null)
				{
					setShuffleMode(mode, null);
					handled = true;
				}
			}
			break;
			case R.id.refresh:
			{
				// Save current playback state
				savePlaybackState();
                reloadPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast11656");
				handled = true;
			}
			break;
			case R.id.share:
			{
				String message = "";
				// While the service is active, its now-playing text is used unless it equals the
				// no_track string, and the URI of the service's current item is appended. Example:
				// a now-playing text equal to no_track leaves only the URI. Without an active
				// service the playlist's current item is used, and empty text falls back to the
				// app name.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(
								R.string.listening_to,
								nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					message = buildTrackTitle(playlist.getCurrentItem());
				}
				String shareMessage = message;
				if (shareMessage.length() == 0) {
					shareMessage = getString(
							R.string.listening_to,
							AppUtils.getAppName(this, podcastId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
			}
			break;
            case R.id.stop:
            {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
			default:
			{
				handled = false;
			}
			break;
		}
		
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

    /**
     * Expandable playlists are refreshed when the user returns. An expanded one is re-expanded; a
     * saved one is reloaded unless it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart an expanded playlist is expanded again, and a saved one is reloaded with a
        // one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus currentStatus
                    = Podcast11656_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else {
                if (currentStatus == PlaylistStatus.SAVED) {
                    refreshPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to item uses the same condition as its handler, so it is visible only when the
		// service holds this playlist and there is a current index.
		final MenuItem goToItem
				= menu.findItem(R.id.goto_current_track);
		if (goToItem != null)
		{
			final Playlist listedTracks;
			final Playlist playingTracks;
			final int playingIndex;
			final boolean canSkipToTrack;
			listedTracks = playlist;
			playingTracks = audioService != null ? audioService.getPlaylist() : null;
			playingIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			canSkipToTrack = listedTracks != null
					&& audioService != null
					&& listedTracks.isSamePlaylist(playingTracks)
					&& playingIndex != -1;
			goToItem.setVisible(canSkipToTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
