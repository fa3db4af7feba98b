/*
 * An Android activity lists podcast episodes in a RecyclerView and turns taps, context-menu picks
 * and options-menu picks into intents or direct calls on a bound AudioService and a bound
 * AudioCacheService. The playlist comes from one of two places. In onCreate it can be built from
 * resource arrays, or it arrives from Podcast18260_PlaylistManager through LOADED and EXPANDED
 * broadcasts, which PlaylistManagerReceiver merges with the playback service's state. onStart
 * binds both services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them again. A CacheSyncTask runs off the main thread to reconcile cache entries with
 * files on storage and with the current playback state. Setting a track as ringtone, notification
 * or alarm passes through write-settings and storage permission steps, with the request parked in
 * pendingRingtoneType and pendingTrackIndex.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast18260 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as the
	 * group and the track index as the item id. onContextItemSelected switches on the group and
	 * reads the index back from the item id, so all values here must stay distinct.
	 */
	private static final int MENU_PLAYLIST_DELETE = 19;
	private static final int MENU_PLAYLIST_SHOW_DETAILS = 6;
	private static final int MENU_PLAYLIST_REWIND_TRACK = 18;
	private static final int MENU_TRACK_STOP = 17;
	private static final int MENU_TRACK_PAUSE = 16;
	private static final int MENU_PLAYLIST_PLAY_TRACK = 15;
	private static final int MENU_PLAYLIST_STREAM = 14;
	private static final int MENU_PLAYLIST_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAYLIST_DOWNLOAD = 12;
	private static final int MENU_PLAYLIST_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_PLAYLIST_SHARE = 4;
	private static final int MENU_PLAYLIST_ALARM_SOUND = 3;
	private static final int MENU_PLAYLIST_NOTIFICATION_SOUND = 2;
	private static final int MENU_PLAYLIST_RINGTONE = 1;
	/**
	 * Request codes for the storage permission. Each one is also parked in pendingRingtoneType as
	 * the kind of sound wanted. setSoundWithPermission and onRequestPermissionsResult map 1, 2 and
	 * 3 to the ringtone, notification and alarm types of RingtoneManager.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code passed to startActivityForResult for the system write-settings screen and
	 * matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog. One shows the finished track info, and
	 * the other is an indeterminate progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the parent
	 * screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils. The share actions use it to look
	 * up the app name when a track gives no text.
	 */
	int podcastId = -1;

	/**
	 * When true, refreshAdapter or the service connection plays track 0 once the service is bound,
	 * then clears the flag. onCreate always starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshAdapter
	 * or audioConnection consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated content of the track info dialog. It is kept so that onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown in the track info dialog. setTrackInfo fills these fields and the bundle carries
	 * them across recreation; an empty or null field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null only while the progress dialog is active.
	 * onSaveInstanceState stores it, and onCreate treats its presence as a dialog to restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * Compared against an item's uri in isNewError to decide whether a live stream's info is
	 * fetched. It is volatile, so a write from any thread is seen by every reader. It is saved and
	 * restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Static, so it is shared by all instances. It must be true for the download and
	 * download-and-play context entries to appear.
	 */
	private static boolean downloadEnabled;
	/**
	 * Feature flags that gate the ringtone, notification, alarm and share context actions.
	 * shareVisible decides whether the share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * A sound request parked across the permission rationale dialog, the system permission prompt
	 * and the write-settings screen. -1 in either field means nothing is pending, and every path
	 * that ends the request resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// Receivers for LocalBroadcastManager.
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created and registered in onStart only when null. onStop unregisters them and sets them back
	 * to null, so each start and stop pair registers each receiver exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the playlist must be loaded or expanded through the playlist manager service
	 * rather than built directly. It is saved in the bundle, and onRestart and onStop consult it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, held only while needRefreshAction keeps it in the menu.
	 * refreshSpinning records that the refresh indicator should start once this item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayMode streamType = PlayMode.STREAM;
	/**
	 * Cleared in the cache connection's onServiceDisconnected.
	 */
	private AudioCacheApi cacheStatus;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * ARGB colour values with alpha 0xdf.
	 */
	private int primaryTextColor = 0xdfffffff;
	private int secondaryTextColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * The last status message shown, such as a playback error. It is saved in the bundle and
	 * pushed back into the title view by onCreate.
	 */
	private String statusText;
	/**
	 * cacheStarted is set when the start-and-bind is issued, and cacheBound is set once the
	 * connection reports in. onStop clears both, so the next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private CacheSyncTask cacheTask;
	/**
	 * audioBindRequested prevents a second bind while one is pending, and audioBound is set in
	 * onServiceConnected. onStop unbinds if either flag is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread. It is used to post
	 * dialog work from fetch callbacks and error paths.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read once in onCreate; -1 if the display could not be obtained.
	 */
	private int displayRotation = -1;

	/**
	 * Wraps the play intent from buildPlayIntent as a service PendingIntent. The download-and-play
	 * action hands it to the cache service. Callers pass a distinct requestCode so that two such
	 * PendingIntents do not match each other and get merged by the system.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index and player type 2.
	 * It adds the playlist id only when a playlist is given, the title only when it is non-empty,
	 * and always the manager prefix. It also nests a PendingIntent that asks the playlist manager
	 * to load the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast18260_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
		}
		Intent loadIntent = Podcast18260_PlaylistManager.createLoadIntent(context, "Podcast18260_playlist.json");
		// A fresh request code from RequestCodes.next keeps this load PendingIntent from matching
		// one created earlier with an equal intent.
		PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPending);
		return intent;
	}

	/**
	 * Restores dialog and refresh state from the bundle, then chooses how the playlist appears. If
	 * the manager is idle, an expandable playlist is loaded from storage and a fixed one is built
	 * and shown at once. If the manager is busy, the method only sets its flags and waits for
	 * broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain a LocalBroadcastManager for sending and receiving local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18260_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; the field starts at -1.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}
		// True when the bundle says the info dialog was showing or a fetch was still running. It
		// picks the maximum playlist age passed to loadPlaylistFromStorage.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh launch. After recreation the bundle path skips this, so an
		// auto-play request is not repeated.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Expand playlist if playlist manager is not currently loading it 
		// or saving the expanded version.
		if (!Podcast18260_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable depends on the track types and track files resource arrays. When it
			// holds, the playlist comes through the manager service and the refresh action is
			// offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18260_track_types, R.array.Podcast18260_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 ms is used when restoring the info dialog. Otherwise it is 24 × 60 × 60 × 1000
				// = 86,400,000 ms; the value fits in an int before widening to long.
				long maxAgeMillis = (showingTrackInfo || restoringTrackInfo)
						? 0
						: 24 * 60 * 60 * 1000;
				loadPlaylistFromStorage(maxAgeMillis);
			} else {
				// Fixed playlist built synchronously from four parallel resource arrays, with
				// shuffle taken from getPlaybackOrder and repeat OFF. It is shown immediately
				// through refreshAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast18260/podcast_playlist_22";
				expander = expander.addTracks(this, R.array.Podcast18260_track_files,
						R.array.Podcast18260_track_titles, R.array.Podcast18260_track_descriptions,
						R.array.Podcast18260_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast18260_Episode";

				playlist = expander.build();

				refreshAdapter();
			}
		} else {
			// The manager is already loading or expanding. On a fresh start the flags are computed
			// here; on recreation the bundle already supplied them. The spinner is shown only
			// while an expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18260_track_types,
						R.array.Podcast18260_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast18260_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Let user increase and decrease volume with volume buttons when not playing audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Both onCreate and onDelayedAdLoad load an ad into this container.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 marks an absent toolbar colour, and the stored colour is then left unchanged.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed and a request is parked,
	 * the method resumes it through the storage permission check. Otherwise the parked request is
	 * dropped. Every result is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) &&
						(pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playback controls. Play, pause and stop build intents from the bound service's
	 * own action strings and class. They do nothing while the service is unbound.
	 */
	@Override
	public void onClick(View v) {
		int id;
		if (v == null) {
			return;
		}

		id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this activity's playlist before the intent is sent. The
				// index is the playlist's current one, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
				startService(intent);
				String action = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18260");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While this playlist is playing, the audio service moves to the previous track.
			if (this.isPlaybackActive()) {
				// When the service is not on this playlist, only the local current index moves.
				// The whole list is then redrawn to move the highlight.
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
			// Same split as previous, but the local move uses AdvanceMode.MANUAL.
			if (this.isPlaybackActive()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			// Toggles shuffle. Only SEQUENTIAL goes to SHUFFLE, and any other mode falls back to
			// SEQUENTIAL.
			Playlist.ShuffleMode order = getPlaybackOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
			// counts as OFF, so the first tap then selects ONE_TRACK.
			switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Opens the episode screen for a row; negative indexes are ignored. The playlist is published
	 * through the manager's static current playlist before launch. The launch is wrapped in an
	 * IntentLauncher that the interstitial ad helper runs.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast18260_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast18260_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Track details are always offered. When the cache
	 * service is bound, remote items not yet downloaded get entries driven by their cache state.
	 * Every other item gets play, pause, stop, rewind and delete entries driven by the playlist's
	 * playback state. Share is appended last when enabled.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		menu.add(MENU_PLAYLIST_SHOW_DETAILS, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		if (cacheService != null) {
			// A row counts as current only when the service holds the same playlist and this index
			// is its current one. This also guarantees that audioService is non-null wherever
			// isCurrentTrack is true.
			boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(trackIndex);
			if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
				if (downloadEnabled) {
					CacheItem.CacheStatus downloadState = cacheService.getState(item.uri);
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing. For example, a STREAMING item passes this check but gets only plain
					// download, since download-and-play is hidden while it streams.
					boolean canDownload = (downloadState != CacheItem.CacheStatus.QUEUED)
							&& (downloadState != CacheItem.CacheStatus.DOWNLOADING)
							&& (downloadState != CacheItem.CacheStatus.DOWNLOADED)
							&& (downloadState != CacheItem.CacheStatus.PLAYING);
					if (canDownload) {
						boolean isStreaming = cacheService.getState(item.uri) == CacheItem.CacheStatus.STREAMING;
						if (!isStreaming) {
							menu.add(MENU_PLAYLIST_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_PLAYLIST_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				boolean isDownloading = cacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(MENU_PLAYLIST_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamState = cacheService.getState(item.uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = (streamState != CacheItem.CacheStatus.STREAMING)
						&& (streamState != CacheItem.CacheStatus.DOWNLOADING)
						&& (streamState != CacheItem.CacheStatus.DOWNLOADED)
						&& (streamState != CacheItem.CacheStatus.PLAYING);
				if (canStream) {
					menu.add(MENU_PLAYLIST_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(MENU_TRACK_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_TRACK_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(MENU_PLAYLIST_REWIND_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(MENU_PLAYLIST_REWIND_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				// This branch reads the playlist's own playbackState, which mergeServicePlaylist
				// copies from the service, instead of querying the service.
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is shown for any row that is not current, and for the current row unless it
				// is Playing.
				boolean showPlay = !isCurrentTrack || (state != AudioService.PlaybackState.Playing);
				if (showPlay) {
					menu.add(MENU_PLAYLIST_PLAY_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					// Pause appears while the track is Playing or Preparing, and stop appears in
					// any state except Stopped.
					boolean showPause = (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing);
					if (showPause) {
						menu.add(MENU_TRACK_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					boolean showStop = (state != AudioService.PlaybackState.Stopped);
					if (showStop) {
						menu.add(MENU_TRACK_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(MENU_PLAYLIST_REWIND_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					if (cacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_PLAYLIST_REWIND_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only for files the cache reports as downloaded.
				if ((item != null) && cacheService.isDownloaded(item.uri)) {
					menu.add(MENU_PLAYLIST_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(MENU_PLAYLIST_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set by onCreateItemContextMenu. INVALID_POSITION (-1) goes
		// to the superclass.
		int trackIndex = item.getItemId();
		// The item id is the track index; the group selects the action.
		if (trackIndex != AdapterView.INVALID_POSITION) {
			int group = item.getGroupId();
			switch (group) {
			// The three sound actions share one flow. If the app may already write system
			// settings, the storage permission is checked next; otherwise the write-settings
			// screen is requested first.
			case MENU_PLAYLIST_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST,
								trackIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
								trackIndex);
					}
				}
				break;
			}
			case MENU_PLAYLIST_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST,
								trackIndex);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
								trackIndex);
					}
				}
				break;
			}
			case MENU_PLAYLIST_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_PERMISSION_REQUEST,
								trackIndex);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST,
								trackIndex);
					}
				}
				break;
			}
			// Shares the formatted track label as plain text. If that label is empty, it falls
			// back to the listening-to text with the app name. Missing playlists or items produce
			// a toast instead of a share.
			case MENU_PLAYLIST_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = formatTrackLabel(audioItem);
							if (text.length() == 0) {
								String activityTitle = AppUtils.getAppName(this, podcastId);

								text = getString(R.string.listening_to, activityTitle);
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
			}
			// Only remote items that are not live streams can be downloaded. The PendingIntent
			// from buildPendingPlayIntent goes to the cache service, either directly when bound or
			// as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
			case MENU_PLAYLIST_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem == null) || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
						break;
					}
					int requestCode = RequestCodes.next();
					PendingIntent pending = buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (pending != null) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pending);
						} else {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						String action = getAnalyticsEvent();
						String label = getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast18260");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Same checks as download-and-play, but no play intent is attached and AUTOPLAY is
			// false.
			case MENU_PLAYLIST_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem == null) || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
						break;
					}
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false);
					} else {
						final Intent downloadIntent = new Intent(
								"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			case MENU_PLAYLIST_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Stream and play both go through playTrack, which resumes from the cache's saved
			// position.
			case MENU_PLAYLIST_STREAM:
			case MENU_PLAYLIST_PLAY_TRACK: {
				playTrack(trackIndex);
				String action = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast18260");
				break;
			}
			// Pause and stop act only on the current track of the playlist the service is holding.
			// Each sets player type 2 and auto-play before sending the intent.
			case MENU_TRACK_PAUSE: {
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_TRACK_STOP: {
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the current track, the service seeks to 0 and the saved position is cleared. For
			// any other track, only the saved position is cleared, which needs the cache service.
			// The list is redrawn only if one of these happened.
			case MENU_PLAYLIST_REWIND_TRACK: {
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes to the bound cache service, or otherwise to a DELETE intent that
			// starts it.
			case MENU_PLAYLIST_DELETE: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			}
			// Records the item and shows the progress dialog. onPrepareDialog then chooses and
			// starts the actual fetch.
			case MENU_PLAYLIST_SHOW_DETAILS: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			default:
				// Groups not listed above go to super; every listed group returns true.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Cancels any running info fetch with interruption allowed and drops the references before
	 * super runs.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu handler. It returns true for items it handles. For repeat and shuffle items
	 * without a playlist, and for unknown ids, it defers to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		final Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Opens the episode screen for the service's current track only when the service holds
			// this playlist and an index is set. Otherwise it shows a toast, and the item still
			// counts as handled.
			if (this.playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaying && trackIndex != -1) {
					intent = new Intent(this, Podcast18260_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast18260_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
					break;
				}
			}
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			handled = true;
			// The scroll position is saved first so the rebuilt list can return to it.
			// expandPlaylist then starts the manager and the spinner.
			saveListPosition();
			expandPlaylist();
			String action = getAnalyticsEvent();
			String label = getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast18260");
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String trackText = "";
			// While the service is active, the text is the listening-to phrase for the now-playing
			// title, followed by a space and the current item's uri. The placeholder no-track
			// title is skipped, which leaves just the uri.
			if ((audioService != null) && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += currentItem.uri;
				}
			} else {
				// With the service inactive, the playlist's current item is formatted instead.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackText = formatTrackLabel(playlist.getCurrentItem());
				}
			}
			if (trackText.length() == 0) {
				String activityTitle = AppUtils.getAppName(this, podcastId);
				trackText = getString(R.string.listening_to, activityTitle);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			if (playlist != null) {
				setShuffleMode(item.getItemId() == R.id.shuffle_mode_on
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, and both
	 * its OK and cancel paths clear showingTrackInfo. Cancelling the progress dialog stops the
	 * fetch and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a dialog with a live fetch clears state here. Without a task, a cancel
					// just dismisses the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, the stored fields are copied into the view. Artist, album, year, stream
	 * status and description each toggle a heading, a divider and a text view together: all three
	 * are visible when the field is non-empty and all three are gone otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText;
					// A null or empty title is replaced by the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the new text has been laid out.
							// Scrolling before layout would be clamped to the old content height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog, the method picks the fetch by item kind. Live streams use
			// StreamInfoTask, assets are opened as file descriptors for AssetInfoTask, and
			// everything else goes to RemoteInfoTask. Each task is stored in trackInfoTask so it
			// can be cancelled.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not fetched again. Its dialog
					// opens at once with empty stream info.
					if (isNewError(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Podcast18260DownloadListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener = new Podcast18260TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Folder "audio" with uri "ep1.mp3" gives "audio/ep1.mp3". A null or empty
						// folder uses the uri alone.
						String path = (folder != null) && !"".equals(folder)
								? folder + "/" + fileName
								: fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Podcast18260ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// No item to fetch, for example after restore without one. The progress dialog is
			// removed in a runnable that runs after onPrepareDialog has returned.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}

				});
			}
		}
	}

	/**
	 * The fetch in progress, or null when none runs. onDestroy and the progress dialog's cancel
	 * listener cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Delivers fetch results. The fetch state is cleared immediately, and the dialog swap is
	 * posted to the handler: remove the progress dialog, fill the fields, reset the scroll to 0,
	 * mark the dialog as showing, then show it.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewError(audioItem.uri);
				}

			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String info = "";
		// Stream details are used only when info was supplied and it is not the StreamInfo.empty()
		// instance; the check is by reference.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// A non-empty song title goes on its own line after a blank line below the item
				// title.
				trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Any non-zero status counts as online. The status text is then followed by four
			// lines: current and unique listeners, peak listeners, maximum listeners and bitrate.
			boolean isOnline = streamInfo.status != 0;
			int resId = isOnline
					? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			String status = getString(resId);
			info += status + newline
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		// Artist, album and year are always cleared, so their rows stay hidden in the dialog. The
		// description always comes from the item.
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Builds share text. A titled item becomes "title (artist, album, date) uri", listing only the
	 * parts that are present and parsing the date through DateParser. For example, title "Intro"
	 * with artist "Band" and nothing else gives "Intro (Band) " followed by the uri. With no
	 * title, only the uri is used. The result is always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String label = audioItem.title;
			if ((label != null) && (label.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				if (hasArtist || hasAlbum || hasDate) {
					String details = label + " (";
					if (hasArtist) {
						details += artist;
					}
					if (hasAlbum) {
						if (hasArtist) {
							details += ", ";
						}
						details += album;
					}
					if (hasDate) {
						if (hasArtist || hasAlbum) {
							details += ", ";
						}
						Date parsed = DateParser.parse(date);
						details += DateUtils.formatDateTime(this, parsed.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					label = details + ")";
				}
				// label is non-empty on this path, so a single space always separates it from the
				// uri.
				text = (label.length() > 0 ? label + " " : label) + audioItem.uri;
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				text = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies a repeat mode to the service, when bound, and to the playlist. It stores the mode's
	 * name under REPEAT_MODE and commits synchronously. The one Toast is reused, so quick taps
	 * replace its text rather than queuing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Save the new mode in shared preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			if ((toastText != null) && (toastText.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Unlike repeat mode, shuffle is set only on the playlist. It is neither sent to the service
	 * nor written to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Parks the request, then checks the storage permission. If the permission is missing, a
	 * rationale may be shown, and the request is made with pendingRingtoneType as its code; the
	 * answer arrives in onRequestPermissionsResult. If it is granted, the code maps straight to a
	 * RingtoneManager type, and the parked request is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationale,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the parked field when the user
									// confirms, so it matches the sound kind chosen earlier.
									ActivityCompat.requestPermissions(Podcast18260.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing the rationale drops the parked
									// request.
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}

						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sources are tried in order: the playlist's shuffle mode, then the service's, then
	 * SEQUENTIAL. Since order starts as null, the fallback chain always runs.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	// Adopts the audio service's current track and state into a newly loaded playlist.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist, the method does nothing. If the service has no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from the activity's previous one, the new
				// playlist is synced only if it is the same logical playlist as the service's.
				// Otherwise the method returns early and the service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if its item matches the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist, first as an item and then by uri; -1 means not found, and the
					// index is then left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The playback state is copied even when no index sync was needed, so row
				// highlighting reflects what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Registered for RINGTONE_SET and ERROR in onStart. It checks whether the action is
	 * RINGTONE_SET.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet = "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action);
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both replace the playlist, reset
	 * repeat to OFF, keep the shuffle mode, merge with the service and redraw. Only LOADED also
	 * saves, and only EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. A service holding no playlist also counts as matching.
				final boolean playlistMatchesAudioservicePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaybackOrder reads the old playlist here, which is how the previous shuffle
				// mode carries over into the new one.
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loaded = Podcast18260_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playlistMatchesAudioservicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playlistMatchesAudioservicePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expanded = Podcast18260_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					if (playlistMatchesAudioservicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING leads to any action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the list, and a deletion toasts
	 * only for uris in this playlist. A cache-file load of either named file starts a sync and
	 * redraws, and a non-empty error message is shown as a toast.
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
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					playlist.indexOf(uri);
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null)
						&& (playlist.indexOf(uri) != -1)) {
					Toast.makeText(Podcast18260.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if ((fileName != null)
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18260_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast18260.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
	 * rows, position changes move the seek bar and time label, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			} else if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The time view is looked up lazily and cached; it stays null if the layout
					// has none.
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Static helper that CacheSyncTask calls from its worker thread. It returns false when the
	 * cache service is not bound or the path is null or empty. Otherwise the name is resolved
	 * through getFilePath and File.exists is checked.
	 */
	static boolean isExternalStorageFileAvailable(Podcast18260 activity, String filePath) {
		AudioCacheService cacheService = activity.cacheService;
		boolean fileExists = (cacheService != null) &&
				(filePath != null) &&
				(filePath.length() > 0) &&
				(new File(cacheService.getFilePath(filePath)).exists());
		return fileExists;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, including when lastBadHtml itself
	 * is null.
	 */
	private boolean isNewError(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the text for saving and shows it in the track title view. onStop and playTrack reset
	 * the cached view to null, so it is looked up again.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists only, the manager's last recorded status decides what happens.
	 * EXPANDED triggers a fresh expansion, SAVED reloads the file with a 24-hour maximum age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			// Read the playlist expansion status and act on it.
			PlaylistStatus status = Podcast18260_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromStorage(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
	 * key is not written, and onCreate restores the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	public void onPause() {
		super.onPause();
		// The list position and playback state are written on every pause, so they survive even if
		// the activity is destroyed.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending. The cache service is
	 * both started and bound, so it keeps running after unbinding. When the cache is already
	 * bound, the two cache files are reloaded instead. The receivers are then registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && (cacheService != null)) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast18260_cache.dat");
		}

		IntentFilter filter;

		if (cacheReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}

	/**
	 * Tears down what onStart set up. The steps are: save the playlist unless the manager is
	 * already saving or expanding, cancel the sync, unbind playback, detach the cache from the
	 * adapter, save the cache, unbind it, unregister the receivers, drop the cached views and stop
	 * the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Podcast18260_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// Runs before cacheService is set to null below, so the save still has the service
		// reference.
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The share item is promoted to an always-visible action with an icon, or removed. The refresh
	 * item is kept only when needRefreshAction is set. A spin requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaying && trackIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds. PlaylistManagerReceiver handles the answer, and NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFromStorage(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.LOAD",
				null, this, Podcast18260_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18260_playlist.json");
		loadIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// No fully visible row, for example an empty list, is stored as position 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The playback state name and current index are stored only when a
						// playlist exists. All values go to this activity's private preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to the top of the list when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Publishes an empty playlist built with the current settings as the manager's current
	 * playlist. It then sends EXPAND with the four resource array ids and the file name, asks for
	 * a save after expansion, and shows the spinner until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Intent expandIntent =
				new Intent("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.EXPAND", null,
						this.getApplicationContext(), Podcast18260_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast18260/podcast_playlist_22";

		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast18260_Episode";

		Playlist emptyPlaylist;
		emptyPlaylist = expander.build();
		Podcast18260_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		// Send file constants.
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast18260_track_files);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast18260_track_titles);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast18260_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast18260_track_types);
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
				"Podcast18260_playlist.json");
		expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, and otherwise swaps in the current playlist and, when
	 * bound, the cache service. It restores the scroll position and then handles one pending
	 * auto-play.
	 */
	void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast18260));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist == null || (audioService == null)) {
			return;
		}
		// Auto-play fires only when the service is stopped, or is paused on a different playlist.
		// The request is cleared either way. For example, with autoPlayTrack 3 and the service
		// paused on this same playlist, nothing plays and the field returns to -1.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Publishes this playlist as the manager's current one before sending SAVE, so the manager
	 * saves it to the JSON file.
	 */
	private void savePlaylist() {
		final Intent saveIntent =
				new Intent("com.mivorio.dev430593.app453820.Podcast18260.PlaylistManager.action.SAVE", null,
						this, Podcast18260_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18260_playlist.json");
		Podcast18260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Marks the track current and, if the adapter has the item and the service is bound, sends a
	 * play intent for that index. A bind is also issued if the service is not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// Resume from the saved position of this track.
				int progress = cacheService.getProgress(audioItem.uri);
				// Any saved position of 0 or more is sent as the seek target, so 0 starts from the
				// beginning.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18260_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		StringBuilder event = new StringBuilder();
		event.append("Podcast".toLowerCase()).append("_event");
		return event.toString();
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlaybackActive() {
		boolean active = (this.audioService != null) &&
				(this.playlist != null) &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		return active;
	}

	/**
	 * Cancels any earlier sync before starting a new one. A new task object is needed each time
	 * because an AsyncTask instance can run only once.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	private static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Defaults to true when no telephony manager is available. Phone type 0 is
	 * TelephonyManager.PHONE_TYPE_NONE, which means no phone radio.
	 */
	private boolean hasPhoneService() {
		boolean hasTelServices = true;
		final TelephonyManager telephony = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelServices = telephony.getPhoneType() != 0;
		}
		return hasTelServices;
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		return
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
						Settings.System.canWrite(this) :
						true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and ringtones have a phone. It then hands the item, the
	 * folder and the sound type to SetRingtoneService. Each failed check shows a toast and stops.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (!isExternalStorageReady()) {
			String typeName = getSoundTypeName(soundType);
			String error = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		} else {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream cannot be used as a sound.
						String typeName = getSoundTypeName(soundType);
						String error = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() &&
							(soundType == RingtoneManager.TYPE_RINGTONE)) {
						String error = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
				} else {
					String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = "";
		int typeNameResId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		typeName = getString(typeNameResId);
		return typeName;
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets
	 * refreshSpinning, so onCreateOptionsMenu starts the spin later.
	 */
	private void showRefreshAction() {
		boolean doStartProgressWhenActionReady = false;
		refreshSpinning = doStartProgressWhenActionReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears the deferred spin request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	// Runnable used to update position (seek bar).
	private Runnable progressUpdater = new Runnable() {

		// Updates the seek bar and time label from the service's position. -1 means the position
		// is not ready, and the label then shows 0:00. The runnable reposts itself every 1000 ms
		// only while the service reports playing.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					boolean ready = position != -1;
					if (ready) {
						seekBar.setProgress(position);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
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
	 * Each run flips the time label's visibility. blinkVisible starts false, so the first run
	 * hides the label and the second shows it again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	}
	);

	/**
	 * On connect, the service is taken from the binder. If the service already holds a non-empty
	 * copy of this same playlist, the activity and adapter adopt that copy. If the service holds
	 * nothing, it receives this activity's playlist. A different non-empty playlist is left alone.
	 * A sync and any pending auto-play then follow.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopt the service's copy when it holds the same playlist.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no playlist yet, so hand it this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Redraws the menu so the go-to-current-track item reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService field keeps its reference until
			// onDestroy.
			audioBound = false;
		}

	};

	/**
	 * On connect, the two cache files are loaded and merged, the service is given to the adapter,
	 * and a sync starts. On disconnect, the adapter drops the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast18260_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Runs the parked sound request when the first result is granted; cancelled requests
		// arrive with empty arrays. Codes not handled here go to super. Afterwards the parked
		// request is cleared in every case.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Parks the request and explains the need before opening the system write-settings screen for
	 * this package. The return lands in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionRationale(prompt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
							startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * OK and cancel share one listener, which tells them apart by the button value. Dismissing the
	 * dialog any other way goes to cancelListener.
	 */
	private void showPermissionRationale(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Worker that reconciles the cache with storage and playback for every playlist item. It
	 * returns whether anything changed, and onPostExecute redraws only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// This runs off the main thread and works on the playlist and services held when it
			// starts. The loops check isCancelled so that onStop can end the task early.
			Playlist currentPlaylist = playlist;
			// Services and the playlist are copied into locals, so later changes to the fields do
			// not affect this run.
			final AudioCacheService cacheService = Podcast18260.this.cacheService;
			final AudioService audioService = Podcast18260.this.audioService;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null) {
				// When external storage is unavailable, checkFiles is false and every fileExists
				// below is false. Downloaded entries then lose their keep flag, and DOWNLOADED
				// ones reset to NONE.
				boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				boolean startQueuedDownloads = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
						if (cacheService.isInCache(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							// An entry marked downloaded whose file is gone loses its keep flag.
							if (cacheItem.downloaded) {
								boolean fileExists = checkFiles
										&& Podcast18260.isExternalStorageFileAvailable(Podcast18260.this, cacheItem.fileName);
								if (!fileExists) {
									cacheService.setKeepFile(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean fileExists = checkFiles
										&& Podcast18260.isExternalStorageFileAvailable(Podcast18260.this, cacheItem.fileName);
								if (fileExists) {
									cacheService.setKeepFile(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;

							// Resume queued downloads when allowed.
							if (startQueuedDownloads &&
									status == CacheItem.CacheStatus.QUEUED) {
								// Queued remote items that are not live streams are restarted when
								// downloads are allowed. Otherwise an entry left PLAYING or
								// STREAMING is set to STOPPED unless it is the service's current
								// track.
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									cacheService.download(audioItem.uri, false);
								}
							} else {
								boolean wasPlaying =
										(status == CacheItem.CacheStatus.PLAYING)
												|| (status == CacheItem.CacheStatus.STREAMING);

								if (wasPlaying && (!samePlaylist || !isCurrentTrack)) {
									cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (samePlaylist && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the file checks run. Entries whose state
					// already matches storage are skipped, so they do not count as changes.
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (cacheService.isInCache(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean fileExists = checkFiles
									&& Podcast18260.isExternalStorageFileAvailable(Podcast18260.this, cacheItem.fileName);
							if (cacheItem.downloaded) {
								if (fileExists) {
									continue;
								}
								cacheService.setKeepFile(uri, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (fileExists) {
									cacheService.setKeepFile(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run never redraws, even if it changed cache entries.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}
}
