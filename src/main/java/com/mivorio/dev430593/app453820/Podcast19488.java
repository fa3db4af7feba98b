/*
 * Shows a podcast's episode list in a RecyclerView and acts as the front end for three services:
 * an audio playback service and an audio cache service, bound in onStart and unbound in onStop,
 * and a playlist manager service that loads, expands and saves the playlist file and answers
 * through local broadcasts. The playlist field is the shared state. It is built directly from
 * resource arrays, replaced by the manager's result in PlaylistManagerReceiver, or swapped for the
 * service's own copy when both show the same list, and it is handed to the playback service before
 * play requests. Player buttons and per-episode context menu entries become service intents or
 * direct calls on the bound services, and CacheSyncTask brings each episode's cache state in line
 * with what the service is doing. Track details use two managed dialogs: a progress dialog whose
 * preparation starts a lookup task, and an info dialog filled from fields that survive recreation
 * through the saved instance state.
 */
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
 * Activity for playing audio content.
 */
public class Podcast19488 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog id passed to showDialog; onCreateDialog builds the info layout once, and
	 * onPrepareDialog refills it from the trackInfo fields on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed dialog id for the indeterminate progress dialog. Preparing this dialog is what
	 * starts the lookup task, so showDialog with this id is the entry point for every track info
	 * request.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Gates the Download and Download-and-play entries in the episode context menu; being static,
	 * it is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * onStop unbinds when either this flag or serviceStartRequested is set, because a bind request
	 * must be undone even if its connection callback has not yet arrived.
	 */
	private boolean serviceBound = false; // True if the audio service is bound
	private boolean serviceStartRequested = false; // True if we've enqueued a request to start the audio service
	/**
	 * Taken from the binder's serviceReference in onServiceConnected. It stays null until then and
	 * is cleared again in onDestroy, so every use checks it first.
	 */
	private AudioService audioService; // Audio Service object retrieved after binding
	
	private boolean cacheServiceBound; // True if we're bound to the audio cache service
	private boolean cacheServiceStarted; // True if we've enqueued a request to start the cache service
	private AudioCacheService audioCacheService; // Audio Cache Service object retrieved after binding

	/**
	 * Restored from the saved state. When true, onStop saves the playlist and onRestart asks the
	 * playlist manager to refresh it.
	 */
	private boolean playlistExpandable; // True if this playlist can be expanded
	private boolean autoPlayPending; // True if activity is setting up to auto-play the first track
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedConfig; // True if we have configuration data that should be reused

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it. It is also saved in the instance state.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set for playlists
	 * that the manager can expand.
	 */
	private boolean needRefreshAction;

	// Track info dialog management
	boolean showingTrackInfo;
	/**
	 * The list the adapter displays. It can be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private AudioCacheApi playlistAdapterData;
	/**
	 * The lookup currently running for the info dialog. It is cleared when a result is shown and
	 * cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose details are being fetched. onSaveInstanceState stores it under
	 * GettingTrackInfo, so after recreation the progress dialog comes back and the lookup starts
	 * again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * A live stream whose URI equals this value is not queried again by onPrepareDialog; its
	 * dialog opens with empty stream info instead. The value is restored from and saved to the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * These strings are what the info dialog displays. A null or empty value hides that row's
	 * heading, divider and text. They are saved and restored so a showing dialog survives
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Kept so that onPrepareDialog and onSaveInstanceState can find the dialog's child views
	 * without going through the dialog.
	 */
	private View trackInfoView; // View laid out by the Track Info dialog
	
	/**
	 * Each of these four receivers is registered with broadcastManager in onStart only while its
	 * field is null, and is unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only one sync runs at a time: every place that starts a new one first cancels the previous
	 * task.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private SeekBar seekBar;
	/**
	 * Found lazily with findViewById and cached. onStop drops the title view and the seek bar, so
	 * they are looked up again later.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Display rotation at creation; -1 until onCreate reads it.
	 */
	private int displayRotation = -1;
	
	// Permissions management
	private int permissionRequestCode = -1;
	/**
	 * Paired with permissionRequestCode while a ringtone request waits for a permission answer.
	 * Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound; -1 in both means nothing
	 * is pending.
	 */
	private int pendingTrackIndex = -1;

	private boolean blinkVisible = false;
	/**
	 * Created as a field initializer, so it is tied to the looper of the thread that builds the
	 * activity. Posts made from lookup callbacks therefore run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	// Preferences
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Read from the AutoPlayTrack extra only on a fresh create, so rotation does not replay it. It
	 * is consumed once, by onServiceConnected or refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1; // Track number passed-in via intent
	private int toolbarColor;
	/**
	 * Last text shown in the track title view; saved and restored so an error message survives
	 * recreation.
	 */
	private String statusText;
	
	/**
	 * Filled in onCreate from AppUtils when still -1. It is used to get the app name for the
	 * fallback share text.
	 */
	int podcastId = -1;

	/**
	 * Binding callbacks for the playback service. A connection gives the service our playlist when
	 * it has none, or adopts the service's copy when it holds the same list, and then starts any
	 * auto-play that was requested.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderObj) {
			// The binder exposes the service through a reference whose get() can return null; the
			// block below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binderObj).serviceReference.get();
			serviceBound = true;
			
			// Update service with our playlist, and start playback if desired
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets our list. For the same list, the activity switches to the
				// service's instance so current index and playback state are shared. A different
				// list is left alone, which means the service keeps playing the other list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The activity is showing the playlist already playing in the service, so both
					// share the service's copy.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The sync needs audioService to mark the current track's state, so it is
				// restarted now that the service is known.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// If a track was passed in to auto-play, start playing it now.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start playing the first track in the playlist
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Forces onPrepareOptionsMenu to run again, since the goto-current-track item depends
			// on the service's playlist.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service. On connect it selects the cache files, passes the
	 * service to the adapter and starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderObj) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binderObj).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it.
			// onStart does the same when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast19488_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// The adapter uses the cache service to draw each row's download state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			// Sync the cache state with the playlist
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The adapter stops using the cache service; the audioCacheService field itself is
			// cleared only in onStop.
			cacheServiceBound = false;
			playlistAdapterData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((AudioCacheApi) null);
			}
		}
	};

	/**
	 * Each run shows the elapsed-time view if it was hidden and hides it if it was shown, so
	 * calling it repeatedly makes the view blink.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Handles updating the playback progress bar
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Moves the seek bar and elapsed time to the service position. It posts itself again
			// after 1000 ms only while the service is playing, so the updates stop by themselves
			// on pause or stop. A position of -1 is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Creates a pending intent that starts playback of the given track in the audio service.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int resumeTrackIndex, String message, int id) {
		// The id is the PendingIntent request code. With flags 0, getService returns the existing
		// PendingIntent when one with the same code and an equal intent exists, without new
		// extras, so callers pass a fresh code from RequestCodes.next().
		Intent intent = buildPlayIntent(context, playlist, resumeTrackIndex, message);
		PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, 0);
		return pendingIntent;
	}
	
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String message) {
		// Explicit PLAY intent for AudioService carrying the track index, the player type, the
		// playlist id when there is a playlist, and the manager's action prefix. A title is added
		// only when it is non-empty.
		Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast19488_PlaylistManager.getActionPrefix());
		if (message != null && !message.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", message);
		}
		// A second PendingIntent, also with its own request code, is nested in the play intent. It
		// asks the playlist manager to load the saved playlist file, so the receiver of the play
		// intent can trigger that load.
		Intent plmIntent = Podcast19488_PlaylistManager.createLoadIntent(context, "Podcast19488_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), plmIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
	
	/**
	 * Builds the share text as title, optional parenthesised artist, album and formatted date,
	 * then the URI. For example title Intro, artist Ann and album Live give "Intro (Ann, Live) "
	 * plus the URI. Without a title only the URI is used, and a null track gives an empty string.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String title = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				title += trackTitle;

				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.date;

				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
				}

				if (haveArtist) {
					title += trackArtist;
					if (haveAlbum) {
						title += ", " + trackAlbum;
					}
					if (haveYear) {
						// The track's date string is parsed by DateParser and formatted for the
						// locale with abbreviated names. The same steps repeat in each branch that
						// has a date.
						Date dateObj = DateParser.parse(trackYear);
						String dateFmt = DateUtils.formatDateTime(this, dateObj.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						title += ", " + dateFmt;
					}
				} else if (haveAlbum) {
					title += trackAlbum;
					if (haveYear) {
						Date dateObj = DateParser.parse(trackYear);
						String dateFmt = DateUtils.formatDateTime(this, dateObj.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						title += ", " + dateFmt;
					}
				} else if (haveYear) {
					Date dateObj = DateParser.parse(trackYear);
					String dateFmt = DateUtils.formatDateTime(this, dateObj.getTime(),
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					title += dateFmt;
				}
				if (haveArtist || haveAlbum || haveYear) {
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					title += track.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Second step of the ringtone flow, after WRITE_SETTINGS has been granted. It stores the
	 * pending code and track, then asks for storage permission, showing a rationale dialog first
	 * when Android suggests one. The answer arrives in onRequestPermissionsResult under the same
	 * code. If permission is already held, it sets the sound at once.
	 */
	private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
		// WRITE_EXTERNAL_STORAGE permission is required to set the ringtone.
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = trackIndex;
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is reused as the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Podcast19488.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast19488.this.permissionRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining leaves nothing pending, so a later permission result
								// cannot set a sound by mistake.
								Podcast19488.this.permissionRequestCode = -1;
								Podcast19488.this.pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Podcast19488.this.permissionRequestCode = -1;
							Podcast19488.this.pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			return;
		}

		// Have the required permissions
		switch (permissionRequestCode) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager to load the saved playlist file, with a maximum age in
		// milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.action.LOAD", null, this, Podcast19488_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19488_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Final step of a live-stream lookup, also used with StreamInfo.empty() when there is nothing
	 * to show. It clears the lookup state at once, then posts the dialog work to the handler so
	 * the dialog calls run through the activity's looper.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String extra;
					// Real stream info gives a title of the item title, a blank line and the
					// current song, plus status lines for online or offline, listeners, peak,
					// maximum and bitrate, each on its own line. Empty info leaves only the item
					// title.
					if (info != null && info != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						String description = info.getSongTitle();
						if (description.length() > 0) {
							String title = item.title;
							trackInfoTitle = title + eol + eol + description;
						} else {
							trackInfoTitle = item.title;
						}
						extra = "";
						if (info.status != 0) {
							extra += getString(R.string.metadata_status_online);
						} else {
							extra += getString(R.string.metadata_status_offline);
						}
					
						// Listeners
						extra += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					
						extra += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);

						extra += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
					
						// Bitrate
						extra += eol + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						extra = "";
					}
					// The stream summary goes into the trackInfoShoutcast row, and artist, album
					// and year are blanked so those rows are hidden.
					trackInfoShoutcast = extra;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode and if a message is provided, displays it
	 * in a Toast.
	 * @param repeatMode
	 * @param message
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist, then stores its enum name under
		// REPEAT_MODE. A single Toast is reused, so quick repeated clicks replace the text instead
		// of stacking toasts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the new repeat mode
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display the message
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
	 * Changes only the playlist object. The service sees the new mode through the playlist it was
	 * given, when that is the same instance. The message is shown with the same reused Toast as
	 * setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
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

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers dismissal by back or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when the given cache service is null or the name is null or empty. Otherwise it checks
	 * that the file exists on disk.
	 */
	private static boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String html) {
		// True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null,
		// any non-null URI counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow when this app cannot yet write system settings. After the
	 * user agrees, it opens the system WRITE_SETTINGS screen for this package under request code
	 * 50. onActivityResult checks the grant again and goes on to setRingtoneWithPermission.
	 */
	private void requestWriteSettingsThenSet(int permissionRequestCode, int trackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
							startActivityForResult(intent, 50);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Podcast19488.this.permissionRequestCode = -1;
						Podcast19488.this.pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Podcast19488.this.permissionRequestCode = -1;
					Podcast19488.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Carries the service's current track and playback state over to the given playlist
	 * and hands the playlist to the audio service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service already holds this activity's current list, only the playback state is
		// copied. If it holds a list that is not the same playlist as the new one, nothing is
		// handed over. Otherwise the service's current track is found again in the new list and
		// the new list goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only when it still points at the item
					// the service is playing. Otherwise the item is looked up in the new list,
					// first as an item and then by URI. For example, a track the service plays at
					// index 3 that now sits at index 5 after a refresh is found at 5.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached even when the service had no playlist, so an idle service always receives
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text so it can be saved in the instance state, and shows it in the title view,
	 * which is found lazily.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks the track current, gets the item through the adapter, and only with an item and a
	 * bound service starts playback. It hands over the playlist and sends a play intent with the
	 * index. Without a bound service nothing plays, so auto-play waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// The cache service keeps a resume position per URI; a negative value means none,
				// and playback then starts without SEEK_TO.
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// Dropped so the next status update looks up the title view again.
			trackTitleView = null;
			// Starting the service does not bind it, so when no connection exists yet the same
			// intent is also bound to obtain one.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and for ringtones a phone radio present. Each failure shows its own toast. On
	 * success the item, folder and type go to SetRingtoneService, whose broadcasts
	 * SetRingtoneReceiver receives.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed on devices without one.
					if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name, for example TYPE_ALARM to alarm_sound. Any
	 * type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Requests the playlist manager to expand the playlist from the track resources.
	 */
	private void reloadPlaylist() {
		// Publishes a playlist with no tracks, carrying path, source, modes and item class, as the
		// manager's current playlist. It then sends EXPAND with the four resource arrays and asks
		// for the result to be saved to the playlist file. The outcome arrives as
		// PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
		Intent expandIntent = new Intent("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19488_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast19488/podcast_playlist_38";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast19488_Episode";
		Podcast19488_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19488_track_files);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19488_track_titles);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19488_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19488_track_types);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19488_playlist.json");
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist and cache
	 * service, then restores the scroll position. Auto-play starts only when the service is
	 * stopped, or paused on a different playlist; because && binds tighter than ||, a service
	 * paused on this same list is left paused.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast19488));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Takes the mode from the playlist first, then from the service, and falls back to SEQUENTIAL
	 * when there is neither. The playlist's own field may still be null.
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

	/**
	 * Scrolls to the index stored by savePlaybackState under listIndex, or to the top when nothing
	 * was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the
	 * playlist's playback state name and current track. Nothing is written while the layout
	 * manager is missing.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is the same playlist as the one displayed. Prev and
	 * next use it to decide whether to drive the service, and AudioServiceReceiver uses it to
	 * ignore other lists.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only API 23 and
	 * later need the runtime check.
	 */
	private boolean canWriteSettings() {
		// Determines whether this app has been granted WRITE_SETTINGS permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Determines whether the device has the ability to connect to the mobile network.
	 * 
	 * @return true if the device has a mobile network adapter.
	 */
	private boolean hasCellularRadio() {
		// Assumes a radio when no TelephonyManager is available; otherwise the phone type must not
		// be PHONE_TYPE_NONE.
		boolean networkAvailable = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			networkAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return networkAvailable;
	}

	private static boolean isExternalStorageMounted() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress() {
		// With the menu item available, expanding its action view shows the spinner. Otherwise the
		// request is remembered in progressActive and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			// Show the progress once the menu item is available
			progressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static current-playlist slot, not through
		// the intent, so that slot must be set before the SAVE request is sent.
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.action.SAVE", null, this, Podcast19488_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast19488_playlist.json");
		Podcast19488_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode detail screen for the given track.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex) {
		// Negative indexes are ignored. The episode screen receives the index by extra and the
		// playlist through the manager's static slot. The launch goes through
		// AdLoader.showInterstitial, which is given an IntentLauncher for the intent.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast19488_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast19488_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// The menu group id encodes the action and the item id encodes the track index;
		// onContextItemSelected decodes both. Groups used: 4 share, 6 info, 11 download and play,
		// 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
		// delete.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		
		// Downloading
		if (audioCacheService != null) {
			// The first branch covers remote episodes not yet downloaded. The else branch covers
			// local files, downloaded files and non-remote items.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
				// Add 'Download' if downloading is enabled
				if (downloadEnabled) {
					String uri = item.uri;
					CacheItem.CacheStatus state;
					boolean bShowDownload = false;
					if (audioCacheService != null) {
						state = audioCacheService.getState(uri);
						// Download is offered only when the cache is not already queued,
						// downloading, downloaded or playing the URI. Download-and-play is also
						// hidden while the URI is streaming.
						if (state == CacheItem.CacheStatus.QUEUED ||
								 state == CacheItem.CacheStatus.DOWNLOADING ||
								 state == CacheItem.CacheStatus.DOWNLOADED ||
								 state == CacheItem.CacheStatus.PLAYING) {
							bShowDownload = false;
						} else {
							bShowDownload = true;
						}
					}
					if (bShowDownload) {
						if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				
				// Cancel download
				String uri = item.uri;
				boolean bShowCancelDownload = false;
				// Cancel appears only while the cache reports DOWNLOADING for this URI.
				if (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING) {
					bShowCancelDownload = true;
				}
				if (bShowCancelDownload) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				
				// Unbuffered streaming
				String streamUri = item.uri;
				CacheItem.CacheStatus state;
				boolean bShowStream = false;
				if (audioCacheService != null) {
					state = audioCacheService.getState(streamUri);
					// Unbuffered streaming is offered unless the URI is already streaming,
					// downloading, downloaded or playing.
					if (state == CacheItem.CacheStatus.STREAMING ||
							 state == CacheItem.CacheStatus.DOWNLOADING ||
							 state == CacheItem.CacheStatus.DOWNLOADED ||
							 state == CacheItem.CacheStatus.PLAYING) {
						bShowStream = false;
					} else {
						bShowStream = true;
					}
				}
				if (bShowStream) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				
				// If this is the current item, add Stop, Pause or Rewind as appropriate.
				boolean playNow = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
				if (playNow && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (playNow && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				
			} else {
				// Add appropriate Play, Stop, Pause or Rewind actions
				boolean playNow = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
				// This branch relies on the playlist's stored playback state. Play is shown unless
				// this track is current and Playing, pause appears for Playing or Preparing, and
				// stop appears for any state but Stopped.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!playNow || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (playNow) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				// Delete
				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19488_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the key "material".
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50: // WRITE_SETTINGS
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					// Granted WRITE_SETTINGS permission so can set ringtone
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				// Denied WRITE_SETTINGS permission
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public final void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Start playback of the current track
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast19488");
				}
			} else if (id == R.id.pause) {
				// Pause playback of the current track
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				// Stop playback of the current track
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Move to the previous track in the playlist
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				// Move to the next track in the playlist
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Toggle the shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes and display a summary of how playback will proceed
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				// For example a current ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
				// message.
				switch (repeatMode) {
				case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
					}
					break;
					
				case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
					}
					break;
					
				case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				{
					// Groups 1 to 3 set the ringtone, notification or alarm sound, each gated by
					// its preference flag. The chain is WRITE_SETTINGS grant, then storage
					// permission, then setRingtone; a step already granted is skipped.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsThenSet(1, trackIndex);
						}
					}
				}
				break;
				
			case 2:
				{
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsThenSet(2, trackIndex);
						}
					}
				}
				break;
				
			case 3:
				{
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsThenSet(3, trackIndex);
						}
					}
				}
				break;
				
			case 4:
				// Share the item's URL
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Uses the same description as the share menu. When it is empty the
							// text falls back to the app name wrapped in listening_to.
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								String style = AppUtils.getAppName(this, podcastId);
								text = getString(R.string.listening_to, style);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			
			case 6:
				// Show the track info dialog
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only records the item and shows the progress dialog; onPrepareDialog
						// chooses and starts the actual lookup.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				// Download the selected item and then play once it's available
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.isLiveStream()) {
							// Live streams cannot be downloaded. A fresh request code keeps this
							// auto-play PendingIntent from being merged with an earlier one. A
							// bound cache service gets a direct call; otherwise a DOWNLOAD intent
							// starts the service with the same auto-play data.
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast19488");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				// Start downloading the selected item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.isLiveStream()) {
							if (audioCacheService != null) {
								// Same routing as download-and-play, without an auto-play intent:
								// a direct call when bound, otherwise a DOWNLOAD intent with
								// AUTOPLAY false.
								audioCacheService.download(audioItem.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			case 13:
				// Stop a download that's in progress
				{
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			// Streaming and plain play both go through playTrack; the cache decides how the URI is
			// fetched.
			case 14:
			case 15:
				// Begin playback of the selected track
				playTrack(trackIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast19488");
				break;
				
			case 16:
				// Pause playback of the selected track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case 17:
				// Stop playback of the selected track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case 18:
				// Rewind the selected track to the beginning
				if (audioService != null && playlist != null) {
					// If this track is the current one, seek to the beginning; otherwise reset its saved position
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete a downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletes through the bound cache service or, when unbound, through a
						// DELETE intent. The cache's DELETED broadcast later produces a toast.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast19488_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}

		// Restore the track info dialog state
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress counts as restoring the dialog, which affects the
			// maximum age passed to the load below.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Only on a fresh create; after recreation the saved state is used, so auto-play is
			// not repeated.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Podcast19488_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19488_track_types, R.array.Podcast19488_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally cached playlist data up to one day old is requested; while a track info
				// dialog is shown or being restored, 0 is passed instead.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Not expandable: the four resource arrays give files, titles, descriptions and
				// types directly, repeat starts OFF, and the current shuffle mode is kept.
				expander.path = "Podcast19488/podcast_playlist_38";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast19488_track_files,
						R.array.Podcast19488_track_titles, R.array.Podcast19488_track_descriptions,
						R.array.Podcast19488_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.itemClassName = "com.mivorio.dev430593.app453820.Podcast19488_Episode";
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh create while the manager is busy, expandability is worked out here so
				// the refresh item appears. After recreation the saved flags are used.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19488_track_types, R.array.Podcast19488_track_files);
			}
			// An expand already running shows the spinner, or queues it until the menu exists.
			if (Podcast19488_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Initialize Share button state
		if (shareMenuShown) {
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
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the ad now
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
				boolean opened = false;
				if (playlist != null && audioService != null) {
					boolean useServiceState = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (useServiceState && currentTrackIndex != -1) {
						Intent intent = new Intent(this, Podcast19488_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast19488_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						opened = true;
					}
				}
				if (!opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;
			
		case R.id.refresh:
			// Save playback state so we can restore it if the activity gets killed
			savePlaybackState();
			reloadPlaylist();
			// Log the refresh
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast19488");
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.share:
			// Share what we're listening to
			String trackInfo = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title. The current item's URI is
				// appended either way.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, title);
				}
				// Add URL
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}
			} else {
				// When the service is not active, the shared text is built from the playlist's own
				// current track.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					trackInfo = describeTrack(track);
				}
			}
			if (trackInfo.length() == 0) {
				String style = AppUtils.getAppName(this, podcastId);
				trackInfo = getString(R.string.listening_to, style);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(shareIntent);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
			}
			break;
			
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true; 
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		// Repeat items with no playlist, and ids not matched here, fall through to super.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// Falls back to track_has_no_title when neither the lookup nor the item gave a
					// title.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
								trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each row follows the same rule: a non-empty value shows heading, divider and
				// text; an empty or null value hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scroll the scrollview to the saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog is laid out; a
							// ScrollView clamps scrollTo to its content height, so an earlier call
							// would leave it at the top.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}				
			}
			return;
			
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.isLiveStream()) {
					// Fetch the stream info unless this stream already failed
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						// The listener, built from this activity and the item, receives the task's
						// result.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast19488DownloadListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result makes all four values null. The title then falls back to
						// the item's title, and artist, album and year rows are hidden.
						String title = info != null ? info.title : null, album = info != null ? info.album : null,
								artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined to the item URI, for
						// example folder tracks and URI a.mp3 give tracks/a.mp3. A null or empty
						// folder uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						
						// Failed to read the data
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] {item.uri});
				return;
			}
			// Nothing to look up, so dismiss this dialog
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean useServiceState = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (useServiceState && currentTrackIndex != -1) {
					enable = true;
				}
			}
			gotoItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: // WRITE_EXTERNAL_STORAGE (for ringtone)
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2: // WRITE_EXTERNAL_STORAGE (for notification)
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3: // WRITE_EXTERNAL_STORAGE (for alarm)
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear the pending request
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			
			PlaylistStatus status = Podcast19488_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Prepare for restart
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Get the dialog's scroll position before it gets dismissed
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the audio service
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The flags stop a second bind when onStart runs again before the first connection
		// arrives.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Load the cache and merge old items
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast19488_cache.dat");
		}

		IntentFilter filter;

		// Create cache service receiver
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register receiver
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Create audio service receiver
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Create set ringtone service receiver
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Register receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Create playlist manager receiver
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Register receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already working on it
		if (playlistExpandable && !Podcast19488_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any running cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Clear the adapter's reference to the cache
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((AudioCacheApi) null);
		}

		// Runs before audioCacheService is nulled below, so it still receives the bound instance.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int colorId) {
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat reset to OFF and the
	 * previous shuffle mode kept. They sync it with the service, redraw it, and hand it to the
	 * service when the service had no list or the old one. NOT_LOADED falls back to expanding from
	 * resources. An ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist, before the field is replaced below.
				boolean bServiceHasPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						bServiceHasPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the shuffle mode of the playlist being
				// replaced carries over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast19488_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast19488.this.playlist = playlist;
					Podcast19488.this.playlist.repeatMode = repeatMode;
					Podcast19488.this.playlist.shuffleMode = shuffleMode;
					
					// Carry over the service's playback state
					syncPlaylistWithService(Podcast19488.this.playlist);
					
					// Make sure the adapter displays the correct playlist
					refreshAdapter();

					// Make sure the list can be restored if the activity needs to be restarted
					savePlaylist();
					
					// Make sure the audio service has the playlist so it can enforce the playlist order.
					if (bServiceHasPlaylist) {
						audioService.setPlaylist(Podcast19488.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu(); 
				}
			} else if ("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean bServiceHasPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						bServiceHasPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast19488_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast19488.this.playlist = playlist;
					Podcast19488.this.playlist.repeatMode = repeatMode;
					Podcast19488.this.playlist.shuffleMode = shuffleMode;
					
					// Carry over the service's playback state
					syncPlaylistWithService(Podcast19488.this.playlist);
					
					// Make sure the adapter displays the correct playlist
					refreshAdapter();
					
					// Make sure the audio service has the playlist so it can enforce the playlist order.
					if (bServiceHasPlaylist) {
						audioService.setPlaylist(Podcast19488.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu(); 
				}

				hideRefreshProgress();
			} else if (!"com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Stop the spinner if expanding failed
				String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The extra must be a PlaylistStatus constant name, since valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache. Status changes redraw the list, deletions of a listed
	 * track show a toast, and a load of either of this screen's cache files restarts the sync and
	 * redraws. Errors with a message are shown as a toast.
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
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A download has completed
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(uri);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				// A file has been deleted. Notify user if it's in the current playlist.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					boolean trackInCurrentPlaylist = false;
					if (playlist != null) {
						int trackIndex = playlist.indexOf(uri);
						trackInCurrentPlaylist = trackIndex != -1;
					}
					if (trackInCurrentPlaylist) {
						Toast.makeText(Podcast19488.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache file has been loaded - see if it's one of ours
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19488_cache.dat")) {
						// Sync up the cache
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
				}
			} else if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast19488.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Drops every broadcast unless the service is playing the displayed list. State changes redraw
	 * the rows, position changes move the seek bar and elapsed time when the seek bar exists, and
	 * errors with a message replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore if the service is not playing the list displayed by this activity
			if (!isServicePlayingPlaylist()) {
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
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Synchronizes the cached tracks' states (playing, stopped, downloaded, etc.) with the
	 * playlist and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean bSomethingChanged = false;
			// Snapshots taken so that fields reassigned on the main thread during the run do not
			// change which objects this pass uses.
			final AudioCacheService audioCacheService = Podcast19488.this.audioCacheService;
			final AudioService audioService = Podcast19488.this.audioService;
			final Playlist playlist = Podcast19488.this.playlist;
			
			if (playlist != null && audioCacheService != null) {
				boolean keepOffline = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean bServiceDoingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;
					if (bServiceDoingPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service is on another list, bServiceDoingPlaylist is false, so
						// the stale-state check below treats every track as not current.
						currentItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						
						// Skip blank items
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// A kept file stays kept only while external storage is available and
							// the file exists. For example, with storage unavailable the keep flag
							// is turned off.
							if (cacheItem.downloaded) {
								// A kept file is no longer kept unless it is kept offline and still exists
								if (!(keepOffline && cachedFileExists(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setKeepFile(uri, false);
									bSomethingChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (keepOffline && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setKeepFile(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
								}
								bSomethingChanged = true;
							}
							
							CacheItem.CacheStatus state = cacheItem.status;
							// Queued items start downloading only when downloads are allowed, and
							// only for remote, non-live items.
							if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if ((state == CacheItem.CacheStatus.PLAYING || 
									 state == CacheItem.CacheStatus.STREAMING) && (!bServiceDoingPlaylist || !isCurrentItem)) {
								// The track looks as if it is playing but the audio service isn't playing it
								audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
								bSomethingChanged = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves its state as it was.
						if (bServiceDoingPlaylist && isCurrentItem) {
							// Make sure the state of the current item is correct
							if (audioService.isPlaying()) {
								bSomethingChanged = true;
								if (audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
								}
							} else if (audioService.isPaused()) {
								bSomethingChanged = true;
								audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						
						// Skip blank items
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// Without a service only keep flags change. The continue
								// statements skip the change flag when an item needs nothing.
								if (cacheItem.downloaded) {
									// A kept file is no longer kept unless it is kept offline and still exists
									if (keepOffline && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setKeepFile(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (keepOffline && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeepFile(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}
								}
								bSomethingChanged = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService audioCacheService2 = audioCacheService;
				}
			}
			return Boolean.valueOf(bSomethingChanged);
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled or no-change run leaves the list as it is.
			if (!isCancelled() && result.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
